/*
 * Checks that ImageCache hands out one shared buffer per image index and that releaseAll frees a
 * buffer only once no frame set holds it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.BeforeClass;
import org.junit.Test;

public class ImageCacheTest {
    @BeforeClass
    public static void device() throws Exception {
        Device.setUp();
    }

    @Test
    public void buffersAreSharedAndDroppedOnlyWhenUnused() {
        final ImageBuffer red = ImageCache.loadBuffer(0);
        assertSame(red, ImageCache.loadBuffer(0));
        assertEquals(16, red.getWidth());

        // frame set 0 names images 0 and 1
        final FrameSet set = Animation.createFrame(0)[0];
        // Retained twice, the set must be released twice before releaseAll drops buffer 0, after
        // which the next load makes a new buffer.
        ImageCache.retain(set, 2);
        set.release();
        ImageCache.releaseAll();
        assertSame(red, ImageCache.loadBuffer(0));
        set.release();
        ImageCache.releaseAll();
        assertNotSame(red, ImageCache.loadBuffer(0));
    }
}
