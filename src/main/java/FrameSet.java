/**
 * A sequence of frames with their durations, read by ImageCache.createFrames.
 */
public final class FrameSet
{
	public int offsetX;
	public int offsetY;
	public int frameWidth;
	public int frameHeight;
	public boolean pingPong;
	public boolean cacheable;
	/**
	 * frames and durations always have the same length, both sized from one count.
	 */
	FrameData[] frames;
	int[] durations;
	
	public final int getFrameCount() 
	{
		return this.frames.length;
	}
	
	public final int duration(int index) 
	{
		return this.durations[index];
	}
	
	/**
	 * The time at which a frame starts: the sum of the durations before it.
	 */
	public final int frameStart(int index) 
	{
		int start = 0;
		// An index past the last frame throws; with four 250 ms frames, frameStart(3) is 750.
		for (int i = 0; i < index; i++) {
			start += this.durations[i];
		}
		return start;
	}
	
	public final FrameData frameData(int index) 
	{
		return this.frames[index];
	}
	
	/**
	 * Draws the frame shown at the elapsed time (the last one past the end); each image command
	 * at x, y plus its own position, with flag 1 and 2 as Sprite's TRANS_MIRROR_ROT180 and
	 * TRANS_MIRROR.
	 */
	public final void drawFrame(int x, int y, int elapsed) 
	{
		int index = 0;
		// Stops at the last frame, so time past the end shows it; e.g. 600 ms over 250 ms frames
		// gives frame 2 with 100 left. An empty set throws on frames[0].
		while (index < this.frames.length - 1 && elapsed >= this.durations[index]) {
			elapsed -= this.durations[index];
			index++;
		}
		int[][] commands = this.frames[index].commands;
		DrawState state = Platform.getDrawState();
		for (int i = 0; i < commands.length; i++) {
			int[] command = commands[i];
			if (command[0] == 1) {
				// Only the two flip bits pass; 20 is Graphics.TOP | Graphics.LEFT.
				state.drawImage(ImageCache.loadBuffer(command[3]), x + command[1], y + command[2], command[4] & 3, 20);
			}
		}
	}
	
	public final void release() 
	{
		// Takes one use off each image; the buffers go only when ImageCache.releaseAll runs.
		ImageCache.retain(this, -1);
	}
	
	/**
	 * The format carries no value tracks, so each channel keeps its neutral value: the default
	 * colour for 0, 1024 (1.0) for the scales 3 and 4, else 0.
	 */
	public final int value(int channel, int time, boolean more) 
	{
		switch (channel) {
			case 0:
				return -8355712;
			case 3:
			case 4:
				return 1024;
		}
		return 0;
	}
}
