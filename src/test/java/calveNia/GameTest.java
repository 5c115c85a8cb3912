/*
 * Plays the real MIDlet in the headless emulator through Host and checks what it draws. The tests
 * cover the intro, ready and play screens, pause and resume, the two links, game over with the
 * saved best score, the one-time rating prompt, the close picture and a change of screen size.
 * Screens are told apart by one pixel at the centre, or 60 px above the bottom, compared with
 * Host's colour constants, and by the strings drawn. Each frame call is one tick, so the tests
 * move the game forward only by asking for frames.
 */
package calveNia;

import static calveNia.Host.*;
import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;

class GameTest {

    @Test
    void startShowsTheIntroPicturesThenReadyThenPlay() {
        newGame();
        // newGame leaves the canvas on the first intro picture. The three intro pictures and the
        // ready screen each move on with one select key or one tap.
        assertEquals(INTRO0, frame().pixel(WIDTH / 2, HEIGHT / 2));
        key(SELECT);
        assertEquals(INTRO1, frame().pixel(WIDTH / 2, HEIGHT / 2));
        tap(WIDTH / 2, HEIGHT / 2);
        assertEquals(INTRO2, frame().pixel(WIDTH / 2, HEIGHT / 2));
        key(SELECT);
        assertEquals(READY, frame().pixel(WIDTH / 2, HEIGHT / 2));
        tap(WIDTH / 2, HEIGHT / 2);
        // Two ticks in a row, so the second can show the background drawn at a different x.
        Frame play = frame(), next = frame();
        assertTrue(GameCanvas.gameRunning);
        assertEquals(BACKGROUND, play.pixel(WIDTH / 2, HEIGHT / 2));
        assertTrue(play.strings.contains("SCORE"));
        // 99 red pixels is 20 points of power at 5 pixels each, minus one pixel for the outline.
        assertEquals(99, play.powerBar());
        // Compares the x of the second whole picture drawn in each of the two ticks; it changes as
        // the background scrolls.
        assertNotEquals(play.images.get(1)[1], next.images.get(1)[1], "the background scrolls");
    }

    @Test
    void selectOnTheIntroPicturesOnlyAdvancesThem() {
        newGame();
        for (int i = 0; i < 3; i++) {
            key(SELECT);
            // For up to 20 ticks after each select, neither the running flag nor any enemy may
            // show up; until returns null when none did.
            assertNull(until(20, f -> GameCanvas.gameRunning || f.enemy() >= 0), "no play behind intro picture " + (i + 1));
        }
        key(SELECT);
        frame();
        assertTrue(GameCanvas.gameRunning);
        key(LEFT_SOFT);
        // The left soft key shows the pause screen, and select there goes back to play.
        assertEquals(PAUSE, frame().pixel(WIDTH / 2, HEIGHT / 2));
        key(SELECT);
        assertEquals(BACKGROUND, frame().pixel(WIDTH / 2, HEIGHT / 2), "select on the game's index resumes");
        assertTrue(GameCanvas.gameRunning);
    }

    @Test
    void pauseAndResumeByKeyByTapAndWhenHidden() throws Exception {
        newPlay();
        key(LEFT_SOFT);
        assertEquals(PAUSE, frame().pixel(WIDTH / 2, HEIGHT / 2));
        assertFalse(GameCanvas.gameRunning);
        key(LEFT_SOFT);
        assertEquals(BACKGROUND, frame().pixel(WIDTH / 2, HEIGHT / 2));
        // The spot at (5, 315), near the bottom left corner, is where the pause button is tapped,
        // and a second tap there resumes.
        tap(5, HEIGHT - 5);
        assertEquals(PAUSE, frame().pixel(WIDTH / 2, HEIGHT / 2));
        tap(5, HEIGHT - 5);
        assertEquals(BACKGROUND, frame().pixel(WIDTH / 2, HEIGHT / 2));
        assertTrue(GameCanvas.gameRunning);

        GameCanvas canvas = canvas();
        // Showing another screen and then calling startApp again hides the app and resumes it. The
        // same canvas must come back, and it must come back paused.
        run(() -> access.setCurrent(new Form("another screen")));
        MIDletBridge.getMIDletAccess().startApp();
        frame();
        assertSame(canvas, canvas());
        assertEquals(PAUSE, frame().pixel(WIDTH / 2, HEIGHT / 2));
        assertFalse(GameCanvas.gameRunning);
    }

