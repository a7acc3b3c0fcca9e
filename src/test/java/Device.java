import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * MicroEmulator's default device with no window. Headless has no display component, so repaints
 * would go nowhere: the one set here paints the current screen into an image, as the emulator's
 * window does.
 */
final class Device {
    /**
     * Set only after the display hook is in place, so every test class can call setUp and the
     * emulator starts once per JVM.
     */
    private static boolean ready;

    /**
     * If any step throws, ready stays false and the next call starts over.
     */
    static synchronized void setUp() throws Exception {
        if (ready) {
            return;
        }
        // Starts the emulator with its default device and no window; getDevice below needs it to
        // have run.
        Headless.main(new String[0]);
        final J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        // Sized to the full display, so any repaint region fits inside it.
        final J2SEMutableImage screen = new J2SEMutableImage(display.getFullWidth(), display.getFullHeight());
        final Object context = field(J2SEDeviceDisplay.class, "context").get(display);
        // The private displayComponent of the display's context is replaced by a proxy that keeps
        // the screen image.
        field(context.getClass(), "displayComponent").set(context, Proxy.newProxyInstance(
                Device.class.getClassLoader(), new Class[] {DisplayComponent.class}, (proxy, method, args) -> {
                    if (method.getName().equals("getDisplayImage")) {
                        return screen;
                    }
                    if (method.getName().equals("repaintRequest")) {
                        // Repaints only the requested x, y, width and height into the shared
                        // screen image.
                        display.paintDisplayable(((BufferedImage) screen.getImage()).createGraphics(),
                                (Integer) args[0], (Integer) args[1], (Integer) args[2], (Integer) args[3]);
                    }
                    // Every other call does nothing and returns null.
                    return null;
                }));
        ready = true;
    }

    /** Makes the midlet the host's current one, as the emulator does with the MIDlet it starts. */
    static <T extends GameMidlet> T start(final T midlet) {
        MIDletBridge.setCurrentMIDlet(midlet);
        return midlet;
    }

    /** The game canvas, once the host has made it current. */
    static Platform canvas(final GameMidlet midlet) throws InterruptedException {
        Platform.setBusy(true);
        waitFor(() -> Display.getDisplay(midlet).getCurrent() instanceof Platform);
        return (Platform) Display.getDisplay(midlet).getCurrent();
    }

    /**
     * Polls every 10 ms, at most 500 times, for about 5 s.
     */
    static void waitFor(final Condition condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.holds(); i++) {
            Thread.sleep(10);
        }
        // Checked once more, so a condition reached during the last sleep still passes.
        if (!condition.holds()) {
            throw new AssertionError("condition not reached in 5 s");
        }
    }

    interface Condition {
        boolean holds();
    }

    static int pixel(final Image image, final int x, final int y) {
        final int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Alpha is masked off, so results compare as 0xRRGGBB.
        return rgb[0] & 0xffffff;
    }

    static Field field(final Class type, final String name) throws NoSuchFieldException {
        final Field field = type.getDeclaredField(name);
        // Needed for the private fields the tests read and replace.
        field.setAccessible(true);
        return field;
    }
}
