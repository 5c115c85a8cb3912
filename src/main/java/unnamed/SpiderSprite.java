/*
 * Runs the spider's animation and position, keeping its Sprite in a static field that the bat and
 * the flyer read for their heights. Each timed action counts its own ticks. When an action is
 * done, it goes back to stand and clears the matching flag on the canvas (spiderShooting,
 * spiderJumping, spiderRunning, flyerDone or batDone), which is how the canvas learns the action
 * has ended. stopAtSpider cancels a jump or a shot part-way through. init must run before reset or
 * any tick method, since it builds the sprite.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import calveNia.GameCanvas;

/**
 * The spider. Its sheet has 12 frames: 0 to 3 idle, 4 to 6 jump, 7 and 8 web shot, 9 held by an
 * attacker, 10 run and 11 throw. Each tick method is called once a frame while its action lasts
 * and sets the frame every time.
 */
public class SpiderSprite {

    public static Sprite sprite;
    public int idleFrame = 0;
    public int animTimer;
    private GameCanvas canvas;
    private Image image;
    private int shootTicks, jumpTicks, runTicks, throwTicks;

    public SpiderSprite(GameCanvas canvas) {
        this.canvas = canvas;
    }

    public static Sprite getSprite() {
        return sprite;
    }

    public void init() {
        try {
            image = Image.createImage("/res/spider.png");
        } catch (IOException e) {
            System.out.println("Exception loadImage--SpiderSprite " + e);
        }
        // The sheet is cut into 12 equal frames, so a 480 px sheet gives 40 px frames.
        sprite = new Sprite(image, image.getWidth() / 12, image.getHeight());
    }

    public void reset() {
        sprite.setPosition(canvas.screenWidth / 4, ground());
    }

    /**
     * Idle frame, on the ground.
     */
    public void stand() {
        sprite.setFrame(idleFrame);
        // x is kept and y goes back to the ground, so stand also clears any height left over from
        // a jump.
        sprite.setPosition(sprite.getX(), ground());
    }

    public void shoot() {
        shootTicks = 0;
        sprite.setFrame(7);
    }

    /**
     * Frames 7 and 8 for 10 ticks, then the shot ends.
     */
    public void shootTick() {
        // shootTicks 0-2 give frame 7, 3-5 give 8, 6-8 give 7 and 9 gives 8. On the 10th call the
        // counter resets and the shot ends.
        sprite.setFrame(7 + shootTicks / 3 % 2);
        if (++shootTicks >= 10) {
            shootTicks = 0;
            stand();
            canvas.spiderShooting = false;
        }
    }

    /**
     * Up and back down in 16 ticks: frame 4 rising, 5 at the top, 6 falling.
     */
    public void jumpTick() {
        ++jumpTicks;
        sprite.setFrame(jumpTicks < 6 ? 4 : jumpTicks < 11 ? 5 : 6);
        // The path is a parabola: height = 3h*t(16-t)/128, which is 0 at t = 0 and t = 16 and
        // highest at t = 8. At the top it is 3h*64/128 = 1.5 sprite heights, for example 60 px for
        // a 40 px spider.
        sprite.setPosition(sprite.getX(), ground() - 3 * sprite.getHeight() * jumpTicks * (16 - jumpTicks) / 128);
        if (jumpTicks >= 16) {
            jumpTicks = 0;
            stand();
            canvas.spiderJumping = false;
        }
    }

    /**
     * Frame 10 for 60 ticks, then the run ends.
     */
    public void runTick() {
        sprite.setFrame(10);
        // There is no starter method for a run. runTicks is 0 when each run begins because the end
        // of the previous run reset it.
        if (++runTicks >= 60) {
            runTicks = 0;
            stand();
            canvas.spiderRunning = false;
        }
    }

    /**
     * Held by an attacker: on the ground in frame 9, and any jump or shot ends.
     */
    public void stopAtSpider() {
        // Zeroing the counters makes the next jump or shot start from its first tick.
        jumpTicks = shootTicks = 0;
        canvas.spiderJumping = canvas.spiderShooting = false;
        sprite.setPosition(sprite.getX(), ground());
        sprite.setFrame(9);
    }

    public void catchFlyer() {
        // flyerDone is cleared only once the throw pose ends, so until then Host.idle still treats
        // the spider as busy.
        if (throwTick()) {
            canvas.flyerDone = false;
        }
    }

    public void catchBat() {
        if (throwTick()) {
            canvas.batDone = false;
        }
    }

    /**
     * The throw pose, frame 11, for 8 ticks.
     *
     * @return true when the pose has ended
     */
    private boolean throwTick() {
        sprite.setFrame(11);
        // Returns false on the first 7 calls and true on the 8th, when the counter also resets.
        if (++throwTicks < 8) {
            return false;
        }
        throwTicks = 0;
        stand();
        return true;
    }

    /**
     * The y of the sprite standing on the ground, 50 px above the bottom (over the link strip and
     * the pause button).
     */
    private int ground() {
        return canvas.screenHeight - 50 - sprite.getHeight();
    }
}
