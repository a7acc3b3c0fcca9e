/*
 * A MIDlet base class that runs the game on one background thread and maps the platform lifecycle
 * calls onto that loop. startApp starts the thread on the first call. On its first pass the thread
 * seeds the frame timing and calls Platform.prepare, and after that each pass calls updateGame
 * with the averaged frame time unless the game is paused or quitting. pauseApp sets paused, and a
 * later startApp sets resumePending, which the loop consumes at the start of its next pass.
 * destroyApp sets quit: an unconditional destroy cleans up itself and joins the thread, and
 * otherwise the loop cleans up and calls notifyDestroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public abstract class GameMidlet extends MIDlet implements Runnable {
    private long lastTime;
    private int frameIndex;
    /**
     * Ring of the last eight raw frame durations in milliseconds, written at frameIndex.
     */
    private int[] frameTimes;
    /**
     * Sum of the ring entries, each capped at 500, so that timeSum >> 3 is their average.
     */
    private int timeSum;
    /**
     * resumePending is set by startApp on the lifecycle thread and cleared by the loop thread once
     * it has resumed.
     */
    private boolean initialized, paused, resumePending;
    private boolean destroyForced;
    private boolean started;
    /**
     * Volatile because destroyApp writes it on the lifecycle thread while the loop thread reads
     * it.
     */
    public volatile boolean quit;
    /**
     * Points at the most recently constructed instance, which the static helpers use.
     */
    private static GameMidlet instance;
    private static Thread gameThread;

    private boolean stopped = false;

    /**
     * When true, the next measured frame is not passed to the profiler; the loop clears it after
     * one pass.
     */
    private static boolean skipNextStat;

    public GameMidlet() {
        instance = this;
        Platform.attach(this);
    }

    public static GameMidlet getInstance() {
        return instance;
    }

    public void run() {
        while (true) {
            try {
                if (!stopped) {
                    // Setup runs on the loop thread before any frame, so frameTimes exists before
                    // getAverageFrameTime reads it.
                    if (!initialized) {
                        frameTimes = new int[8];
                        resetTiming();
                        Platform.prepare();
                        setPhase(2);
                        initialized = true;
                    }

                    if (resumePending) {
                        setPhase(1);
                        Platform.setState(1);
                        paused = false;
                        resumePending = false;
                        Platform.flush();
                    }

                    // The averaging call advances lastTime, so it runs only while the game is
                    // active.
                    if (!(paused || quit)) {
                        final int frameTime = getAverageFrameTime();
                        // The flag is cleared whether or not it was set, so skipNextFrame drops
                        // exactly one sample.
                        if (!skipNextStat) {
                            Platform.getProfiler().record(getLastFrameTime());
                        }
                        skipNextStat = false;

                        updateGame(frameTime);
                        Platform.setState(2);
                        Platform.flush();
                    }

                    Thread.yield();
                } else {
                    Platform.stopSounds();
                    Platform.release();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // quit is checked after every pass, paused or not. After an unconditional destroy,
            // destroyApp has already done the cleanup and set phase 3, so the loop just exits.
            if (quit) {
                if (!destroyForced) {
                    Platform.stopSounds();
                    Platform.release();
                    setPhase(3);
                    notifyDestroyed();
                }
                break;
            }
        }
    }

    public void destroyApp(final boolean unconditional)
            throws MIDletStateChangeException {
        Platform.stopSounds();
        Platform.release();
        destroyForced = unconditional;
        quit = true;

        // join waits until the loop sees quit and leaves run.
        if (unconditional) {
            setPhase(3);
            try {
                if (gameThread!= null) {
                    gameThread.join();
                    gameThread = null;
                }
            } catch (Exception ex) {
            }
        }
    }

    public void pauseApp() {
        if (!paused) {
            Platform.suspend();
            Platform.stopSounds();
            setPhase(0);
            Platform.setState(0);
            paused = true;
        }
    }

    public void startApp() throws MIDletStateChangeException {
        if (started && paused) {
            // Restarting the clock here keeps the paused time out of the first frame after the
            // resume.
            lastTime = System.currentTimeMillis();
            resumePending = true;
        } else {
            if (!started) {
                Platform.setBusy(true);
                if (gameThread == null) {
                    gameThread = new Thread(this);
                    gameThread.start();
                }
                started = true;
            }
        }
    }

    public abstract void paint(Graphics g);

    public abstract void updateGame(int frameTime);

    public abstract void handleKeyEvent(int keyCode, int action);

    public abstract void setPhase(int state);

    public abstract String[][] getStringTable();

    public abstract String getString(int id);

    public FrameState createFrameState() {
        return new FrameState();
    }

    /**
     * Seeds every slot with 40 ms so that the sum 8 × 40 = 320 matches the ring and the first
     * averages read 40.
     */
    public void resetTiming() {
        lastTime = System.currentTimeMillis();
        frameIndex = 0;
        for (int i = 0; i < 8; i++) frameTimes[i] = 40;
        timeSum = 320;
    }

    /**
     * Example: the sum is 320, the slot being replaced holds 40, and 1200 ms have elapsed. The sum
     * becomes 320 − 40 + 500 = 780, which returns 97. The stored value is raw, so the same cap is
     * applied again when it is removed.
     */
    public final int getAverageFrameTime() {
        final long nowTime = System.currentTimeMillis();
        int elapsed = (int) (nowTime - lastTime);
        lastTime = nowTime;
        timeSum -= Math.min(frameTimes[frameIndex], 500);
        timeSum += Math.min(elapsed, 500);
        frameTimes[frameIndex] = elapsed;
        frameIndex = (frameIndex + 1) & 7;
        return timeSum >> 3;
    }

    public final int getLastFrameTime() {
        // Steps back to the slot written last, wrapping from 0 to 7; the value is uncapped.
        final int index = (frameIndex - 1) < 0 ? 7 : frameIndex - 1;
        return frameTimes[index];
    }

    public static void showDisplayable(final Displayable d) {
        Display.getDisplay(instance).setCurrent(d);
    }

    /**
     * Returns false if any exception occurs. When platformRequest returns true, destroyApp(false)
     * sets quit, so the loop then exits and calls notifyDestroyed.
     */
    public static boolean openUrl(final String url) {
        boolean ok = true;
        try {
            Platform.setBusy(false);
            GameMidlet.showDisplayable(null);
            if (instance.platformRequest(url)) {
                instance.destroyApp(false);
            }
        } catch (Exception e) {
            ok = false;
        }

        Platform.setBusy(true);
        return ok;
    }

    public static void skipNextFrame() {
        skipNextStat = true;
    }
}
