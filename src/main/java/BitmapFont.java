/*
 * Draws and measures text either from a glyph sheet image, described by a stream of glyph records,
 * or with a platform Font plus an optional one-pixel outline. The constructor reads the records
 * into parallel per-glyph arrays and indexes them by char in an open-addressed hash table.
 * glyphIndex looks a char up there, falling back to the space glyph, and stringWidth, charWidth
 * and drawString use the result. Every public method switches to the Font path when no image was
 * given or the static useSystemFont is set.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont
{
	private Image image;
	private Font font;
	private int color;
	private int spacing;
	private boolean outlined;
	private int outlineColor;
	private byte ascent;
	private byte descent;
	private byte[] glyphX;
	private short[] glyphY;
	private byte[] glyphAdvance;
	private byte[] glyphWidth;
	private byte[] glyphHeight;
	private int[] hashTable;
	private static boolean useSystemFont;
	
	public BitmapFont(Image image, DataInputStream stream, Font font, int color, int outlineColor) throws IOException 
	{
		int run;
		int tableSize = 1;
		if (image != null) {
			this.image = image;
			// Header: glyph count as a short, then spacing, ascent and descent as signed bytes.
			int count = stream.readShort();
			this.spacing = stream.readByte();
			this.ascent = stream.readByte();
			this.descent = stream.readByte();
			// table size: smallest power of two not below 4/3 of the glyph count
			while (true) {
				// e.g. 30 glyphs: 30 * 4 / 3 = 40, so the size doubles from 1 up to 64; a
				// power-of-two size lets lookups mask the hash with length - 1.
				if (tableSize >= count * 4 / 3) {
					break;
				}
				tableSize <<= 1;
			}
			this.allocateTable(tableSize);
			this.glyphX = new byte[count];
			this.glyphY = new short[count];
			this.glyphAdvance = new byte[count];
			this.glyphWidth = new byte[count];
			this.glyphHeight = new byte[count];
			// glyphs are stored in runs of consecutive characters
			while (count > 0) {
				// Each run is a length byte and a starting char; its glyphs take consecutive chars
				// and fill the arrays from the highest index down, so count reaches zero after the
				// last record.
				run = stream.read();
				char ch = stream.readChar();
				while (true) {
					if (run <= 0) {
						break;
					}
					run--;
					count--;
					this.glyphX[count] = stream.readByte();
					this.glyphY[count] = stream.readShort();
					this.glyphAdvance[count] = stream.readByte();
					this.glyphWidth[count] = stream.readByte();
					this.glyphHeight[count] = stream.readByte();
					this.insertGlyph(ch, (short) count);
					ch++;
				}
			}
		} else {
			this.font = font;
			this.color = color;
			this.outlineColor = outlineColor;
			// An outline colour of -1 turns the outline off.
			this.outlined = outlineColor != -1;
		}
	}
	
	private int glyphIndex(char ch) 
	{
		int index = this.findGlyph(ch);
		if (index == -1) {
			index = this.findGlyph(' ');			
		}
		return index;
	}
	
	public final int stringWidth(String text) 
	{
		int ch;
		int width;
		int index;
		int i = 0;
		if (this.image == null || useSystemFont) {			
			width = this.font.stringWidth(text);
			if (this.outlined) {			
				width += 2;
			}
			return width;
		}
		width = 0;
		while (true) {
			if (i >= text.length()) {
				break;
			}
			ch = text.charAt(i);
			index = this.glyphIndex((char) ch);
			width += this.glyphAdvance[index] + this.spacing;
			i++;
		}
		if (this.spacing < 0) {
			// Negative spacing is given back once for the trailing glyph: advances 5 and 5 with
			// spacing -1 sum to 8, then become 9.
			width -= this.spacing;
		}
		return width;
	}
	
	public final int charWidth(char ch) 
	{
		if (this.image == null || useSystemFont) {
			return this.font.charWidth(ch);
		}
		return this.glyphAdvance[this.glyphIndex(ch)] + this.spacing;
	}
	
	public final int getOutlineMargin() 
	{
		if (this.image == null || useSystemFont) {
			if (this.outlined) {
				return 2;
			}
			return 0;
		}
		return 0;
	}
	
	public final int getLineHeight() 
	{
		if (this.image == null || useSystemFont) {
			// Outlined system text is two pixels taller, matching the two extra pixels stringWidth
			// adds to the width.
			return this.font.getHeight() + (this.outlined ? 2 : 0);
		}
		return this.ascent + this.descent;
	}
	
	public final void drawString(Graphics graphics, String text, int x, int y, int anchor) 
	{
		int clipLeft;
		int clipTop;
		int clipX;
		int clipY;
		int clipWidth;
		int clipHeight;
		int i;
		int ch;
		int index;
		byte advance;
		int glyphH;
		if (this.image == null || useSystemFont) {
			graphics.setFont(this.font);
			int savedColor = graphics.getColor();
			if (this.outlined) {
				// The anchor point moves one pixel inward so the outline, drawn one pixel out in
				// each of four directions, stays inside the anchored box.
				if ((anchor & Graphics.LEFT) != 0) {
					x++;
				} else if ((anchor & Graphics.RIGHT) != 0) {
					x--;
				}
				if ((anchor & Graphics.TOP) != 0) {
					y++;
				} else if ((anchor & Graphics.BOTTOM) != 0) {
					y--;
				}
				graphics.setColor(this.outlineColor);
				graphics.drawString(text, x, y-1, anchor);
				graphics.drawString(text, x-1 , y, anchor);
				graphics.drawString(text, x+1 , y, anchor);
				graphics.drawString(text, x, y+1, anchor);
			}
			graphics.setColor(this.color);			
			graphics.drawString(text, x, y, anchor);
			graphics.setColor(savedColor);			
			return;
		}
		if ((anchor & Graphics.HCENTER) != 0) {
			// Horizontal anchors shift x by the full or half string width.
			x -= this.stringWidth(text) >> 1;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= this.stringWidth(text);
		}
		if ((anchor & Graphics.TOP) != 0) {
			// y becomes the baseline: a top anchor adds ascent, a bottom anchor subtracts descent,
			// and a baseline anchor leaves it unchanged.
			y += this.ascent;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= this.descent;
		}
		// The vertical centre anchor is not handled for bitmap text, so nothing is drawn.
		if ((anchor & Graphics.VCENTER) != 0) {
			return;
		}
		clipX = graphics.getClipX();
		clipY = graphics.getClipY();
		clipWidth = graphics.getClipWidth();
		clipHeight = graphics.getClipHeight();
		for (i = 0; i < text.length(); i++) {
			ch = text.charAt(i);
			index = this.glyphIndex((char) ch);
			advance = this.glyphAdvance[index];
			if (ch != ' ') {
				glyphH = this.glyphHeight[index];
				int clipRight = clipX + clipWidth;
				int clipBottom = clipY + clipHeight;
				clipLeft = Math.max(clipX, x);
				clipTop = Math.max(clipY, y - glyphH);
				// clip to the glyph cell inside the original clip, then draw the sheet offset
				graphics.setClip(clipLeft, clipTop, Math.max(clipLeft, Math.min(clipRight, x + advance)) - clipLeft, Math.max(clipTop, Math.min(clipBottom, y)) - clipTop);
				// The sheet is shifted so its column glyphX and row glyphY land at the glyph's
				// top-left, x and y - glyphH; glyphX is masked to read 0 to 255.
				graphics.drawImage(this.image, x - (this.glyphX[index] & 0xff), y - this.glyphY[index] - glyphH, Graphics.TOP | Graphics.LEFT);
			}
			// Spaces draw nothing but still advance.
			x += advance + this.spacing;
		}
		// Restores the caller's clip, which each glyph changed.
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}
	
	private void allocateTable(int size) 
	{
		this.hashTable = new int[size];		
	}
	
	// open addressing: each slot holds the char in the high 16 bits and the glyph index in the low 16 bits
	private void insertGlyph(char ch, short index) 
	{
		int probes = 0;
		int hash = hashChar(ch);
		while (true) {
			if (probes >= this.hashTable.length) {
				break;
			}
			// A zero slot is empty; a collision probes the next slot, wrapping through the mask,
			// and the insert gives up after a full pass.
			if (this.hashTable[hash & this.hashTable.length - 1] == 0) {
				this.hashTable[hash & this.hashTable.length - 1] = ch << 16 | index & 0xffff;
				return;
			}
			hash++;
			probes++;
		}
	}
	
	private int findGlyph(char ch) 
	{
		int entryChar;
		int entry;
		int probes = 0;
		int hash = hashChar(ch);
		while (true) {
			if (probes >= this.hashTable.length) {
				break;
			}
			// An empty slot ends the search, since insertion would have filled it first.
			if ((entry = this.hashTable[hash & this.hashTable.length - 1]) == 0) {
				return -1;
			}
			entryChar = entry >>> 16;
			if (entryChar == ch) {
				return entry & 0xffff;
			}			
			hash++;
			probes++;
		}
		return -1;
	}
	
	private static int hashChar(char ch) 
	{
		return (ch + 4660) * (ch + 17185);
	}
	
	public final boolean hasGlyph(char ch)
	{
		// A system font draws every char; only a glyph sheet can lack one.
		if (this.image == null || useSystemFont) {
			return true;
		}
		return this.findGlyph(ch) != -1;
	}
}
