/*
 * Checks BitmapFont in both forms: a sheet font built in memory from an 8x6 red and blue image
 * plus a description stream, measured and drawn at three anchors, and a system font whose outline
 * colour adds one pixel around the text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class BitmapFontTest {
    private static final int RED = 0xff0000, BLUE = 0x0000ff, WHITE = 0xffffff;

    @BeforeClass
    public static void device() throws Exception {
        Device.setUp();
    }

    /**
     * A sheet with 'A' red in columns 0-3 and 'B' blue in 4-7, each glyph 4 wide and 6 tall, and a
     * space; ascent 6, descent 0.
     */
    private static BitmapFont sheetFont(final int spacing) throws Exception {
        final Image sheet = ImageCache.createImage(8, 6, RED);
        final Graphics g = sheet.getGraphics();
        g.setColor(BLUE);
        g.fillRect(4, 0, 4, 6);
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        // The 3 matches the three glyphs written: a run of two from 'A', then one space.
        out.writeShort(3);
        out.writeByte(spacing);
        out.writeByte(6);
        out.writeByte(0);
        out.write(2);
        out.writeChar('A');
        glyph(out, 0, 4, 4, 6);
        glyph(out, 4, 4, 4, 6);
        out.write(1);
        out.writeChar(' ');
        glyph(out, 0, 2, 0, 0);
        return new BitmapFont(sheet, new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), null, 0, -1);
    }

    /**
     * Writes one glyph record: a byte x, a zero short, then advance, width and height as bytes.
     */
    private static void glyph(final DataOutputStream out, final int x, final int advance, final int width,
            final int height) throws Exception {
        out.writeByte(x);
        out.writeShort(0);
        out.writeByte(advance);
        out.writeByte(width);
        out.writeByte(height);
    }

    @Test
    public void sheetFontMeasuresItsGlyphs() throws Exception {
        final BitmapFont font = sheetFont(1);
        // Each glyph advances 4 plus spacing 1, so "AB" is 5 + 5 = 10; with spacing -1 it is 3 + 3
        // = 6, plus 1 back at the end, 7.
        assertEquals(10, font.stringWidth("AB"));
        assertEquals(5, font.charWidth('A'));
        // Ascent 6 plus descent 0.
        assertEquals(6, font.getLineHeight());
        assertTrue(font.hasGlyph('B'));
        assertFalse(font.hasGlyph('Z'));
        // 'Z' has no glyph, yet it measures the same as the space.
        assertEquals(font.stringWidth("A B"), font.stringWidth("AZB"));
        // a negative spacing is taken back once at the end
        assertEquals(7, sheetFont(-1).stringWidth("AB"));
    }

    @Test
    public void sheetFontDrawsGlyphsByTheAnchor() throws Exception {
        final BitmapFont font = sheetFont(1);
        Image image = draw(font, "AB", 10, 2, Graphics.TOP | Graphics.LEFT);
        // 'A' fills x 10 to 13 and y 2 to 7 from the top-left anchor.
        assertEquals(RED, Device.pixel(image, 10, 2));
        // a glyph taller than it is wide is drawn whole
        assertEquals(RED, Device.pixel(image, 13, 7));
        // Column 14 is the one-pixel gap, so 'B' starts at 15.
        assertEquals(WHITE, Device.pixel(image, 14, 2));
        assertEquals(BLUE, Device.pixel(image, 15, 2));
        assertEquals(WHITE, Device.pixel(image, 10, 1));
        assertEquals(WHITE, Device.pixel(image, 10, 8));

        image = draw(font, "A", 20, 2, Graphics.TOP | Graphics.HCENTER);
        assertEquals(WHITE, Device.pixel(image, 17, 2));
        // Centring moves 'A' back by half its width, 2, from 20 to 18.
        assertEquals(RED, Device.pixel(image, 18, 2));

        image = draw(font, "AB", 20, 10, Graphics.BOTTOM | Graphics.RIGHT);
        // "AB" is 10 wide and 6 tall, so its right and bottom edges at (20, 10) put its top-left
        // at (10, 4).
        assertEquals(RED, Device.pixel(image, 10, 4));
        assertEquals(WHITE, Device.pixel(image, 10, 3));
        assertEquals(BLUE, Device.pixel(image, 18, 9));
        // 'B' fills 15 to 18; column 19 is its trailing spacing.
        assertEquals(WHITE, Device.pixel(image, 19, 9));
    }

    @Test
    public void systemFontWithOutlineGrowsByTwoAndDrawsTheOutline() throws Exception {
        final Font system = Font.getDefaultFont();
        final BitmapFont outlined = new BitmapFont(null, null, system, BLUE, RED);
        // The outline adds one pixel on every side, so width and height each grow by 2.
        assertEquals(system.stringWidth("Hi") + 2, outlined.stringWidth("Hi"));
        assertEquals(system.getHeight() + 2, outlined.getLineHeight());
        final Image image = draw(outlined, "Hi", 2, 2, Graphics.TOP | Graphics.LEFT);
        assertTrue(count(image, RED) > 0 && count(image, BLUE) > 0);
        // An outline colour of -1 draws no outline pixels at all.
        assertEquals(0, count(draw(new BitmapFont(null, null, system, BLUE, -1), "Hi", 2, 2, 20), RED));
    }

    /**
     * Draws onto a fresh 40x30 image, which starts white.
     */
    private static Image draw(final BitmapFont font, final String text, final int x, final int y, final int anchor) {
        final Image image = Image.createImage(40, 30);
        font.drawString(image.getGraphics(), text, x, y, anchor);
        return image;
    }

    private static int count(final Image image, final int color) {
        int count = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                if (Device.pixel(image, x, y) == color) {
                    count++;
                }
            }
        }
        return count;
    }
}
