/*
 * Wraps one enemy picture. reset builds a fresh single-frame Sprite and hides it; spawn places it
 * at the right edge, and the canvas then moves it left with move and draws it. Each reset replaces
 * the Sprite, so a Sprite taken from getSprite before the reset is the old one.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import calveNia.GameCanvas;

/**
 * One of the six enemies that run at the spider along the ground: 0 to 2 are jumped on, 3 to 5
 * are hazards.
 */
public class EnemySprite {

    private GameCanvas canvas;
    private Image image;
    private Sprite sprite;

    public EnemySprite(GameCanvas canvas) {
        this.canvas = canvas;
    }

    public void init(int index) {
        try {
            // index picks the file, so index 3 loads enemy3.png. When the load throws, image stays
            // as it was and the catch only prints the exception.
            image = Image.createImage("/res/enemy" + index + ".png");
        } catch (IOException e) {
            System.out.println("Exception loadImage--EnemySprite " + e);
        }
    }

    public void reset() {
        sprite = new Sprite(image);
        sprite.setVisible(false);
    }

    /**
     * Puts the enemy just right of the screen, standing on the ground that the spider stands on,
     * 50 px above the bottom (over the link strip and the pause button).
     */
    public void spawn(int index) {
        // index is not used here, and the sprite's visibility is left to the caller. With a screen
        // height of 320 and a 30 px enemy, y is 240.
        sprite.setPosition(canvas.screenWidth, canvas.screenHeight - 50 - sprite.getHeight());
    }

    public void move(int dx, int dy) {
        sprite.move(dx, dy);
    }

    public void draw(Graphics g) {
        sprite.paint(g);
    }

    public Sprite getSprite() {
        return sprite;
    }
}
