/*
 * Checks how ImageBuffer's clip sets its size and read origin, and how setPixels copies into
 * pixelBuffer.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class ImageBufferTest {
    @BeforeClass
    public static void device() throws Exception {
        Device.setUp();
    }

    @Test
    public void theClipSizesAndShiftsReads() {
        final ImageBuffer buffer = new ImageBuffer(8, 6);
        buffer.graphics.setColor(0xff0000);
        buffer.graphics.fillRect(4, 2, 4, 4);
        // With a clip set, the width, the height and the graphics clip follow the clip's size, and
        // reads start at its corner. Pixel (0,0) therefore reads image (4,2), which is inside the
        // red square.
        buffer.setClip(4, 2, 3, 2);
        assertTrue(buffer.hasClip());
        assertEquals(3, buffer.getWidth());
        assertEquals(2, buffer.getHeight());
        final int[] pixel = new int[1];
        buffer.readPixels(pixel, 0, 1, 0, 0, 1, 1);
        assertEquals(0xff0000, pixel[0] & 0xffffff);
        assertEquals(3, buffer.graphics.getClipWidth());

        // a zero size means no clip: the whole image again
        buffer.setClip(4, 2, 0, 2);
        assertFalse(buffer.hasClip());
        assertEquals(8, buffer.getWidth());
        assertEquals(8, buffer.graphics.getClipWidth());
        buffer.resetClip();
        // After resetClip, (0,0) reads the image's own corner, which lies outside the red fill.
        buffer.readPixels(pixel, 0, 1, 0, 0, 1, 1);
        assertEquals(0xffffff, pixel[0] & 0xffffff);
    }

    @Test
    public void setPixelsTakesALongerSource() {
        final ImageBuffer buffer = new ImageBuffer(2, 2);
        // A two-entry array is set first, then a four-entry one matching the 2 × 2 size, which
        // ends up as pixelBuffer.
        buffer.setPixels(new int[] {1, 2});
        buffer.setPixels(new int[] {3, 4, 5, 6});
        assertArrayEquals(new int[] {3, 4, 5, 6}, buffer.pixelBuffer);
    }
}
