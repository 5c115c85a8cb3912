/*
 * Holds the flyer's picture and its position and frame rules. The Sprite is static and set from
 * outside, so reset needs both it and the spider's static sprite to exist. attack and flyTick are
 * called on each tick of an attack, and flyTick clears the canvas's flyerActive flag when the
 * attack runs out.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import calveNia.GameCanvas;

/**
 * The flyer, which comes from the right at the height where pf flies. Its 6 frames are 0 to 2
 * flying and 3 to 5 attacking. GameCanvas makes the sprite from image.
 */
public class FlyerSprite {

    public static Sprite sprite;
    public Image image;
    public int animTimer;
    private GameCanvas canvas;
    private int attackTicks;

    public FlyerSprite(GameCanvas canvas) {
        this.canvas = canvas;
    }

    public void init() {
        try {
            image = Image.createImage("/res/flyer.png");
        } catch (IOException e) {
            System.out.println("Exception loadImage--FlyerSprite " + e);
        }
    }

    /**
     * At the right edge, at the height where pf is thrown from the spider standing on the ground
     * (50 px above the bottom), in frame 0.
     */
    public void reset() {
        int spiderHeight = SpiderSprite.sprite.getHeight();
        // Worked example with a screen height of 320 and a 40 px spider: 320 - 50 - 40 + 30 - 10 =
        // 250. That is 15 px lower than the bat's 235, with the flyer's right edge on the screen's
        // right edge.
        sprite.setPosition(canvas.screenWidth - sprite.getWidth(), canvas.screenHeight - 50 - spiderHeight + 3 * spiderHeight / 4 - 10);
        sprite.setFrame(0);
        attackTicks = 0;
    }

    public void spawn() {
        sprite.setFrame(0);
    }

    public void attack() {
        // attackTicks 0-2 give frame 3, 3-5 give frame 4 and 6-8 give frame 5, then the cycle
        // repeats, so each frame lasts 3 ticks.
        sprite.setFrame(3 + attackTicks / 3 % 3);
    }

    /**
     * The attack lasts 20 ticks, then the flyer leaves.
     */
    public void flyTick() {
        // On the 20th tick the flyer goes back to its start position, is hidden and clears
        // flyerActive, which ends the attack for the canvas.
        if (++attackTicks >= 20) {
            reset();
            sprite.setVisible(false);
            canvas.flyerActive = false;
        }
    }
}
