/*
 * Starts the MIDlet inside MicroEmulator's headless launcher in the test JVM and keeps its
 * DisplayAccess. Through it, tests get input (keys, taps, commands), ticks (one paint into a Frame
 * each) and waits. Every call that touches the game goes through run on the emulator's event
 * thread, so test steps and the game's own events happen one after another. A proxy around the
 * emulated Device records vibration lengths, and a log appender records host messages, among them
 * the platform requests that opens looks for. Frame records what each paint drew, so tests find
 * pictures and sprites by the colour at their centre.
 */
package calveNia;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.device.ui.CommandUI;
import org.microemu.log.Logger;

import unnamed.BatSprite;
import unnamed.FlyerSprite;
import unnamed.SpiderSprite;

/**
 * Test helper: runs CalveNia in MicroEmulator's headless host in this JVM, at the 240 x 320 of
 * the README's start command, and plays it through the host's key, pointer and paint events.
 */
final class Host {

    static final int WIDTH = 240, HEIGHT = 320;
    /**
     * Key codes as this host reports them for select, the two soft keys and the up and down
     * arrows.
     */
    static final int SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2;
    static final int INTRO0 = 0xffdcdc, INTRO1 = 0xdcffdc, INTRO2 = 0xe6dca0, READY = 0xf0f0a0;
    static final int BACKGROUND = 0xaadcfa, PAUSE = 0xc8c8ff, GAME_OVER = 0xf0f0c8;
    /**
     * ENEMIES[i] is the centre colour of enemy i's picture; Frame.enemy uses it to tell which
     * enemy is drawn.
     */
    static final int[] ENEMIES = {0x00a000, 0x00c8c8, 0xb4b400, 0x960000, 0xe67800, 0x783c00};
    static final int YELLOW_BAR = 0xf6ea2e, POWER_BAR = 0xff0000, NOTICE = 0x191919;
    /** What the host reported (platform requests among them) and each vibration's length. */
    static final List<String> messages = Collections.synchronizedList(new ArrayList<String>());
    static final List<Integer> vibrations = Collections.synchronizedList(new ArrayList<Integer>());
    static DisplayAccess access;

