import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One ImageBuffer per image index with a use count, and the reader of frame sets.
 */
public final class ImageCache
{
	private static final Hashtable buffers = new Hashtable();
	/**
	 * A buffer can exist with no count, when loaded but never retained; releaseAll drops it.
	 */
	private static final Hashtable counts = new Hashtable();
	
	public static ImageBuffer loadBuffer(int index) 
	{
		Integer key = new Integer(index);
		ImageBuffer buffer = (ImageBuffer)buffers.get(key);
		if (buffer == null) {
			buffer = new ImageBuffer(index);
			buffers.put(key, buffer);
		}
		return buffer;
	}
	
	/**
	 * Adds count to the use count of every image the set's commands name.
	 */
	public static void retain(FrameSet set, int count) 
	{
		for (int i = 0; i < set.frames.length; i++) {
			int[][] commands = set.frames[i].commands;
			for (int j = 0; j < commands.length; j++) {
				if (commands[j][0] == 1) {
					Integer key = new Integer(commands[j][3]);
					Integer uses = (Integer)counts.get(key);
					// Counts may go below 0, e.g. a release with no retain before it leaves -1.
					counts.put(key, new Integer((uses == null ? 0 : uses.intValue()) + count));
				}
			}
		}
	}
	
	/**
	 * Drops the buffers of images no set uses any more.
	 */
	public static void releaseAll() 
	{
		Enumeration keys = buffers.keys();
		while (keys.hasMoreElements()) {
			Object key = keys.nextElement();
			Integer uses = (Integer)counts.get(key);
			// Only the buffer goes; its count stays, so a later retain adds to it.
			if (uses == null || uses.intValue() <= 0) {
				buffers.remove(key);
			}
		}
	}
	
	/**
	 * Reads the frame sets /<id>.anim: a flags byte (1 pingPong, 2 cacheable), shorts offsetX,
	 * offsetY, frameWidth, frameHeight and a frame count byte; per frame a duration short, a cell
	 * count byte with four shorts (x, y, width, height) each, and a command count byte, each
	 * command a length byte and that many shorts.
	 */
	public static FrameSet[] createFrames(int[] ids) 
	{
		FrameSet[] sets = new FrameSet[ids.length];
		for (int i = 0; i < ids.length; i++) {
			DataInputStream in = new DataInputStream(ImageCache.class.getResourceAsStream("/" + ids[i] + ".anim"));
			try {
				sets[i] = readFrameSet(in);
				in.close();
			}
			catch (IOException e) {
				// Rethrown unchecked with the id, so callers need not handle IOException.
				throw new RuntimeException("frame set " + ids[i] + ": " + e);
			}
		}
		return sets;
	}
	
	private static FrameSet readFrameSet(DataInputStream in) throws IOException 
	{
		FrameSet set = new FrameSet();
		// Signed, but only bits 1 and 2 are tested.
		int flags = in.readByte();
		set.pingPong = (flags & 1) != 0;
		set.cacheable = (flags & 2) != 0;
		set.offsetX = in.readShort();
		set.offsetY = in.readShort();
		set.frameWidth = in.readShort();
		set.frameHeight = in.readShort();
		// Unsigned byte: at most 255 frames.
		int count = in.readUnsignedByte();
		set.frames = new FrameData[count];
		set.durations = new int[count];
		for (int i = 0; i < count; i++) {
			FrameData data = new FrameData();
			data.set = set;
			// Signed short: at most 32767 ms per frame.
			set.durations[i] = in.readShort();
			data.cells = new FrameCell[in.readUnsignedByte()];
			for (int j = 0; j < data.cells.length; j++) {
				FrameCell cell = new FrameCell();
				cell.x = in.readShort();
				cell.y = in.readShort();
				cell.width = in.readShort();
				cell.height = in.readShort();
				data.cells[j] = cell;
			}
			data.commands = new int[in.readUnsignedByte()][];
			for (int j = 0; j < data.commands.length; j++) {
				// Unsigned length byte; each value is a signed short, so negative offsets such as
				// -8 read back.
				int[] command = new int[in.readUnsignedByte()];
				for (int k = 0; k < command.length; k++) {
					command[k] = in.readShort();
				}
				data.commands[j] = command;
			}
			set.frames[i] = data;
		}
		return set;
	}
	
	/**
	 * A new mutable image filled with the colour.
	 */
	public static Image createImage(int width, int height, int color) 
	{
		// A new mutable image; the fill sets every pixel to the colour.
		Image image = Image.createImage(width, height);
		Graphics graphics = image.getGraphics();
		graphics.setColor(color);
		graphics.fillRect(0, 0, width, height);
		return image;
	}
}
