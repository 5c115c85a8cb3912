/*
 * Scales bg.png to the canvas's screen size once, in init. Each scroll call then moves it 2 px
 * left, and draw paints two copies side by side so the second fills the gap the first leaves.
 * reset puts it back at the start.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calveNia.GameCanvas;
import calveNia.ImageUtil;

/**
 * The play field's picture, scrolled left and drawn twice side by side so that it wraps.
 */
public class Background {

    private GameCanvas canvas;
    private Image image;
    private int offset;

    public Background(GameCanvas canvas) {
        this.canvas = canvas;
    }

    public void init() {
        try {
            image = ImageUtil.scale(Image.createImage("/res/bg.png"), canvas.screenWidth, canvas.screenHeight);
        } catch (IOException e) {
            System.out.println("Exception loadImage--Background " + e);
        }
    }

    public void reset() {
        offset = 0;
    }

    public void scroll() {
        offset -= 2;
        // Wrapping at one image width keeps offset in (-width, 0]. For example, with a 240 px wide
        // image, offset reaches -240 after 120 scrolls and resets to 0, where the picture looks
        // the same.
        if (offset <= -image.getWidth()) {
            offset = 0;
        }
    }

    public void draw(Graphics g) {
        g.drawImage(image, offset, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(image, offset + image.getWidth(), 0, Graphics.TOP | Graphics.LEFT);
    }
}