    /**
     * Starts the program as the README does, with saved values in files, and lets the device
     * note each vibration.
     */
    static void start() {
        // Starts the emulator with record stores kept in files, a resizable WIDTH by HEIGHT
        // display, and the system class loader for the MIDlet.
        Headless.main(new String[] {"--rms", "file", "--resizableDevice", "" + WIDTH, "" + HEIGHT,
                "--appclassloader", "system", "calveNia.CalveNia"});
        access = MIDletBridge.getMIDletAccess().getDisplayAccess();
        Device device = DeviceFactory.getDevice();
        // Every device call is passed on to the original device except init and destroy, which
        // return null. A vibrate call is also noted in vibrations before it is passed on.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(),
                new Class[] {Device.class}, (proxy, method, args) -> {
                    if (method.getName().equals("vibrate")) {
                        vibrations.add((Integer) args[0]);
                    }
                    return method.getName().matches("init|destroy") ? null : method.invoke(device, args);
                }));
        // Waits until the first GameCanvas is current, then settles so that queued screen changes
        // have run.
        waitFor(() -> access.getCurrent() instanceof GameCanvas);
        settle();
    }

    /** A new round on the intro pictures, the way a restart after a game over makes one. */
    static GameCanvas newGame() {
        if (access == null) {
            // On the first use in this JVM, the appender makes host log messages visible to the
            // tests. Every saved store is deleted before the RateMe mark is written.
            Logger.addAppender(event -> messages.add(event.getMessage()));
            start();
            forget(RecordStore.listRecordStores());
            // only the test of the rating prompt asks for it
            Storage.save("RateMe", "asked");
        } else if (!running()) {
            start();
        }
        CalveNia midlet = (CalveNia) MIDletBridge.getCurrentMIDlet();
        // Both calls run as one event, so no host event can come between dropping the old canvas
        // and showing the new one.
        run(() -> {
            midlet.stopGame();
            midlet.startGame(GameCanvas.statePlaying);
        });
        settle();
        return canvas();
    }

    /** Deletes what is saved under each key, as a new install would have nothing. */
    static void forget(String... keys) {
        run(() -> {
            // keys may be null, since listRecordStores returns null when no store exists.
            for (int i = 0; keys != null && i < keys.length; i++) {
                try {
                    RecordStore.deleteRecordStore(keys[i]);
                } catch (Exception e) {
                    // nothing was saved under it
                }
            }
        });
    }

    static boolean running() {
        return MIDletBridge.getCurrentMIDlet() instanceof CalveNia;
    }

    /** Waits at most 10 s for a state that the host reaches by itself. */
    static void waitFor(BooleanSupplier state) {
        // 1000 polls of 10 ms give the 10 s limit. The state is checked once more after the loop,
        // so a state reached during the last sleep still counts.
        for (int i = 0; i < 1000 && !state.getAsBoolean(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        if (!state.getAsBoolean()) {
            throw new IllegalStateException("the host did not get there");
        }
    }

    /** A new round, played past the intro and ready pictures. */
    static GameCanvas newPlay() {
        GameCanvas canvas = newGame();
        for (int i = 0; i < 4; i++) {
            // Four taps pass the three intro pictures and the ready screen. The frame after them
            // is the first tick of play.
            tap(WIDTH / 2, HEIGHT / 2);
        }
        frame();
        return canvas;
    }

    /** Lets the host show what is made current, then hide what was current before. */
    static void settle() {
        // Each empty run returns only after the events queued before it, so the second one also
        // waits for events that the first round queued.
        run(() -> {
        });
        run(() -> {
        });
    }

    static GameCanvas canvas() {
        // The cast throws when the current screen is not a GameCanvas, for example while the
        // rating Alert is shown.
        return (GameCanvas) access.getCurrent();
    }

    /** Runs r on the host's event thread, after the events already queued. */
    static void run(Runnable r) {
        // The latch lets the test thread wait for r. Counting down in finally releases the wait
        // even when r throws, though the exception stays on the event thread. A wait longer than
        // 10 s fails the test.
        CountDownLatch done = new CountDownLatch(1);
        access.getDisplay().callSerially(() -> {
            try {
                r.run();
            } finally {
                done.countDown();
            }
        });
        try {
            if (!done.await(10, TimeUnit.SECONDS)) {
                throw new IllegalStateException("the host's event thread did not answer");
            }
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    static void key(int keyCode) {
        // A press followed by its release, so the game sees one whole key stroke.
        access.keyPressed(keyCode);
        access.keyReleased(keyCode);
    }

    /** Chooses the current screen's command with label, as its soft button does. */
    static void command(String label) {
        for (Object ui : access.getCurrentUI().getCommandsUI()) {
            Command command = ((CommandUI) ui).getCommand();
            // Every command with a matching label is chosen. settle afterwards lets any screen
            // change it causes take place.
            if (command.getLabel().equals(label)) {
                access.commandAction(command, access.getCurrent());
            }
        }
        settle();
    }

    static void tap(int x, int y) {
        access.pointerPressed(x, y);
        access.pointerReleased(x, y);
    }

    /**
     * Repeats input until the game takes it: an action waits for an idle frame of the spider,
     * which it is not in while it acts or is held.
     */
    static void press(Runnable input, BooleanSupplier taken) {
        // Over up to 100 ticks, input is sent again on each tick until taken reports that it took
        // effect. A null from until means it never did, and the test fails.
        if (until(100, frame -> {
            if (!taken.getAsBoolean()) {
                input.run();
            }
            return taken.getAsBoolean();
        }) == null) {
            throw new IllegalStateException("the game did not take the input");
        }
    }

    /** One paint of the current screen, which is one tick of the game. */
    static Frame frame() {
        Frame frame = new Frame();
        // Painting into a Frame runs the game's paint on the event thread, which is one tick, and
        // records what was drawn.
        run(() -> access.paint(frame));
        return frame;
    }

    /** Plays at most max ticks until the test holds; the tick it held on, or null. */
    static Frame until(int max, Predicate<Frame> test) {
        for (int i = 0; i < max; i++) {
            Frame frame = frame();
            if (test.test(frame)) {
                return frame;
            }
        }
        return null;
    }

    /** Plays at most max ticks until the test holds, jumping over each hazard as it comes. */
    static Frame dodge(int max, Predicate<Frame> test) {
        // Starting from enemy 3 means only hazards 3 to 5 trigger a jump.
        return jumpAt(3, max, test);
    }

    /**
     * Plays at most max ticks until the test holds, jumping at each enemy as it comes (over a
     * hazard, onto any other) and throwing as throwAt does.
     */
    static Frame play(int max, Predicate<Frame> test) {
        return jumpAt(0, max, frame -> {
            throwAt(frame);
            return test.test(frame);
        });
    }

    /** Jumps when an enemy from firstEnemy on is one or two steps from the spider. */
    private static Frame jumpAt(int firstEnemy, int max, Predicate<Frame> test) {
        return until(max, frame -> {
            // Jumps with key 4 when the enemy's x after this tick is between 92 and 103 and the
            // spider is idle. For example, an enemy drawn at x 104 comes to 104 - 6 = 98, which
            // triggers the jump.
            if (frame.enemy() >= firstEnemy && enemyAt(frame, 92, 103) && idle()) {
                key(Canvas.KEY_NUM4);
            }
            return test.test(frame);
        });
    }

    /** Throws at the flyer or the bat unless an enemy comes near during the throw. */
    static void throwAt(Frame frame) {
        if (!enemyAt(frame, 36, 150) && idle()) {
            // Throws at the flyer with key 2 only while it is more than 36 px right of the spider.
            // Otherwise, if the bat is visible, it throws at the bat with key 8.
            if (FlyerSprite.sprite.isVisible() && FlyerSprite.sprite.getX() > SpiderSprite.sprite.getX() + 36) {
                key(Canvas.KEY_NUM2);
            } else if (BatSprite.sprite.isVisible()) {
                key(Canvas.KEY_NUM8);
            }
        }
    }

    /** Whether the spider can act. */
    static boolean idle() {
        GameCanvas canvas = canvas();
        // Frames 0 to 3 are the idle ones. flyerDone and batDone stay set until the throw pose
        // clears them.
        return SpiderSprite.sprite.getFrame() <= 3 && !canvas.spiderJumping && !canvas.flyerDone && !canvas.batDone;
    }

    /** Whether an enemy drawn in frame stands, after this tick's step, between x min and max. */
    static boolean enemyAt(Frame frame, int min, int max) {
        int i = frame.enemy();
        // The predicted step is WIDTH / 40 = 6 px to the left. When no enemy is drawn, x is -1000,
        // which no range used here contains.
        int x = i < 0 ? -1000 : frame.sprite(ENEMIES[i])[2] - WIDTH / 40;
        return x >= min && x <= max;
    }

    /** The spider's y when it stands on the ground. */
    static int groundY() {
        // The same ground as SpiderSprite's, 50 px above the bottom. For example, 320 - 50 - 40 =
        // 230 for a 40 px spider.
        return HEIGHT - 50 - SpiderSprite.sprite.getHeight();
    }

    /** A painted screen, with the strings and pictures that the paint drew. */
    static final class Frame extends J2SEDisplayGraphics {

        /**
         * The screen image that every paint goes to, read back pixel by pixel.
         */
        final BufferedImage image;
        final List<String> strings = new ArrayList<String>();
        /** x of each picture drawn whole: its colour and its x. */
        final List<int[]> images = new ArrayList<int[]>();
        /** Each sprite frame drawn: its colour, the frame's x in its sheet, and x, y. */
        final List<int[]> sprites = new ArrayList<int[]>();

        Frame() {
            this(new J2SEMutableImage(WIDTH, HEIGHT));
        }

        private Frame(J2SEMutableImage screen) {
            // The drawing context is clipped to WIDTH by HEIGHT, the size of the screen image.
            super(clipped(screen), screen);
            image = (BufferedImage) screen.getImage();
        }

        private static Graphics2D clipped(J2SEMutableImage screen) {
            Graphics2D g = (Graphics2D) screen.getImage().getGraphics();
            g.setClip(0, 0, WIDTH, HEIGHT);
            return g;
        }

        public void drawString(String s, int x, int y, int anchor) {
            strings.add(s);
            super.drawString(s, x, y, anchor);
        }

        public void drawImage(Image img, int x, int y, int anchor) {
            // Each whole picture is noted by its centre colour and its x before it is drawn.
            images.add(new int[] {colour(img), x});
            super.drawImage(img, x, y, anchor);
        }

        public void drawRegion(Image img, int srcX, int srcY, int w, int h, int transform, int x, int y, int anchor) {
            // Sprite frames reach the screen as drawRegion calls, so sprites are noted here
            // together with their x in the sheet, which tells the frame.
            sprites.add(new int[] {colour(img), srcX, x, y});
            super.drawRegion(img, srcX, srcY, w, h, transform, x, y, anchor);
        }

        int pixel(int x, int y) {
            // The alpha byte is masked off so pixels compare with the 24-bit colour constants.
            return image.getRGB(x, y) & 0xffffff;
        }

        /** The sprite drawn in colour, as {colour, frame x in its sheet, x, y}, or null. */
        int[] sprite(int colour) {
            for (int[] s : sprites) {
                if (s[0] == colour) {
                    return s;
                }
            }
            return null;
        }

        /** The score drawn under SCORE. */
        int score() {
            // The score is the string drawn right after SCORE. When SCORE was not drawn, indexOf
            // gives -1 and the first string is parsed instead.
            return Integer.parseInt(strings.get(strings.indexOf("SCORE") + 1).trim());
        }

        /** Index of the enemy drawn, or -1. */
        int enemy() {
            // Returns the lowest index drawn, so when two enemies show at once, the one listed
            // first in ENEMIES wins.
            for (int i = 0; i < ENEMIES.length; i++) {
                if (sprite(ENEMIES[i]) != null) {
                    return i;
                }
            }
            return -1;
        }

        /** Red pixels in the power bar: 5 for each point of power, less the outline's pixel. */
        int powerBar() {
            int red = 0;
            // Counts red pixels along one row, x 0 to 101, at y = HEIGHT / 24 + 2 = 15 for a 320
            // px screen.
            for (int x = 0; x <= 101; x++) {
                red += pixel(x, HEIGHT / 24 + 2) == POWER_BAR ? 1 : 0;
            }
            return red;
        }

        private static int colour(Image img) {
            int[] argb = new int[1];
            // One pixel at the picture's centre names it; for example, a 48 by 16 sheet is sampled
            // at (24, 8). For a sprite sheet this is the centre of the whole sheet, not of one
            // frame.
            img.getRGB(argb, 0, 1, img.getWidth() / 2, img.getHeight() / 2, 1, 1);
            return argb[0] & 0xffffff;
        }
    }
}
