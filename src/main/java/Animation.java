/*
 * Plays frame-timed animations built from FrameSet sequences and paints the current frame, either
 * straight to the screen or through an offscreen ImageBuffer. advance moves frameIndex and elapsed
 * forward or backward through the chosen sequence, counting loops in loopsLeft until it reaches
 * zero. paint binds a Graphics to the shared DrawState before drawFrame reads colour, scale,
 * offset, rotation and tiling from it. Buffers borrowed through obtainBuffer sit in a static
 * active list while in use and go to a static free list after each draw, so all instances share
 * that pool. setFrames retains each frame set in ImageCache, and release gives them back.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Animation
{
	public int offsetX;
	public int offsetY;
	public int frameWidth;
	public int frameHeight;
	public int anchorX;
	public int anchorY;
	/**
	 * Every sequence this instance can play; ImageCache holds a retain on each one until release
	 * runs.
	 */
	private FrameSet[] frames;
	/**
	 * Sequence now playing, always one of frames, chosen by setSequence.
	 */
	public FrameSet sequence;
	public int frameIndex;
	/**
	 * Time spent in the current frame; advance keeps it below that frame's duration.
	 */
	private int elapsed;
	private boolean pingPong;
	/**
	 * Loop count given to setSequence: a positive count plays that many times, -1 loops without
	 * end, and -2 lets setFrameIndex follow the sequence's own pingPong flag.
	 */
	private int loopCount;
	/**
	 * Loops still to play; zero means finished. A negative value is never decremented, so it never
	 * reaches zero.
	 */
	private int loopsLeft;
	/**
	 * When set, advance runs frames backward and setFrameIndex starts at a frame's last tick.
	 */
	private boolean reversed;
	private static boolean poolingEnabled;
	/**
	 * Buffers handed out by obtainBuffer and not yet returned at the end of drawFrame; created
	 * lazily together with freeBuffers.
	 */
	private static Vector activeBuffers;
	private static Vector freeBuffers;

	public Animation(FrameSet[] frames) 
	{
		this.setFrames(frames, -2);
	}
	
	public Animation(FrameSet[] frames, boolean loop) 
	{
		this.setFrames(frames, loop ? -1 : 1);
	}
	
	public Animation() {  }
	
	private void setFrames(FrameSet[] frames, int loops) 
	{
		// Releasing the old sets first keeps each ImageCache retain paired with one release.
		if (this.frames != null) {
			this.release();
		}
		this.frames = frames;
		for (int i = frames.length; --i >= 0;) {
			ImageCache.retain(frames[i], 1);
		}
		// Starts sequence 0 with pingPong set, so advance moves at most one frame per call until
		// play or setSequence changes it.
		this.setSequence(0, loops, true);
	}
	
	private int getFrameCount() 
	{
		return this.sequence.getFrameCount();
	}
	
	private int getElapsed() 
	{
		// Time since the sequence start, e.g. if frame 3 starts at 300 and elapsed is 40 this
		// gives 340; the value tracks are sampled at this time.
		return this.sequence.frameStart(this.frameIndex) + this.elapsed;
	}
	
	public final FrameCell[] getFrames() 
	{
		return this.sequence.frameData(this.frameIndex).cells;
	}
	
	public final FrameCell getFrame(int index) 
	{
		return this.sequence.frameData(this.frameIndex).getCell(index);
	}
	
	public final FrameCell getBaseFrame(int index) 
	{
		return this.sequence.frameData(0).getCell(index);
	}
	
	private void restartAndAdvance(int time) 
	{
		this.setFrameIndex(0);
		// pingPong is cleared while advancing so the jump can cross several frames, then restored
		// so later calls keep their own stepping.
		boolean savedPingPong = this.pingPong;
		this.pingPong = false;
		this.advance(time);
		this.pingPong = savedPingPong;
	}
	
	public final void advance(int time) 
	{
		int count;
		if (time < 0) {
			try {	
				throw new IllegalArgumentException("negative time not supported");
			}
			catch (Exception x) {
				x.printStackTrace();
			}
		}		
		if (!this.reversed) {
			int duration = this.sequence.duration(this.frameIndex);
			this.elapsed += time;
			while (true) {
				// Example with two frames of 100, frameIndex 0, elapsed 50 and time 170: elapsed
				// 220 drops to 120 on frame 1, then to 20 past the end; with loopsLeft 1 it falls
				// to 0 and play stops on frame 1 with elapsed 99.
				if (this.elapsed < duration) {
					break;
				}
				this.elapsed -= duration;
				if (this.pingPong) {
					// With pingPong set the leftover time is dropped, so the loop exits on the
					// next frame when that frame's duration is above zero.
					this.elapsed = 0;
				}
				count = this.sequence.getFrameCount();
				this.frameIndex++;
				if (this.frameIndex >= count) {
					if (this.loopsLeft > 0) {
						this.loopsLeft--;
					}
					this.frameIndex = 0;
					// On the last loop play is pinned to the final frame's last tick, which keeps
					// isFinished true and leaves that frame showing.
					if (this.loopsLeft == 0) {
						this.frameIndex = count - 1;
						this.elapsed = duration - 1;
						break;
					}
				}
				duration = this.sequence.duration(this.frameIndex);
			}
		}
		else {
			// Backward mirrors the forward case: elapsed counts down, each earlier frame adds its
			// duration, and running out of loops pins play to frame 0 at time 0.
			this.elapsed -= time;
			while (true) {
				if (this.elapsed >= 0) {
					break;
				}
				this.frameIndex--;
				if (this.frameIndex == -1) {
					if (this.loopsLeft > 0) {
						this.loopsLeft--;
					}
					this.frameIndex = this.sequence.getFrameCount() - 1;
					if (this.loopsLeft == 0) {
						this.frameIndex = 0;
						this.elapsed = 0;
						break;
					}
				}
				int duration = this.sequence.duration(this.frameIndex);
				this.elapsed += duration;
				if (this.pingPong) {
					this.elapsed = duration - 1;
				}
			}
		}
	}
	
	private static boolean hasValueTracks()
	{
		return false;
	}
	
	private int getOffsetX()
	{
		// hasValueTracks always returns false, so both offsets are 0.
		if (hasValueTracks()) {
			return this.sequence.value(1, this.getElapsed(), this.hasMoreFrames());
		}
		return 0;
	}
	
	private int getOffsetY() 
	{
		if (hasValueTracks()) {
			return this.sequence.value(2, this.getElapsed(), this.hasMoreFrames());
		}
		return 0;
	}
	
	private void drawFrame(int x, int y) 
	{
		int direct = 0;
		DrawState state = Platform.getDrawState();
		int color = state.getColor();
		int scaleX = state.getScaleX();
		int scaleY = state.getScaleY();
		int offset = state.getOffsetX();
		int elapsed = this.getElapsed();
		ImageBuffer buffer = null;
		FrameSet current = this.sequence;
		boolean more;
		boolean tracked = hasValueTracks();
		if (tracked) {
			x += this.getOffsetX();
			y += this.getOffsetY();
			more = this.hasMoreFrames();
			int offsetDelta = current.value(5, elapsed, more);
			// -8355712 marks the default colour
			if (color == -8355712) {
				color = current.value(0, elapsed, more);
			}
			int scaleXFactor = current.value(3, elapsed, more);
			int scaleYFactor = current.value(4, elapsed, more);
			offset += offsetDelta;
			// Scales are fixed point with 1024 as 1.0, so a scale of 1024 times a factor of 512,
			// shifted right by 10, gives 512.
			scaleX = scaleX * scaleXFactor >> 10;
			scaleY = scaleY * scaleYFactor >> 10;
		}
		// With a zero top byte in the colour nothing is drawn; this return comes before save, so
		// no restore is owed.
		int alpha = color & 0xff000000;
		if (alpha == 0) {
			return;
		}
		if (tracked) {
			state.save();
			state.setColor(color);
			state.setOffsetX(offset);
			state.setScale(scaleX, scaleY);
		}
		FrameData data = current.frameData(this.frameIndex);
		boolean offscreen = false;
		int originX = current.offsetX;
		int originY = current.offsetY;
		int transform = 0;
		// any transform or tiling forces drawing through an offscreen buffer
		if (state.getColor() != -8355712 || state.getScaleX() != 0x400 || state.getScaleY() != 0x400 || state.getOffsetX() != 0 || state.getRotation() != 0 || state.getTileX() > 1 || state.getTileY() > 1) {						
			int[][] commands = data.commands;
			int length = commands.length;
			if (state.getTileX() > 1 || state.getTileY() > 1) {
				offscreen = true;
			}
			for (int i = 0; i < length; i++) {
				int[] command = commands[i];
				switch (command[0]) {
					case 1:
						// A lone kind-1 command is drawn directly from the buffer ImageCache loads
						// for command[3], placed by the negated command[1] and command[2], with
						// flag bits 1 and 2 copied into the draw transform; direct then skips
						// rendering into a borrowed buffer.
						if (length == 1) {
							direct = 1;
							originX = -command[1];
							originY = -command[2];
							buffer = ImageCache.loadBuffer(command[3]);
							int flags = command[4];
							if ((flags & 1) != 0) {
								transform = 1;
							}
							if ((flags & 2) != 0) {
								transform |= 2;
							}
						}							
						offscreen = true;
						// Setting i to length ends the scan once offscreen is decided.
						i = length;
						break;
					case 7:
						offscreen = true;
						i = length;
						break;
					case 9:
						offscreen = true;
						i = length;
						break;
					case 5:
						// Kind 5 forces the buffer only when its fourth and fifth values differ
						// while an x offset is set.
						if (command[4] != command[5] && state.getOffsetX() != 0) {
							offscreen = true;
							i = length;
						}
						break;
				}
			}
		}
		// A non-default colour, including one taken from a value track, always needs the buffer.
		if (color != -8355712) {
			offscreen = true;
		}
		if (!offscreen) {
			current.drawFrame(x, y, elapsed);
			if (tracked) {
				state.restore();
			}			
			return;
		}
		else {
			// Pooled frames get their buffer from FrameData.createBuffer; others borrow one from
			// obtainBuffer and return it after drawing.
			boolean pooled = isPooling() && current.cacheable;
			if (direct == 0) {
				int width = current.frameWidth;
				int height = current.frameHeight;
				buffer = pooled ? data.createBuffer() : obtainBuffer(width, height);
				boolean cached = false;
				if (!FrameData.isSupported()) {
					// Without FrameData support the draw state can report the buffer as already
					// filled, which skips rendering the frame again.
					cached = state.isCached(buffer);
				}
				if (!cached) {
					state.save();
					int flags = state.getFlags();
					state.clearFlags();
					state.setFlags(flags);
					state.setTexture(buffer, width, height);
					state.setTranslate(0, 0);
					state.setImage(buffer);
					current.drawFrame(originX, originY, elapsed);
					state.restore();
				}				
			}
			int translateX = state.getTranslateX();
			int translateY = state.getTranslateY();
			state.setTranslate(x, y);
			// The buffer is drawn at x, y shifted by the negated origin, undoing the shift used
			// when the frame was rendered into it.
			state.drawImage(buffer, -originX, -originY, transform, Graphics.TOP | Graphics.LEFT);
			state.setTranslate(translateX, translateY);
			// Only borrowed buffers go back to the free list; direct and pooled buffers are not
			// put there.
			if (!pooled && direct == 0) {
				activeBuffers.removeElement(buffer);
				freeBuffers.addElement(buffer);
			}
			if (tracked) {
				state.restore();
			}
		}
	}
	
	private static ImageBuffer obtainBuffer(int width, int height) 
	{
		if (activeBuffers == null) {
			activeBuffers = new Vector();
			freeBuffers = new Vector();
		}
		boolean found = false;
		ImageBuffer buffer = null;
		// Searches the free list from its end and takes the first buffer at least as large on both
		// sides.
		for (int i = freeBuffers.size(); --i >= 0;) {
			buffer = (ImageBuffer)freeBuffers.elementAt(i);
			buffer.resetClip();
			if (width <= buffer.getWidth() && height <= buffer.getHeight()) {
				freeBuffers.removeElementAt(i);
				found = true;
				break;
			}			
		}
		if (!found) {
			// New buffers are made 20 percent larger, e.g. 100 by 50 gives 120 by 60, so slightly
			// bigger later requests can reuse them.
			buffer = new ImageBuffer(width * 12 / 10, height * 12 / 10);
		}
		if (width != buffer.image.getWidth() || height != buffer.getHeight()) {
			// A larger buffer is clipped to the requested size so drawing stays inside it.
			buffer.setClip(0, 0, width, height);
		}
		activeBuffers.addElement(buffer);
		return buffer;
	}
	
	public final void paint(Graphics graphics, int x, int y) 
	{
		Platform.getDrawState().bind(graphics);
		this.drawFrame(x, y);
	}
	
	public final void play(int loops, boolean pingPong) 
	{
		this.setSequence(0, loops, pingPong);
	}
	
	public final void setSequence(int index, int loops, boolean pingPong) 
	{
		this.sequence = this.frames[index];
		this.loopCount = loops;
		this.pingPong = pingPong;
		this.setFrameIndex(0);
	}
	
	public final int indexOfSequence() 
	{
		int index;
		for (index = 0; this.sequence != this.frames[index]; index++) {		
		}
		return index;
	}
	
	public final int getSequenceCount() 
	{
		return this.frames.length;
	}
	
	public final void setFrameIndex(int index) 
	{
		this.frameIndex = index;
		this.loopsLeft = this.loopCount;
		// -2 follows the sequence: a single play, or endless looping when the sequence's pingPong
		// flag is set.
		if (this.loopCount == -2) {
			this.loopsLeft = 1;
			if (this.sequence.pingPong) {
				this.loopsLeft = -1;
			}
		}
		if (!this.reversed) {
			this.elapsed = 0;
		}
		else {
			this.elapsed = this.sequence.duration(index) - 1;
		}
	}
	
	public final boolean isFinished() 
	{
		return this.loopsLeft == 0;
	}
	
	public final int getSequenceX() 
	{
		return this.sequence.offsetX;
	}
	
	public final int getSequenceY() 
	{
		return this.sequence.offsetY;
	}
	
	public final int getSequenceWidth() 
	{
		return this.sequence.frameWidth;
	}
	
	public final int getSequenceHeight() 
	{
		return this.sequence.frameHeight;
	}
	
	private void release() 
	{
		if (this.frames != null) {
			for (int i = this.frames.length; --i >= 0;) {
				this.frames[i].release();
			}
			// ImageCache.releaseAll runs once, after every set has released its own images.
			ImageCache.releaseAll();
			this.frames = null;
		}
	}
	
	private boolean hasMoreFrames() 
	{
		// e.g. with loopsLeft 1 and four frames, frame 3 gives false and frame 2 true; a negative
		// loopsLeft always gives true.
		return this.loopsLeft != 0 && (this.loopsLeft != 1 || this.frameIndex != this.getFrameCount() - 1);
	}
	
	private static boolean isPooling() 
	{
		return poolingEnabled;
	}
	
	public static Image createImage(int width, int height, int color) 
	{
		return ImageCache.createImage(width, height, color);
	}
	
	public static FrameSet[] createFrame(int id) 
	{
		return ImageCache.createFrames(new int[]{id});
	}
	
	public static FrameSet[] createFrames(int[] ids) 
	{
		return ImageCache.createFrames(ids);
	}
	
	public final void seek(int time) 
	{
		// Restarts from frame 0 and plays the given time forward.
		this.restartAndAdvance(time);
	}
	
	static 
	{
		// Pooling starts on, so cacheable frame sets draw through their own FrameData buffers.
		poolingEnabled = true;
	}
}
