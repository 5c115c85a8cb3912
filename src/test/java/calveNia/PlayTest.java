/*
 * Drives the game through the statically imported test host to check play end to end: enemy
 * movement, the spider's jump, run and web shot, hazards, power and score, the flyer and bat, and
 * the vibrations at the start, pause, resume and hiding. Each test starts from newPlay or newGame,
 * then steps frames with until, play or dodge under a predicate and reads each resulting Frame for
 * sprite positions, power and score. The tests treat a null result as the condition never being
 * reached within the frame limit. Lambdas keep their running state in one-element arrays because
 * captured locals must be effectively final.
 */
package calveNia;

import static calveNia.Host.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;

import org.junit.jupiter.api.Test;

import unnamed.BatSprite;
import unnamed.FlyerSprite;
import unnamed.SpiderSprite;

class PlayTest {

    /**
     * Colour key passed to Frame.sprite to find the web, the same way the ENEMIES colours find
     * each enemy.
     */
    static final int WEB = 0xffffff;
    /** Top of the buttons at a third and at half of the height. */
    static final int THIRD = HEIGHT / 3 + HEIGHT / 20, HALF = HEIGHT / 2 + HEIGHT / 20;

    @Test
    void enemiesRunOneAtATimeFromTheRightEdgeAlongTheGround() {
        newPlay();
        assertNotNull(until(100, f -> f.enemy() < 0), "the first enemy leaves");
        // Starts at WIDTH, so the first enemy seen must already be left of the right edge.
        int[] last = {WIDTH};
        assertNotNull(until(100, f -> {
            int shown = 0;
            for (int colour : ENEMIES) {
                int[] enemy = f.sprite(colour);
                if (enemy != null) {
                    shown++;
                    assertEquals(HEIGHT - 50 - 24, enemy[3], "on the ground");
                    // Each frame an enemy may move left by up to 2 * WIDTH / 40, for example 12
                    // pixels if WIDTH were 240, and never right or stand still.
                    assertTrue(enemy[2] < last[0] && enemy[2] >= last[0] - 2 * WIDTH / 40, "from the right edge, to the left");
                    last[0] = enemy[2];
                }
            }
            assertTrue(shown <= 1, "one at a time");
            // Ends only after an enemy has been seen and is gone, because last drops below WIDTH
            // only once one has been shown.
            return shown == 0 && last[0] < WIDTH;
        }), "the next enemy comes and leaves");
        // The last x seen lies within one step of the left edge, so the enemy left by running off,
        // not by vanishing mid-field.
        assertTrue(last[0] + 24 <= 2 * WIDTH / 40, "it runs until it leaves the screen");
    }

    @Test
    void theSpiderJumpsUpAndLandsByKeyOrTap() {
        newPlay();
        press(() -> key(Canvas.KEY_NUM4), () -> canvas().spiderJumping);
        Set<Integer> frames = new HashSet<Integer>();
        // Starts at the ground, so any jump shows as a smaller y.
        int[] top = {groundY()};
        assertNotNull(until(40, f -> {
            frames.add(SpiderSprite.sprite.getFrame());
            top[0] = Math.min(top[0], SpiderSprite.sprite.getY());
            return !canvas().spiderJumping;
        }));
        assertTrue(frames.containsAll(Arrays.asList(4, 5, 6)), "jump frames " + frames);
        // The peak must clear the ground by more than the spider's own height.
        assertTrue(top[0] < groundY() - SpiderSprite.sprite.getHeight());
        assertEquals(groundY(), SpiderSprite.sprite.getY());
        // A tap in the left column at the THIRD row starts a jump, just as KEY_NUM4 does.
        press(() -> tap(10, THIRD + 10), () -> canvas().spiderJumping);
    }

