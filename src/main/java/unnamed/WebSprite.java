/*
 * Loads web.png in init, and builds a fresh two-frame Sprite on each reset, so each round starts
 * with a new sprite in frame 0. The canvas argument is not kept.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import calveNia.GameCanvas;

/**
 * The web at the top right: frame 0 is charged and absorbs one hazard hit, frame 1 is plain.
 */
public class WebSprite {

    public Sprite sprite;
    private Image image;

    public WebSprite(GameCanvas canvas) {
    }

    public void init() {
        try {
            image = Image.createImage("/res/web.png");
        } catch (IOException e) {
            System.out.println("Exception loadImage--WebSprite " + e);
        }
    }

    public void reset() {
        // Each frame is half the sheet's width; with an odd width, the last column is left out.
        sprite = new Sprite(image, image.getWidth() / 2, image.getHeight());
    }
}
