/*
 * Checks how FrameState turns key states into actions and moves a selection between items, and how
 * wrapText breaks text by pixel width. Each action call sets one key's state to 1 in Platform and
 * polls once with 40 ms, so the result shows what a single frame makes of a single key.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

public class FrameStateTest {
    @BeforeClass
    public static void device() throws Exception {
        Device.setUp();
    }

    private static int[] action(final FrameState menu, final int key) {
        Platform.setKeyState(key, 1);
        return menu.pollAction(40);
    }

    @Test
    public void keysBecomeActionsOnceAndArrowsMoveTheSelection() {
        final FrameState menu = new FrameState();
        menu.setHeader(1, 2, 1);
        // Keys given to addKey come back as {0, key}, and an unlisted key such as 53 also comes
        // back as {0, 53}. Key 8 reports {1, selected item}, which is how the selection checks
        // below read the current item.
        menu.addKey(2, 0);
        menu.addKey(7, 1);
        menu.addItem(0, 1, "first", null, -1);
        menu.addItem(1, 1, "second", null, -1);

        assertArrayEquals(new int[] {0, 2}, action(menu, 21));
        // A second poll with no new key state gives null, so each press yields one action.
        assertNull(menu.pollAction(40));
        assertArrayEquals(new int[] {0, 7}, action(menu, 11));
        assertArrayEquals(new int[] {0, 53}, action(menu, 53));
        assertArrayEquals(new int[] {1, 0}, action(menu, 8));

        assertNull(action(menu, 54));
        assertArrayEquals(new int[] {1, 1}, action(menu, 8));
        // no row below and no item right of the last: the selection stays
        assertNull(action(menu, 56));
        assertNull(action(menu, 54));
        assertArrayEquals(new int[] {1, 1}, action(menu, 8));
        assertNull(action(menu, 52));
        assertArrayEquals(new int[] {1, 0}, action(menu, 8));
    }

    @Test
    public void wrapTextBreaksAtSpacesWithinTheWidth() throws Exception {
        final BitmapFont font = new BitmapFont(null, null, Font.getDefaultFont(), 0, -1);
        final int width = font.stringWidth("aa bb");
        assertArrayEquals(new String[] {"aa bb", "cc"}, FrameState.wrapText("aa bb cc", font, width));
        assertArrayEquals(new String[] {"aa", "ccccccccc", "bb"},
                FrameState.wrapText("aa ccccccccc bb", font, width));
    }
}
