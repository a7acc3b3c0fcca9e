/*
 * Drives the game's dialog through the device canvas and reads its private fields dialog,
 * lastState and nextState by reflection. Each test makes a fresh Game current on the shared
 * headless device and waits for its canvas. It then sets phase 2 before any key or tick. Frames
 * advance only when a test calls tick, which runs updateGame directly, so every state check
 * follows a tick the test chose.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The dialog as the start runs it: Game is its model, keys come through the canvas. */
public class DialogScreenTest {
    private Game game;
    private Platform canvas;

    @BeforeClass
    public static void device() throws Exception {
        Device.setUp();
    }

    @Before
    public void startGame() throws Exception {
        game = Device.start(new Game());
        // Blocks until the host shows the game's canvas, for at most 5 s, and fails the test
        // otherwise.
        canvas = Device.canvas(game);
        Platform.prepare();
        game.setPhase(2);
    }

    /**
     * Press and release in one call, so no key stays down into the next tick.
     */
    private void press(final int keyCode) {
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
    }

    private void tick(final int time) {
        game.updateGame(time);
    }

    private DialogScreen dialog() throws Exception {
        return (DialogScreen) Device.field(Game.class, "dialog").get(game);
    }

    private static int state(final DialogScreen dialog, final String name) throws Exception {
        return Device.field(DialogScreen.class, name).getInt(dialog);
    }

    private int state() throws Exception {
        return state(dialog(), "lastState");
    }

    /** First layout 0, then layout 1 while the model has no entry. */
    private void toLayoutOne() throws Exception {
        // setPrompt(null) must answer false while layout 0 is showing, and only the tick after it
        // moves lastState from 0 to 1.
        tick(40);
        assertEquals(0, state());
        assertFalse(dialog().setPrompt(null));
        tick(40);
        assertEquals(1, state());
    }

    @Test
    public void entryIsTypedConfirmedAnimatedAndKept() throws Exception {
        toLayoutOne();
        // Two ticks pass after the key before the state reads 1000, so a key takes effect over
        // more than one frame.
        press(-6);
        tick(40);
        tick(40);
        assertEquals(1000, state());
        press('2');
        press('2');
        press(-5);
        press('3');
        press(-6);
        tick(40);
        assertEquals("b", game.getTitle());
        assertEquals("d", game.getBody());
        tick(40);
        assertEquals(1001, state());

        // Four 250 ms ticks, 1000 ms in all, and one further tick replace the dialog. The old one
        // is left with both states at -1, and the game does not quit.
        final DialogScreen finished = dialog();
        for (int frame = 0; frame < 4; frame++) {
            tick(250);
        }
        tick(40);
        assertNotSame(finished, dialog());
        assertEquals(-1, state(finished, "lastState"));
        assertEquals(-1, state(finished, "nextState"));
        assertFalse(game.quit);

        // with an entry kept the new dialog stays in layout 0, where '5' plays the animation
        tick(40);
        tick(40);
        assertEquals(0, state());
        press('5');
        tick(40);
        tick(40);
        assertEquals(1001, state());
    }

    @Test
    public void fiveOpensTheFieldsAndCancelThereEnds() throws Exception {
        toLayoutOne();
        press('5');
        tick(40);
        tick(40);
        assertEquals(1000, state());
        // In state 1000, key -7 ends the game with no title stored, unlike -6 in the first test,
        // which leaves title "b".
        press(-7);
        tick(40);
        assertTrue(game.quit);
        assertEquals(null, game.getTitle());
    }

    @Test
    public void rightSoftKeyInTheMenuEnds() throws Exception {
        toLayoutOne();
        press(-7);
        tick(40);
        assertTrue(game.quit);
    }

    @Test
    public void fireOnItemZeroPlaysTheAnimation() throws Exception {
        toLayoutOne();
        press(-5);
        tick(40);
        tick(40);
        assertEquals(1001, state());
    }
}
