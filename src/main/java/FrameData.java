/**
 * One frame of a FrameSet: its cells and its draw commands, each command an int array whose first
 * value names it (1 = image: {1, x, y, imageIndex, flags}).
 */
public final class FrameData
{
	public FrameCell[] cells;
	public int[][] commands;
	/**
	 * Set by ImageCache.readFrameSet; createBuffer reads the frame size through it.
	 */
	FrameSet set;
	private ImageBuffer buffer;
	
	public final FrameCell getCell(int index) 
	{
		return this.cells[index];
	}
	
	/**
	 * This frame's own buffer of the set's frame size, made on first use.
	 */
	public final ImageBuffer createBuffer() 
	{
		// The first call fixes the size; later changes to the set's frame size do not resize it.
		if (this.buffer == null) {
			this.buffer = new ImageBuffer(this.set.frameWidth, this.set.frameHeight);
		}
		return this.buffer;
	}
	
	/**
	 * Frame buffers keep no record of what they hold, so DrawState is asked instead.
	 */
	public static boolean isSupported() 
	{
		return false;
	}
}