    @Test
    void jumpingOnAnEnemyMakesTheSpiderRunChargesTheWebOrRescues() {
        newPlay();
        // Holds the previous frame's enemy index, its x and the score, so the frame where an enemy
        // vanishes can be compared with the one before.
        int[] last = {-1, 0, 0};
        boolean[] seen = new boolean[3];
        assertNotNull(play(6000, f -> {
            int enemy = f.enemy();
            // An enemy from 0 to 2 that disappears while its last x was still positive was removed
            // in the field, not run off the edge; indices 3 and up are hazards.
            if (enemy < 0 && last[0] >= 0 && last[0] < 3 && last[1] > 0) {
                // the enemy was jumped on in the middle of the field
                if (last[0] == 0) {
                    assertTrue(canvas().spiderRunning);
                    assertNotNull(until(30, r -> SpiderSprite.sprite.getFrame() == 10), "the run frame");
                    int[] power = {f.powerBar()};
                    assertEquals(99, until(100, r -> {
                        // The power bar never drops during a run, and it reaches 99 by the time
                        // the run ends.
                        assertTrue(r.powerBar() >= power[0], "no hazard hurts a running spider");
                        power[0] = r.powerBar();
                        return !canvas().spiderRunning;
                    }).powerBar(), "power refills");
                } else if (last[0] == 1) {
                    assertEquals(0, f.sprite(WEB)[1], "the web is charged");
                } else {
                    assertEquals(last[2] + 10, f.score(), "a rescue scores");
                }
                seen[last[0]] = true;
            }
            last[0] = enemy;
            last[1] = enemy < 0 ? 0 : f.sprite(ENEMIES[enemy])[2];
            last[2] = f.score();
            return seen[0] && seen[1] && seen[2];
        }), () -> "jumped on " + Arrays.toString(seen) + ", playing " + GameCanvas.gameRunning);
    }

    @Test
    void aWebShotPlaysFrames7And8AndAHazardThenPassesUnharmed() {
        newPlay();
        press(() -> key(Canvas.KEY_NUM6), () -> canvas().spiderShooting);
        Set<Integer> frames = new HashSet<Integer>();
        // Collects frames until one repeats after the shot has finished, so the whole shot
        // animation is sampled.
        assertNotNull(until(20, f -> !frames.add(SpiderSprite.sprite.getFrame()) && !canvas().spiderShooting));
        assertTrue(frames.containsAll(Arrays.asList(7, 8)), "shot frames " + frames);
        press(() -> tap(WIDTH - 10, THIRD + 10), () -> canvas().spiderShooting);
        until(20, f -> !canvas().spiderShooting);

        // shoot as a hazard comes: it passes, and scores when it leaves (unless an attacker
        // holds the spider meanwhile: then the next hazard)
        int[] shot = {-1, 0, 0};
        assertNotNull(until(4000, f -> {
            int enemy = f.enemy();
            // Fires only once, on a hazard inside the window given to enemyAt and while idle()
            // holds; the score and power at that moment are the baseline.
            if (shot[0] < 0 && enemy >= 3 && enemyAt(f, 92, 96) && idle()) {
                key(Canvas.KEY_NUM6);
                shot[0] = enemy;
                shot[1] = f.powerBar();
                shot[2] = f.score();
            } else if (canvas().flyerActive || canvas().batActive) {
                // A flyer or bat in play cancels the pending shot, so the test waits for the next
                // hazard.
                shot[0] = -1;
            } else if (shot[0] < 0) {
                throwAt(f);
            }
            return shot[0] >= 0 && enemy < 0;
        }), () -> "playing " + GameCanvas.gameRunning + " power " + frame().powerBar());
        Frame after = frame();
        assertEquals(shot[1], after.powerBar(), "no harm");
        assertEquals(shot[2] + 10, after.score(), "rescued");
    }

    @Test
    void aHazardTakes5PowerAndAChargedWebTakesOneHitInstead() {
        newPlay();
        int full = frame().powerBar();
        Frame hit = until(1000, f -> f.powerBar() < full);
        // The first loss from full power is exactly 25.
        assertEquals(full - 25, hit.powerBar());

        assertNotNull(play(6000, f -> f.sprite(WEB)[1] == 0), "a jump on enemy 1 charges the web");
        int[] power = {frame().powerBar()};
        Frame used = until(3000, f -> {
            // While the web is charged, no hit may lower the power.
            assertTrue(f.powerBar() >= power[0], "the charged web takes the hit");
            power[0] = f.powerBar();
            return f.sprite(WEB)[1] != 0;
        });
        assertNotNull(used, "a hazard uses up the web");
        // The charge is spent in the same frame the hazard leaves.
        assertEquals(-1, used.enemy(), "when it leaves");
    }