    @Test
    void linksAreSelectedByKeysAndOpenedBySelectOrTap() {
        newPlay();
        key(DOWN);
        Frame bottom = frame();
        // DOWN during play selects the bottom link, which draws a yellow bar 37 px above the
        // bottom and stops play.
        assertEquals(YELLOW_BAR, bottom.pixel(WIDTH / 2, HEIGHT - 37));
        assertFalse(GameCanvas.gameRunning);
        opens(AppConfig.bottomLinkUrl, () -> key(SELECT));
        // Two UP keys move the selection from the bottom link to the top one, whose bar is drawn
        // at y 35.
        key(UP);
        key(UP);
        assertEquals(YELLOW_BAR, frame().pixel(WIDTH / 2, 35));
        opens(AppConfig.topLinkUrl, () -> key(SELECT));
        // Taps open the links without a selection: the bottom strip is tapped at y 310 and the top
        // strip at y 10.
        opens(AppConfig.bottomLinkUrl, () -> tap(WIDTH / 2, HEIGHT - 10));
        opens(AppConfig.topLinkUrl, () -> tap(WIDTH / 2, 10));
    }

    /** The host reports that the game asked it to open url, after action. */
    private static void opens(String url, Runnable action) {
        // messages is cleared first so that a report from an earlier step cannot satisfy the wait.
        // Up to 200 ticks are then played for the request to appear in the host's log.
        messages.clear();
        action.run();
        assertNotNull(until(200, f -> messages.toString().contains(url)), url + " is opened");
    }

    @Test
    void gameOverSavesTheBestScoreAndAsksForARatingOnce() {
        GameCanvas first = newPlay();
        // Both keys are deleted, so this round's game over is the first one and its score becomes
        // the first best.
        forget("RateMe", "HighScore");
        // Jumping over hazards until the score is above 0 makes sure the saved best is not zero.
        assertNotNull(dodge(3000, f -> f.score() > 0), "a dodged hazard scores");
        assertNotNull(until(3000, f -> access.getCurrent() instanceof Alert), "the first game over asks for a rating");
        opens(AppConfig.topLinkUrl, () -> command("Rate"));
        assertSame(first, canvas());
        // The last two strings drawn on the game-over screen are taken as the best score and this
        // round's score. After a first round the two are equal.
        java.util.List<String> scores = until(100, f -> f.pixel(WIDTH / 2, HEIGHT - 60) == GAME_OVER).strings;
        String best = scores.get(scores.size() - 2);
        assertEquals(best, scores.get(scores.size() - 1), "the best score is the last one");
        assertNotEquals("0.0", best);

        // The right soft key after a game over starts a new round. On that new round the same key
        // ends the MIDlet, which waitFor then sees.
        key(RIGHT_SOFT);
        settle();
        assertNotSame(first, canvas(), "a new game after the game over");
        key(RIGHT_SOFT);
        waitFor(() -> !running());

        // After the restart the saved values are read back from files, so the best score and the
        // RateMe mark have outlived the exit.
        start();
        newPlay();
        // No input is given this time, so the round ends with 0.0 while the best stays the first
        // round's, and no alert appears.
        scores = until(3000, f -> f.pixel(WIDTH / 2, HEIGHT - 60) == GAME_OVER).strings;
        assertEquals(java.util.Arrays.asList(best, "0.0"), scores.subList(scores.size() - 2, scores.size()), "best and last score");
        assertTrue(access.getCurrent() instanceof Canvas, "no second rating prompt");
    }

    @Test
    void theClosePictureRestartsAfterAGameOverAndExitsOtherwise() {
        GameCanvas first = newPlay();
        assertNotNull(until(3000, f -> f.pixel(WIDTH / 2, HEIGHT - 60) == GAME_OVER));
        // The close picture sits at the bottom right. After a game over it makes a new round on
        // the first intro picture; on that round the same tap ends the MIDlet.
        tap(WIDTH - 5, HEIGHT - 5);
        settle();
        assertNotSame(first, canvas());
        assertEquals(INTRO0, frame().pixel(WIDTH / 2, HEIGHT / 2));
        tap(WIDTH - 5, HEIGHT - 5);
        waitFor(() -> !running());
    }

    @Test
    void anotherScreenSizeShowsANoticeUntilTheStartSizeIsBack() {
        newPlay();
        J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        Rectangle start = display.getDisplayRectangle();
        // Width and height are swapped and sizeChanged tells the canvas. Play must then stop
        // behind a notice until the first size is set back.
        display.setDisplayRectangle(new Rectangle(0, 0, HEIGHT, WIDTH));
        access.sizeChanged();
        Frame notice = frame();
        assertTrue(notice.strings.contains("is not supported"));
        assertEquals(NOTICE, notice.pixel(WIDTH / 2, HEIGHT / 2));
        assertFalse(GameCanvas.gameRunning);
        display.setDisplayRectangle(start);
        access.sizeChanged();
        Frame game = frame();
        assertFalse(game.strings.contains("is not supported"));
        assertEquals(BACKGROUND, game.pixel(WIDTH / 2, HEIGHT / 2));
    }
}
