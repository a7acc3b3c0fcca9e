/*
 * Checks TextEditor typing, caret movement, key repeat, masking, wrapping and caret blinking,
 * using the default font wrapped in a BitmapFont. Each field is built with a mode and a size. Each
 * typed key is a keyPressed followed by setHeld(false), so only a test that leaves a key held sees
 * repeats. Painting is compared pixel by pixel against the same font drawing the expected lines.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextEditorTest {
    private static BitmapFont font;

    @BeforeClass
    public static void device() throws Exception {
        Device.setUp();
        font = new BitmapFont(null, null, Font.getDefaultFont(), 0, -1);
    }

    private static TextEditor field(final int mode, final int width, final int height) {
        final TextEditor field = new TextEditor(mode, font);
        // Places the field at (0,0); tests that do not check wrapping across lines pass a height
        // of 0.
        field.setMaxWidth(0, 0, width, height);
        return field;
    }

    /** A press and release; digits and clear keep their code as the engine key. */
    private static void type(final TextEditor field, final int keyCode, final int action) {
        field.keyPressed(keyCode, action);
        field.setHeld(false);
    }

    @Test
    public void multiTapClearAndCaretKeysEditTheText() {
        final TextEditor field = field(1, 200, 0);
        // Two taps of '2' give 'b', and tick(1000) closes the tap so that the next '2' starts a
        // new 'a'.
        type(field, '2', 50);
        type(field, '2', 50);
        assertEquals("b", field.getText());
        field.tick(1000);
        type(field, '2', 50);
        assertEquals("ba", field.getText());
        type(field, -8, -8);
        assertEquals("b", field.getText());
        // -3 moves the caret before 'b' so the 'd' goes in front, and -4 then moves it past 'b'
        // for the 'g'.
        type(field, -3, 52);
        type(field, '3', 51);
        assertEquals("db", field.getText());
        type(field, -4, 54);
        type(field, '4', 52);
        assertEquals("dbg", field.getText());
        // '0' steps through space, '0' and a newline, which a single-line field drops
        type(field, '0', 48);
        type(field, '0', 48);
        assertEquals("dbg0", field.getText());
        type(field, '0', 48);
        assertEquals("dbg", field.getText());
    }

    @Test
    public void upAndDownMoveAcrossWrappedLines() {
        final TextEditor field = field(1, font.stringWidth("xxxxxx yyy"), 2 * font.getLineHeight());
        field.setText("xxxxxx yyyyyy");
        // -1 moves the caret from the end up to the first wrapped line, so the 'a' lands among the
        // first seven characters. -2 then moves down to the second line for the 'd'.
        type(field, -1, 50);
        type(field, '2', 50);
        assertTrue(field.getText().indexOf('a') < 7);
        type(field, -2, 56);
        type(field, '3', 51);
        assertTrue(field.getText().indexOf('d') > field.getText().indexOf(' '));
    }

    @Test
    public void aHeldKeyRepeatsAfter850MsEvery50() {
        final TextEditor field = field(1, 200, 0);
        // The key is not released. 800 ms gives no repeat, the next 50 ms reaches 850 and repeats
        // once, and each further 50 ms adds one more. After setHeld(false), time adds nothing.
        field.keyPressed('2', 50);
        field.tick(800);
        assertEquals("a", field.getText());
        field.tick(50);
        assertEquals("aa", field.getText());
        field.tick(50);
        assertEquals("aaa", field.getText());
        field.setHeld(false);
        field.tick(500);
        assertEquals("aaa", field.getText());
    }

    @Test
    public void maskedAndWrappedTextIsPaintedLineByLine() {
        final TextEditor masked = field(5, 200, 0);
        masked.setText("ab");
        // A pending tap character shows as itself while its key is held, and once released it is
        // masked like the rest.
        masked.keyPressed('3', 51);
        assertPaints(masked, new String[] {"**d"});
        masked.setHeld(false);
        assertPaints(masked, new String[] {"***"});

        final TextEditor wrapped = field(1, font.stringWidth("abc de"), 2 * font.getLineHeight());
        wrapped.setText("abc defgh");
        assertPaints(wrapped, new String[] {"abc ", "defgh"});
    }

    @Test
    public void theCaretBlinksInTheFocusedFieldOnly() {
        final TextEditor field = field(1, 200, 0);
        // A fresh focused field paints a black caret pixel at x 2 and an unfocused one paints
        // none. After 500 ms the focused caret is off.
        assertEquals(0, caretPixel(field, true));
        assertEquals(0xffffff, caretPixel(field, false));
        field.tick(500);
        assertEquals(0xffffff, caretPixel(field, true));
    }

    private static int caretPixel(final TextEditor field, final boolean focused) {
        final Image image = Image.createImage(10, 20);
        field.paint(image.getGraphics(), 2, 0, focused);
        return Device.pixel(image, 2, 5);
    }

    private static void assertPaints(final TextEditor field, final String[] lines) {
        final Image painted = Image.createImage(100, 40);
        field.paint(painted.getGraphics(), 0, 0, false);
        final Image expected = Image.createImage(100, 40);
        for (int i = 0; i < lines.length; i++) {
            font.drawString(expected.getGraphics(), lines[i], 0, i * font.getLineHeight(), Graphics.TOP | Graphics.LEFT);
        }
        for (int y = 0; y < 40; y++) {
            for (int x = 0; x < 100; x++) {
                assertEquals(x + "," + y, Device.pixel(expected, x, y), Device.pixel(painted, x, y));
            }
        }
    }
}