    @Test
    void pfThrownForwardRemovesTheFlyerAndAnUnansweredFlyerHoldsTheSpider() {
        newPlay();
        assertTrue(FlyerSprite.sprite.isVisible());
        // A tap in the right column at the HALF row throws forward at the flyer.
        press(() -> tap(WIDTH - 10, HALF + 10), () -> canvas().flyerDone);
        assertNotNull(until(30, f -> !FlyerSprite.sprite.isVisible()), "the flyer is hit");
        assertEquals(50, frame().score());
        holds(() -> canvas().flyerActive, () -> FlyerSprite.sprite.isVisible());
    }

    @Test
    void pbThrownBackRemovesTheBatAndAnUnansweredBatHoldsTheSpider() {
        newPlay();
        assertTrue(BatSprite.sprite.isVisible());
        press(() -> key(Canvas.KEY_NUM8), () -> canvas().batDone);
        assertNotNull(until(30, f -> !BatSprite.sprite.isVisible()), "the bat is hit");
        assertEquals(50, frame().score());
        holds(() -> canvas().batActive, () -> BatSprite.sprite.isVisible());
    }

    /** An attacker comes back, holds the spider in frame 9 for a while, then leaves. */
    private static void holds(BooleanSupplier attacking, BooleanSupplier visible) {
        // Starts true so an attack already under way does not count; only a change from inactive
        // to active does.
        boolean[] before = {true};
        assertNotNull(dodge(1000, f -> {
            boolean starts = attacking.getAsBoolean() && !before[0];
            before[0] = attacking.getAsBoolean();
            return starts;
        }), "it comes back and attacks");
        // While held, the spider shows frame 9.
        assertEquals(9, SpiderSprite.sprite.getFrame());
        key(Canvas.KEY_NUM4);
        // One frame lets the ignored key take effect before checking that no jump started.
        frame();
        assertFalse(canvas().spiderJumping, "no action while held");
        assertNotNull(until(40, f -> !attacking.getAsBoolean()), "it lets go");
        // The flyer or bat is hidden again once it lets go.
        assertFalse(visible.getAsBoolean());
    }

    @Test
    void eachEventAddsItsOwnPoints() {
        newPlay();
        press(() -> key(Canvas.KEY_NUM2), () -> canvas().flyerDone);
        assertNotNull(until(30, f -> f.score() == 50));
        // then 10 for each rescue and 50 for each throw that hits, until a rescue
        int[] score = {50};
        assertNotNull(play(3000, f -> {
            int points = f.score() - score[0];
            score[0] = f.score();
            assertTrue(points == 0 || points == 10 || points == 50, points + " points");
            // Any other step in score fails; the loop ends at the first rescue.
            return points == 10;
        }));
    }

    @Test
    void theStartOfPlayAPauseResumingByTouchAndHidingVibrate() {
        newGame();
        vibrations.clear();
        for (int i = 0; i < 4; i++) {
            // Four taps at the centre move from the new game into play.
            tap(WIDTH / 2, HEIGHT / 2);
        }
        frame();
        assertEquals(Arrays.asList(100), vibrations, "the start of play");
        // The left soft key pauses.
        key(LEFT_SOFT);
        frame();
        // A second frame shows that the pause vibrates once, not on every paused frame.
        frame();
        assertEquals(Arrays.asList(100, 100), vibrations, "a pause, once");
        // cleared on the host's event thread just before the tap: no paused paint comes between
        access.getDisplay().callSerially(vibrations::clear);
        // A tap near the bottom-left corner resumes play.
        tap(5, HEIGHT - 5);
        settle();
        assertEquals(Arrays.asList(100), vibrations, "resuming by touch");
        // Replacing the canvas with another screen on the host's thread hides the game.
        run(() -> access.setCurrent(new Form("another screen")));
        settle();
        assertEquals(Arrays.asList(100, 100), vibrations, "hiding");
    }
}
