/**
 * A rectangle of a frame, e.g. the area a frame covers.
 */
public final class FrameCell
{
	/**
	 * x and y may be negative, as in frame set 0's cell at -16, -8.
	 */
	public int x;
	public int y;
	public int width;
	public int height;
}
