import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A menu box: a title line over items laid in columns, one of them selected, and two soft-key
 * slots. Platform paints it from show() until the next resetLayout().
 */
public class FrameState
{
	private int headerFirst;
	/**
	 * paint and pollAction divide or step by columns, so it must stay above 0.
	 */
	private int columns = 1;
	private int headerLast;
	private int height;
	private int width;
	private int style;
	private int padding;
	private int boxX;
	private int boxBottom;
	private int boxWidth;
	private String label;
	private int labelAlign;
	private Vector items = new Vector();
	/**
	 * -1 until addKey fills the slot.
	 */
	private int[] keys = {-1, -1};
	private int selected;
	
	public final void setHeader(int first, int columns, int last) 
	{
		this.headerFirst = first;
		this.columns = columns;
		this.headerLast = last;
	}
	
	public final void setSize(int height, int width) 
	{
		this.height = height;
		this.width = width;
	}
	
	public final void setStyle(int style) 
	{
		this.style = style;
	}
	
	/**
	 * The box is width wide at x, and its bottom is at y.
	 */
	public final void setBounds(int padding, int x, int y, int width) 
	{
		this.padding = padding;
		this.boxX = x;
		this.boxBottom = y;
		this.boxWidth = width;
	}
	
	public final void addLabel(String text, Image icon, int align) 
	{
		this.label = text;
		this.labelAlign = align;
	}
	
	public final void addItem(int index, int kind, String text, Image[] icons, int icon) 
	{
		if (this.items.size() <= index) {
			// Skipped indexes are left null, and paint cannot draw a null item, so every index up
			// to the highest must be added before paint.
			this.items.setSize(index + 1);
		}
		this.items.setElementAt(text, index);
	}
	
	/**
	 * Slot 0 answers the left soft key (21), slot 1 the right one (11).
	 */
	public final void addKey(int key, int slot) 
	{
		this.keys[slot] = key;
	}
	
	public final void show() 
	{
		Platform.showLayout(this);
	}
	
	public void paint(Graphics graphics) 
	{
		Font font = Font.getDefaultFont();
		int lineHeight = font.getHeight();
		// Rounds up: 5 items in 2 columns take 3 rows.
		int rows = (this.items.size() + this.columns - 1) / this.columns;
		// The extra row holds the title line, kept even when there is no label.
		int boxHeight = (rows + 1) * lineHeight + 2 * this.padding;
		// The box grows upward from boxBottom.
		int top = this.boxBottom - boxHeight;
		int columnWidth = (this.boxWidth - 2 * this.padding) / this.columns;
		graphics.setFont(font);
		graphics.setColor(0x203060);
		graphics.fillRect(this.boxX, top, this.boxWidth, boxHeight);
		graphics.setColor(0xffffff);
		// Width and height less 1 keep the outline inside the filled area.
		graphics.drawRect(this.boxX, top, this.boxWidth - 1, boxHeight - 1);
		if (this.label != null) {
			boolean centred = (this.labelAlign & Graphics.HCENTER) != 0;
			graphics.drawString(this.label, centred ? this.boxX + this.boxWidth / 2 : this.boxX + this.padding, top + this.padding, Graphics.TOP | (centred ? Graphics.HCENTER : Graphics.LEFT));
		}
		for (int i = 0; i < this.items.size(); i++) {
			int itemX = this.boxX + this.padding + i % this.columns * columnWidth;
			// The + 1 row skips the title line.
			int itemY = top + this.padding + (i / this.columns + 1) * lineHeight;
			if (i == this.selected) {
				graphics.setColor(0x4070c0);
				graphics.fillRect(itemX, itemY, columnWidth, lineHeight);
				// Back to white so the text after stays readable on the highlight.
				graphics.setColor(0xffffff);
			}
			graphics.drawString((String)this.items.elementAt(i), itemX + 2, itemY, Graphics.TOP | Graphics.LEFT);
		}
	}
	
	/**
	 * Takes one pressed key from Platform: the soft keys give {0, key of their slot}, '5' gives
	 * {0, 53}, fire gives {1, selected item}; the arrows move the selection and give null.
	 */
	public final int[] pollAction(int delta) 
	{
		// Only one key is taken per call; any other pressed key waits for the next call.
		if (take(21)) {
			return new int[] {0, this.keys[0]};
		}
		if (take(11)) {
			return new int[] {0, this.keys[1]};
		}
		if (take(Canvas.KEY_NUM5)) {
			return new int[] {0, Canvas.KEY_NUM5};
		}
		if (take(8)) {
			return new int[] {1, this.selected};
		}
		if (take(Canvas.KEY_NUM2)) {
			// Up and down move a whole row; select ignores moves off the list, so nothing wraps.
			this.select(this.selected - this.columns);
		} else if (take(Canvas.KEY_NUM8)) {
			this.select(this.selected + this.columns);
		} else if (take(Canvas.KEY_NUM4)) {
			this.select(this.selected - 1);
		} else if (take(Canvas.KEY_NUM6)) {
			this.select(this.selected + 1);
		}
		return null;
	}
	
	private static boolean take(int key) 
	{
		// Clearing the state means each press is handled only once.
		if (Platform.getKeyState(key) != 1) {
			return false;
		}
		Platform.setKeyState(key, 0);
		return true;
	}
	
	private void select(int index) 
	{
		if (index >= 0 && index < this.items.size()) {
			this.selected = index;
		}
	}
	
	/**
	 * Breaks the text at spaces into lines no wider than width; a word wider than width stands
	 * alone on its line.
	 */
	public static String[] wrapText(String text, BitmapFont font, int width) 
	{
		Vector lines = new Vector();
		String line = null;
		int start = 0;
		// <= reads the word after the last space too; empty text gives one empty line.
		while (start <= text.length()) {
			int end = text.indexOf(' ', start);
			if (end < 0) {
				end = text.length();
			}
			String word = text.substring(start, end);
			if (line == null) {
				line = word;
			} else if (font.stringWidth(line + " " + word) > width) {
				lines.addElement(line);
				line = word;
			} else {
				line = line + " " + word;
			}
			start = end + 1;
		}
		lines.addElement(line);
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}
}
