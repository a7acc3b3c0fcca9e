/*
 * Checks frame set 0 from the jar: its header, cells and commands, how advance, seek and sequence
 * changes pick frames, and the pixels Animation paints plainly, through a colour buffer, pooled or
 * not, and at zero alpha.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Frame set 0 as shipped: four 250 ms frames in a 64x16 box around its origin (32, 8); red image 0
 * moves right, image 1 (blue left half, yellow right half) moves left, flipped in frames 1 and 3,
 * and frame 3 holds image 1 alone.
 */
public class AnimationTest {
    private static final int RED = 0xff0000, BLUE = 0x0000ff, YELLOW = 0xffff00, WHITE = 0xffffff;

    /**
     * Runs once, before any test, to set up the device that images and resources come from.
     */
    @BeforeClass
    public static void device() throws Exception {
        Device.setUp();
    }

    /**
     * The DrawState is one shared object from Platform, so a colour set in one test would carry
     * over into the next unless reset.
     */
    @After
    public void defaultColour() {
        Platform.getDrawState().setColor(-8355712);
    }

    @Test
    public void frameSetsLoadFromTheJar() {
        final FrameSet set = Animation.createFrame(0)[0];
        assertEquals(4, set.getFrameCount());
        assertEquals(250, set.duration(3));
        // Frame 3 starts after three 250 ms frames: 3 * 250 = 750.
        assertEquals(750, set.frameStart(3));
        assertEquals(32, set.offsetX);
        assertEquals(8, set.offsetY);
        assertEquals(64, set.frameWidth);
        assertEquals(16, set.frameHeight);
        assertFalse(set.pingPong || set.cacheable);
        final FrameCell cell = set.frameData(1).getCell(0);
        assertArrayEquals(new int[] {-16, -8, 16, 16}, new int[] {cell.x, cell.y, cell.width, cell.height});
        // Image 1 at (0, -8) with flag 2, the mirror.
        assertArrayEquals(new int[] {1, 0, -8, 1, 2}, set.frameData(1).commands[1]);
        assertEquals(1, set.frameData(3).commands.length);
        assertEquals(2, Animation.createFrames(new int[] {0, 0}).length);
    }

    @Test
    public void aFinitePlayHoldsOnItsLastFrame() {
        final Animation animation = new Animation(Animation.createFrame(0), false);
        animation.play(1, false);
        // 249 ms is still short of frame 0's 250; one more ms reaches frame 1.
        animation.advance(249);
        assertEquals(0, animation.frameIndex);
        animation.advance(1);
        assertEquals(1, animation.frameIndex);
        assertEquals(-16, animation.getFrame(0).x);
        // -32 is minus offsetX, the left edge of the 64-wide box.
        assertEquals(-32, animation.getBaseFrame(0).x);
        assertEquals(1, animation.getFrames().length);
        animation.advance(5000);
        assertEquals(3, animation.frameIndex);
        assertTrue(animation.isFinished());
    }

    @Test
    public void loopsAndTheSetsOwnFlagRepeat() {
        final Animation looping = new Animation(Animation.createFrame(0), true);
        looping.play(-1, false);
        // The four frames loop every 1000 ms, so 1250 ms leaves 250 ms, the start of frame 1.
        looping.advance(1250);
        assertEquals(1, looping.frameIndex);
        assertFalse(looping.isFinished());

        final FrameSet[] sets = Animation.createFrame(0);
        sets[0].pingPong = true;
        final Animation byFlag = new Animation(sets);
        for (int i = 0; i < 10; i++) {
            byFlag.advance(250);
        }
        assertFalse(byFlag.isFinished());
        // With pingPong set, 2500 ms of back-and-forth ends on frame 2 and the play never
        // finishes.
        assertEquals(2, byFlag.frameIndex);
    }

    @Test
    public void pingPongDropsLeftoverTimeButSeekCarriesIt() {
        final Animation animation = new Animation(Animation.createFrames(new int[] {0, 0}));
        // One 600 ms step moves only one frame, to 1, where 600 ms would reach frame 2.
        animation.advance(600);
        assertEquals(1, animation.frameIndex);
        // 600 ms lies in frame 2, which runs from 500 to 750.
        animation.seek(600);
        assertEquals(2, animation.frameIndex);

        assertEquals(2, animation.getSequenceCount());
        animation.setSequence(1, 1, false);
        assertEquals(1, animation.indexOfSequence());
        assertEquals(0, animation.frameIndex);
    }

    /**
     * A fresh mutable image is white; the origin goes to its middle (32, 16), so the 64x16 box
     * covers x 0 to 63 and y 8 to 23.
     */
    private static Image paint(final Animation animation) {
        final Image image = Image.createImage(64, 32);
        animation.paint(image.getGraphics(), 32, 16);
        return image;
    }

    @Test
    public void framesAreDrawnAtTheirPlacesWithTheirFlips() {
        final Animation animation = new Animation(Animation.createFrame(0));
        Image image = paint(animation);
        assertEquals(RED, Device.pixel(image, 0, 8));
        assertEquals(BLUE, Device.pixel(image, 48, 8));
        assertEquals(YELLOW, Device.pixel(image, 63, 23));
        // (0, 7) lies just above the box.
        assertEquals(WHITE, Device.pixel(image, 0, 7));
        animation.advance(250);
        image = paint(animation);
        assertEquals(RED, Device.pixel(image, 16, 8));
        // The command (0, -8) moves image 1 to 32 + 0, 16 - 8 = (32, 8), and the mirror puts its
        // yellow half first.
        assertEquals(YELLOW, Device.pixel(image, 32, 8));
        assertEquals(BLUE, Device.pixel(image, 47, 8));
    }

    @Test
    public void aColourDrawsThroughABufferAndAlphaZeroDrawsNothing() throws Exception {
        final DrawState state = Platform.getDrawState();
        final Animation animation = new Animation(Animation.createFrame(0));
        state.setColor(0xff00ff00);
        Image image = paint(animation);
        // With full alpha the buffered draw gives the same pixels as the plain one.
        assertEquals(RED, Device.pixel(image, 0, 8));
        assertEquals(YELLOW, Device.pixel(image, 63, 23));
        // The translation is back at 0 after drawing through a buffer.
        assertEquals(0, state.getTranslateX());

        // an unpooled buffer goes back to the free list and is used again
        final Vector free = (Vector) Device.field(Animation.class, "freeBuffers").get(null);
        assertEquals(1, free.size());
        final Object buffer = free.elementAt(0);
        paint(animation);
        assertEquals(1, free.size());
        assertSame(buffer, free.elementAt(0));

        // a pooled buffer belongs to the frame
        animation.sequence.cacheable = true;
        assertEquals(RED, Device.pixel(paint(animation), 0, 8));
        final ImageBuffer pooled = animation.sequence.frameData(0).createBuffer();
        assertEquals(RED, Device.pixel(pooled.image, 0, 0));

        // frame 3's single image is drawn straight, flipped
        animation.seek(800);
        // seek(800) lands past 750, in frame 3.
        assertEquals(YELLOW, Device.pixel(paint(animation), 0, 8));

        state.setColor(0x00ff0000);
        image = paint(animation);
        // Alpha 0 leaves the white background untouched.
        assertEquals(WHITE, Device.pixel(image, 0, 8));
    }
}
