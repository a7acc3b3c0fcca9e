import java.util.Stack;

import javax.microedition.lcdui.Graphics;

/**
 * Where and how images are drawn: the target Graphics, a translation, tiling, flags and the
 * colour, scale, offset and rotation that make Animation draw through a buffer. save() and
 * restore() keep all of them on a stack.
 */
public final class DrawState
{
	/**
	 * Set by bind or setImage; drawImage draws to it, so one of them must come first.
	 */
	private Graphics target;
	private int translateX;
	private int translateY;
	/**
	 * The default colour; FrameSet.value gives the same number for channel 0.
	 */
	private int color = -8355712;
	/**
	 * 1024 stands for a scale of 1.0, as in FrameSet.value.
	 */
	private int scaleX = 1024;
	private int scaleY = 1024;
	private int offsetX;
	private int rotation;
	/**
	 * A tile count of 1 draws the image once; 0 or less draws nothing.
	 */
	private int tileX = 1;
	private int tileY = 1;
	private int flags;
	/**
	 * Made on the first save; copies never get one, so a copy cannot itself save.
	 */
	private Stack saved;
	
	/**
	 * Only the translation is reset; colour, scale, tiling and flags carry over from before.
	 */
	public final void bind(Graphics graphics) 
	{
		this.target = graphics;
		this.translateX = 0;
		this.translateY = 0;
	}
	
	public final void save() 
	{
		// The saved copies keep no stack of their own.
		if (this.saved == null) {
			this.saved = new Stack();
		}
		DrawState copy = new DrawState();
		copy(this, copy);
		this.saved.push(copy);
	}
	
	/**
	 * Each restore needs an earlier save: with none the stack is null or empty and the call
	 * throws.
	 */
	public final void restore() 
	{
		copy((DrawState)this.saved.pop(), this);
	}
	
	/**
	 * Copies every field but saved; a field left out here is lost across save and restore.
	 */
	private static void copy(DrawState from, DrawState to) 
	{
		to.target = from.target;
		to.translateX = from.translateX;
		to.translateY = from.translateY;
		to.color = from.color;
		to.scaleX = from.scaleX;
		to.scaleY = from.scaleY;
		to.offsetX = from.offsetX;
		to.rotation = from.rotation;
		to.tileX = from.tileX;
		to.tileY = from.tileY;
		to.flags = from.flags;
	}
	
	/**
	 * Leaves the translation as it was, so drawImage still adds it inside the buffer.
	 */
	public final void setImage(ImageBuffer buffer) 
	{
		this.target = buffer.graphics;
	}
	
	/**
	 * Clears the width x height area of the buffer for the next frame.
	 */
	public final void setTexture(ImageBuffer buffer, int width, int height) 
	{
		buffer.graphics.setColor(0xffffff);
		buffer.graphics.fillRect(0, 0, width, height);
	}
	
	/**
	 * Always false, so no buffer is reported as already holding its frame.
	 */
	public final boolean isCached(ImageBuffer buffer) 
	{
		return false;
	}
	
	/**
	 * Draws the buffer's width x height region with the transform at the translation plus x, y,
	 * repeated tileX times across and tileY times down.
	 */
	public final void drawImage(ImageBuffer buffer, int x, int y, int transform, int anchor) 
	{
		int width = buffer.getWidth();
		int height = buffer.getHeight();
		for (int row = 0; row < this.tileY; row++) {
			for (int column = 0; column < this.tileX; column++) {
				// Each copy is one whole image further on, e.g. width 16 and tileX 3 draw at x, x
				// + 16 and x + 32.
				this.target.drawRegion(buffer.image, 0, 0, width, height, transform, this.translateX + x + column * width, this.translateY + y + row * height, anchor);
			}
		}
	}
	
	public final int getColor() 
	{
		return this.color;
	}
	
	public final void setColor(int color) 
	{
		this.color = color;
	}
	
	public final int getScaleX() 
	{
		return this.scaleX;
	}
	
	public final int getScaleY() 
	{
		return this.scaleY;
	}
	
	public final void setScale(int scaleX, int scaleY) 
	{
		this.scaleX = scaleX;
		this.scaleY = scaleY;
	}
	
	public final int getOffsetX() 
	{
		return this.offsetX;
	}
	
	public final void setOffsetX(int offsetX) 
	{
		this.offsetX = offsetX;
	}
	
	public final int getRotation() 
	{
		return this.rotation;
	}
	
	public final int getTileX() 
	{
		return this.tileX;
	}
	
	public final int getTileY() 
	{
		return this.tileY;
	}
	
	public final int getFlags() 
	{
		return this.flags;
	}
	
	public final void setFlags(int flags) 
	{
		// Bits are only ever added; clearFlags is the one way to remove them.
		this.flags |= flags;
	}
	
	public final void clearFlags() 
	{
		this.flags = 0;
	}
	
	public final void setTranslate(int x, int y) 
	{
		this.translateX = x;
		this.translateY = y;
	}
	
	public final int getTranslateX() 
	{
		return this.translateX;
	}
	
	public final int getTranslateY() 
	{
		return this.translateY;
	}
}
