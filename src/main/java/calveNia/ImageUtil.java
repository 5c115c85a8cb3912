/*
 * Loads the close picture once, when the class is first used, and offers a nearest-neighbour scale
 * that works on ARGB pixel arrays.
 */
package calveNia;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Image helpers and the close picture drawn at the bottom right of the game screen.
 */
public final class ImageUtil {

    public static Image closeImage;

    static {
        try {
            closeImage = Image.createImage("/res/close.png");
        } catch (IOException e) {
            System.out.println("Exception loadImage--ImageUtil " + e);
        }
    }

    /**
     * Nearest-neighbour resize of src to w x h, keeping its alpha.
     */
    public static Image scale(Image src, int w, int h) {
        int srcWidth = src.getWidth(), srcHeight = src.getHeight();
        int[] srcPixels = new int[srcWidth * srcHeight];
        // With a scanlength of srcWidth, the rows are packed back to back, which is the row stride
        // the index below assumes.
        src.getRGB(srcPixels, 0, srcWidth, 0, 0, srcWidth, srcHeight);
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Each target pixel takes the source pixel at the proportional position, rounded
                // down. For example, scaling a width of 100 to 240 maps x 239 to 239*100/240 = 99,
                // the last column.
                pixels[y * w + x] = srcPixels[(y * srcHeight / h) * srcWidth + x * srcWidth / w];
            }
        }
        return Image.createRGBImage(pixels, w, h, true);
    }
}
