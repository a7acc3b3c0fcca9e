/*
 * Wraps an LCDUI Image together with its Graphics, which only mutable images get. It keeps a clip
 * rectangle that getWidth, getHeight and readPixels treat as the visible area. A clip with zero
 * width or height means no clip, and on a mutable image the Graphics clip follows whichever
 * rectangle applies. It can also hold a copied int pixel array.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageBuffer {
    public Image image;

    public Graphics graphics;

    public int[] pixelBuffer;
    public int[][] grid;

    // current clip rect
    public int clipX, clipY, clipWidth, clipHeight;
    /**
     * graphics stays null for an immutable image, which is why setClip checks isMutable before
     * touching it.
     */
    private ImageBuffer(final Image image) {
        this.image = image;
        if (image.isMutable()) {
            graphics = image.getGraphics();
        }
    }

    public ImageBuffer(final int width, final int height) {
        image = Image.createImage(width, height);
        graphics = image.getGraphics();
    }

    public ImageBuffer(final int imageIndex) {
        this(Platform.loadImage(imageIndex));
    }

    public final  void setPixels(final int[] src) {
        if (src != null) {
            final int length = src.length;
            // The buffer is sized on first use and grown when a longer source comes.
            if (pixelBuffer == null || pixelBuffer.length < length) {
                pixelBuffer = new int[length];
            }
            // Copies only src.length entries, so a larger buffer left from a longer source keeps
            // its old tail.
            for (int i = length; --i >= 0;) {
                pixelBuffer[i] = src[i];
            }
        } else {
            pixelBuffer = null;
        }
    }

    public final void setClip(final int x, final int y, final int width,
            final int height) {
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
        if (isMutable()) {
            if (hasClip()) {
                graphics.setClip(x, y, width, height);
            } else {
                // With no clip, drawing is clipped to the whole image again.
                graphics.setClip(0, 0, image.getWidth(), image.getHeight());
            }
        }
    }

    public final void resetClip() {
        setClip(0, 0, 0, 0);
    }

    public final boolean hasClip() {
        return clipWidth != 0 && clipHeight != 0;
    }

    public final int getHeight() {
        return clipHeight != 0 ? clipHeight : image.getHeight();
    }

    /**
     * x and y are relative to the clip origin. Example: with a clip at 16,8, x = 2 and y = 3 read
     * from 18,11 of the image.
     */
    public final void readPixels(final int[] rgbData, final int offset,
            final int scanlength, int x, int y,
            final int width, final int height) {
        if (hasClip()) {
            x += clipX;
            y += clipY;
        }
        image.getRGB(rgbData,offset, scanlength, x, y, width, height);
    }

    public final int getWidth() {
        return clipWidth != 0 ? clipWidth : image.getWidth();
    }

    public final boolean isMutable() {
        return image.isMutable();
    }
}
