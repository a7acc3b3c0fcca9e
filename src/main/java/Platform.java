import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The bridge to the MIDP host: the one full-screen canvas through which the midlet is painted and
 * gets its keys, plus engine key states, the shown menus, strings, screen size and images.
 */
public final class Platform extends Canvas {
    private static GameMidlet midlet;
    /**
     * Made by attach; every other call here needs attach to have run.
     */
    private static Platform canvas;
    private static boolean busy;
    private static int state;
    private static final int FRAME_TIME = 40;
    private static long lastFlush;
    private static final Hashtable keyStates = new Hashtable();
    private static final Vector layouts = new Vector();
    private static final DrawState drawState = new DrawState();
    private static final Profiler profiler = new Profiler();

    public static void attach(final GameMidlet game) {
        midlet = game;
        canvas = new Platform();
    }

    /**
     * Only true shows the canvas; false stops flush from painting.
     */
    public static void setBusy(final boolean flag) {
        busy = flag;
        if (flag) {
            Display.getDisplay(midlet).setCurrent(canvas);
        }
    }

    public static void prepare() {
        canvas.setFullScreenMode(true);
    }

    /** 0 paused, 1 resumed, 2 frame done. */
    public static void setState(final int newState) {
        state = newState;
    }

    public static void flush() {
        // State 0 (paused) skips both the paint and the wait.
        if (busy && state != 0) {
            canvas.repaint();
            canvas.serviceRepaints();
            // The host paints at once, so a frame is held to the 40 ms the game's timing starts
            // from; else frame times round down to 0 and game time stands still.
            final long wait = lastFlush + FRAME_TIME - System.currentTimeMillis();
            // E.g. last flush at 1000 and now 1015: sleep 25 ms. The first call, with lastFlush 0,
            // never waits.
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                }
            }
            // Taken after the sleep, so the next frame counts from here.
            lastFlush = System.currentTimeMillis();
        }
    }

    protected void paint(final Graphics g) {
        midlet.paint(g);
        // Vector's own methods lock it, so showLayout and resetLayout wait out the paint.
        synchronized (layouts) {
            for (int i = 0; i < layouts.size(); i++) {
                ((FrameState) layouts.elementAt(i)).paint(g);
            }
        }
    }

    /**
     * Soft keys become confirm (21) and cancel (11); other negative codes go by their game
     * action, the directions as the number-pad keys 2, 4, 6, 8 and fire as 8; the rest is kept.
     */
    private int toEngineKey(final int keyCode) {
        if (keyCode == -6) {
            return 21;
        }
        if (keyCode == -7) {
            return 11;
        }
        if (keyCode < 0) {
            switch (getGameAction(keyCode)) {
            case UP:
                return KEY_NUM2;
            case LEFT:
                return KEY_NUM4;
            case RIGHT:
                return KEY_NUM6;
            case DOWN:
                return KEY_NUM8;
            case FIRE:
                // Fire gives 8, not KEY_NUM8 (56), which DOWN gives.
                return 8;
            }
        }
        // Positive codes pass through, e.g. '5' stays 53.
        return keyCode;
    }

    protected void keyPressed(final int keyCode) {
        final int key = toEngineKey(keyCode);
        // The state is set before the midlet sees the key, so a handler can already take it.
        setKeyState(key, 1);
        midlet.handleKeyEvent(keyCode, key);
    }

    protected void keyReleased(final int keyCode) {
        // Release leaves the state as is; a press stays pending until someone takes it.
        midlet.handleKeyEvent(keyCode, 0);
    }

    /** 1 means pressed and not yet handled; whoever handles a press sets it back to 0. */
    public static void setKeyState(final int key, final int keyState) {
        // Integer keys compare by value, so a fresh Integer finds the same entry.
        keyStates.put(new Integer(key), new Integer(keyState));
    }

    public static int getKeyState(final int key) {
        final Integer keyState = (Integer) keyStates.get(new Integer(key));
        return keyState == null ? 0 : keyState.intValue();
    }

    /** No menu is shown any more, and presses not yet handled are dropped. */
    public static void resetLayout() {
        layouts.removeAllElements();
        // Also cleared, so a key meant for the old menu does not act on the next one.
        keyStates.clear();
    }

    public static void showLayout(final FrameState layout) {
        layouts.addElement(layout);
    }

    public static String getString(final int id) {
        return GameMidlet.getInstance().getString(id);
    }

    public static int getScreenWidth() {
        return canvas.getWidth();
    }

    public static int getScreenHeight() {
        return canvas.getHeight();
    }

    public static Image loadImage(final int index) {
        try {
            return Image.createImage("/" + index + ".png");
        } catch (IOException e) {
            throw new RuntimeException("image " + index + ": " + e);
        }
    }

    public static DrawState getDrawState() {
        return drawState;
    }

    public static Profiler getProfiler() {
        return profiler;
    }

    public static void suspend() {
        // Presses made before suspend are not handled afterwards.
        keyStates.clear();
    }

    public static void release() {
        ImageCache.releaseAll();
    }

    public static void stopSounds() {
        // The project plays no sound.
    }
}
