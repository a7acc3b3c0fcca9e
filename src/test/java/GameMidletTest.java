/*
 * Runs the midlet life cycle on the headless device and watches it through CountingGame, a Game
 * subclass. CountingGame records update and paint counts, the last frame time, the threads it was
 * called on and every key event. Tests start, pause, resume, quit and destroy the loop, then wait
 * on those counters with Device.waitFor, which gives each condition up to 5 s. The 20 s timeouts
 * bound the tests that start the game thread. Other tests cover frame-time averaging, the profiler
 * count after a skipped frame, the mapping of canvas codes to engine keys, and a URL request that
 * returns to the canvas.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;

public class GameMidletTest {
    /** The real Game, counting what the loop and the canvas hand it. */
    static class CountingGame extends Game {
        /**
         * Volatile because the loop thread writes these fields while the test thread reads them in
         * waitFor conditions.
         */
        volatile int updates, paints, frameTime;
        volatile Thread loopThread, resumeThread;
        final Vector keys = new Vector();

        public void updateGame(final int time) {
            super.updateGame(time);
            frameTime = time;
            loopThread = Thread.currentThread();
            updates++;
        }

        public void paint(final Graphics g) {
            super.paint(g);
            paints++;
        }

        public void setPhase(final int state) {
            super.setPhase(state);
            // Records only phase 1, the phase a resume sets, so the test can check that it is set
            // on the loop thread.
            if (state == 1) {
                resumeThread = Thread.currentThread();
            }
        }

        public void handleKeyEvent(final int keyCode, final int action) {
            super.handleKeyEvent(keyCode, action);
            keys.addElement(keyCode + ":" + action);
        }
    }

    @BeforeClass
    public static void device() throws Exception {
        Device.setUp();
    }

    @Test(timeout = 20000)
    public void lifeCycleRunsPausesResumesAndEnds() throws Exception {
        final CountingGame game = Device.start(new CountingGame());
        game.startApp();
        Device.waitFor(() -> game.paints > 10 && game.updates > 10);
        assertEquals(2, game.phase);
        assertEquals(220, Platform.getScreenHeight());
        // the host paints at once: frames are held to 40 ms, so game time moves on
        assertTrue(game.frameTime >= 35 && game.frameTime <= 500);

        game.pauseApp();
        assertEquals(0, game.phase);
        // Two reads 100 ms apart with no new update show that the loop has stopped while paused.
        Thread.sleep(100);
        final int updates = game.updates;
        Thread.sleep(100);
        assertEquals(updates, game.updates);

        game.startApp();
        Device.waitFor(() -> game.updates > updates);
        assertEquals(1, game.phase);
        // The resume phase must be set on the same thread that runs the updates.
        assertSame(game.loopThread, game.resumeThread);

        game.destroyApp(true);
        assertEquals(3, game.phase);
        assertFalse(game.loopThread.isAlive());
    }

    @Test(timeout = 20000)
    public void quitEndsTheLoop() throws Exception {
        final CountingGame game = Device.start(new CountingGame());
        game.startApp();
        Device.waitFor(() -> game.updates > 0);
        game.quit = true;
        Device.waitFor(() -> !game.loopThread.isAlive());
        assertEquals(3, game.phase);
        // lets a later start make a new game thread
        game.destroyApp(true);
    }

    @Test(timeout = 20000)
    public void frameTimesAverageOverEightCappedAndGoToTheProfiler() throws Exception {
        final CountingGame game = Device.start(new CountingGame());
        game.startApp();
        Device.waitFor(() -> game.updates > 0);
        game.pauseApp();
        Thread.sleep(100);

        // resetTiming and seven calls fill the ring of eight samples. After the 1000 ms wait the
        // eighth sample counts as 500, so the average of seven short samples and 500 is at least
        // 500 / 8, which is 62.
        game.resetTiming();
        for (int i = 0; i < 7; i++) {
            game.getAverageFrameTime();
        }
        Thread.sleep(1000);
        // the 1000 ms sample counts as 500 in the average, and is the last one after the ring wraps
        final int average = game.getAverageFrameTime();
        assertTrue(average >= 62 && average < 100);
        assertTrue(game.getLastFrameTime() >= 1000);

        final Profiler profiler = Platform.getProfiler();
        final int recorded = profiler.frameCount;
        final int updates = game.updates;
        GameMidlet.skipNextFrame();
        game.startApp();
        Device.waitFor(() -> game.updates > updates + 5);
        game.pauseApp();
        Thread.sleep(100);
        // skipNextFrame keeps one update out of the profiler, so every update after the restart
        // except one adds a frame.
        assertEquals(game.updates - updates - 1, profiler.frameCount - recorded);
        game.destroyApp(true);
    }

    @Test
    public void canvasKeysReachTheGameAsEngineKeys() throws Exception {
        final CountingGame game = Device.start(new CountingGame());
        final Platform canvas = Device.canvas(game);
        // Each pair is a canvas key code and the engine key it must become; -8 and 'a' pass
        // through unchanged. The game sees each press as code:engineKey and each release as
        // code:0.
        final int[][] keys = {{-6, 21}, {-7, 11}, {-1, 50}, {-3, 52}, {-4, 54}, {-2, 56}, {-5, 8},
            {'5', 53}, {-8, -8}, {'a', 'a'}};
        for (int i = 0; i < keys.length; i++) {
            canvas.keyPressed(keys[i][0]);
            assertEquals(1, Platform.getKeyState(keys[i][1]));
            canvas.keyReleased(keys[i][0]);
            assertEquals(keys[i][0] + ":" + keys[i][1], game.keys.elementAt(2 * i));
            assertEquals(keys[i][0] + ":0", game.keys.elementAt(2 * i + 1));
        }
    }

    @Test
    public void openUrlGoesToTheHostAndBackToTheCanvas() throws Exception {
        final Vector messages = new Vector();
        Message.addListener((level, title, text, error) -> messages.addElement(text));
        final CountingGame game = Device.start(new CountingGame());
        final Platform canvas = Device.canvas(game);
        final Form form = new Form("help");
        GameMidlet.showDisplayable(form);
        Device.waitFor(() -> Display.getDisplay(game).getCurrent() == form);

        assertTrue(GameMidlet.openUrl("http://localhost/help"));
        Device.waitFor(() -> Display.getDisplay(game).getCurrent() == canvas);
        Device.waitFor(() -> messages.toString().indexOf("http://localhost/help") >= 0);
    }
}
