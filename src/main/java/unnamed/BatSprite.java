/*
 * Holds the bat's picture and its position and frame rules. The Sprite is static and set from
 * outside, so reset needs both it and the spider's static sprite to exist. attack and flyTick are
 * called on each tick of an attack, and flyTick clears the canvas's batActive flag when the attack
 * runs out.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import calveNia.GameCanvas;

/**
 * The bat, which comes from the left at the height where pb flies. Its 6 frames play backward:
 * 5 to 3 flying and 2 to 0 attacking. GameCanvas makes the sprite from image.
 */
public class BatSprite {

    public static Sprite sprite;
    public Image image;
    public int animTimer;
    private GameCanvas canvas;
    private int attackTicks;

    public BatSprite(GameCanvas canvas) {
        this.canvas = canvas;
    }

    public void init() {
        try {
            image = Image.createImage("/res/bat.png");
        } catch (IOException e) {
            System.out.println("Exception loadImage--BatSprite " + e);
        }
    }

    /**
     * Just left of the screen, at the height where pb is thrown from the spider standing on the
     * ground (50 px above the bottom), in frame 5.
     */
    public void reset() {
        int spiderHeight = SpiderSprite.sprite.getHeight();
        // Worked example with a screen height of 320 and a 40 px spider: 320 - 50 - 40 + 30 - 15 =
        // 235. So the bat's top sits 15 px above the point three quarters down the standing
        // spider.
        sprite.setPosition(-sprite.getWidth(), canvas.screenHeight - 50 - spiderHeight + 3 * spiderHeight / 4 - 15);
        sprite.setFrame(5);
        attackTicks = 0;
    }

    public void spawn() {
        sprite.setFrame(5);
    }

    public void attack() {
        // attackTicks 0-2 give frame 2, 3-5 give frame 1 and 6-8 give frame 0, then the cycle
        // repeats, so each frame lasts 3 ticks.
        sprite.setFrame(2 - attackTicks / 3 % 3);
    }

    /**
     * The attack lasts 20 ticks, then the bat leaves.
     */
    public void flyTick() {
        // Counts the ticks since reset. On the 20th, reset moves the bat back off screen before it
        // is hidden.
        if (++attackTicks >= 20) {
            reset();
            sprite.setVisible(false);
            canvas.batActive = false;
        }
    }
}
