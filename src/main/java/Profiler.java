/**
 * Frame statistics: how many frames were recorded, their summed time and the longest one.
 */
public final class Profiler {
    public int frameCount;
    public long totalTime;
    /**
     * Starts at 0, so times of 0 or less never change it.
     */
    public int longestTime;

    public void record(final int time) {
        frameCount++;
        totalTime += time;
        if (time > longestTime) {
            longestTime = time;
        }
    }
}
