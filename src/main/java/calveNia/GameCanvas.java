/*
 * Runs one round of a side-scrolling spider game on a full-screen MIDP canvas. A java.util.Timer
 * schedules GameTimerTask with this canvas, and paint both draws a frame and advances play:
 * scrolling, enemy spawns, flyer and bat approaches, thrown power-ups, the power bar, game over
 * and high-score saving through Storage. Key and pointer handlers mostly flip flags such as
 * gameRunning, isPaused, the intro flags, spiderJumping and flyerDone, which the next paint reads.
 * The sprites for the spider, flyer and bat sit in static fields of their helper classes and are
 * read here directly. initGame must build the helpers, load images, call their init methods and
 * run createSprites before resetGame, because resetGame positions the button sprites that
 * createSprites builds.
 */
package calveNia;

import java.io.IOException;
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import unnamed.Background;
import unnamed.BatSprite;
import unnamed.EnemySprite;
import unnamed.FlyerSprite;
import unnamed.PowerUpSprites;
import unnamed.SpiderSprite;
import unnamed.Vibrator;
import unnamed.WebSprite;

/**
 * Primary game rendering canvas that handles keyboard and touch input,
 * draws all game entities, and manages the main game loop visuals.
 */
public final class GameCanvas extends Canvas {

    /**
     * Created once in initGame; the null check there keeps a second timer from being scheduled.
     */
    private Timer gameTimer;
    /**
     * menuLast marks the "in play" menu slot; index 0 selects the top link and menuLast + 1 the
     * bottom link, as openStoreLink and drawControls read them.
     */
    private int menuLast = 1, menuIndex = 1;
    /**
     * Copied from Device when the canvas is built and used for all layout; sizeChanged compares
     * against Device, not these fields.
     */
    public int screenHeight = Device.height, screenWidth = Device.width;
    /**
     * Height of the top and bottom touch strips that open links in pointerPressed; it is static,
     * so the last canvas built sets it.
     */
    private static int touchMargin = 0;
    /**
     * Wrap bounds for the menu keys, set in initGame from linkFlags.
     */
    private int menuMin, menuMax;
    /**
     * With both flags true, menuMin is 0 and menuMax is menuLast + 1 = 2, so the menu keys cycle
     * through 0, 1 and 2.
     */
    private static boolean linkFlags[] = {true, true};
    /**
     * When false, paint shows only the orientation message and keyPressed and keyReleased ignore
     * input.
     */
    private boolean orientationOk = true;
    /**
     * Used only for the two numbers on the game-over screen.
     */
    private Font scoreFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);

    /**
     * Only statePlaying is drawn by paint; in any other state keyPressed does not use the switch
     * below.
     */
    public static int statePlaying = 1;
    private static int statePaused = 2, stateOver = 3;
    public static int currentState = statePlaying;

    private CalveNia midlet;
    private Background background;
    /**
     * One web, so the loops over webs cover only webs[0], which the hazard and shield logic also
     * reads directly.
     */
    private int webCount = 1;
    private WebSprite webs[] = new WebSprite[webCount];
    /**
     * Six enemies: checkCollisions treats indices 0 to 2 as targets that count only in a jump and
     * 3 to 5 as hazards. enemyIndex is a shared field that the loops in several methods reuse as
     * their counter.
     */
    private int enemyCount = 6, enemyIndex;
    private EnemySprite enemies[] = new EnemySprite[enemyCount];
    private SpiderSprite spider;
    private FlyerSprite flyerHelper;
    private BatSprite batHelper;
    private PowerUpSprites powerUps;
    private Vibrator vibrator;
    /**
     * Lets a pause vibrate once; paint clears it when play resumes.
     */
    private boolean pauseVibrated;
    /**
     * pauseTicks times the game-over banner and otherwise counts running frames up to 10000 before
     * wrapping to 0.
     */
    private int pauseTicks, scrollOffset;
    /**
     * Reloaded from Storage on every paint, so the stored value is what the game-over screen
     * shows.
     */
    private double highScore = 0.0;

    private Image gameOverImage;
    /**
     * Static and public; true only while play is advancing, and the gameRunning block in paint
     * runs only then.
     */
    public static boolean gameRunning;
    private boolean isPaused, showReady, isIdle;
    public boolean spiderRunning, spiderShooting, spiderJumping;
    /**
     * hazardHit marks a hazard that has touched the spider and stops collision checks until that
     * enemy leaves the screen. enemyInView keeps to one enemy on screen at a time.
     */
    private boolean hazardHit, enemyInView;
    private Image readyImage, pauseImage, pauseSheet;
    private Sprite pauseButton, jumpButton, catchButton, frontFireButton, backFireButton;
    private double score;
    /**
     * enemySpawnTimer counts running frames and spawns when it is a multiple of 50;
     * enemyTargetIndex is the enemy now on screen.
     */
    private int rescueCount, enemySpawnTimer, enemyTargetIndex;

    //instructions variables
    private Image gameOverScreen, jumpImage, catchImage;
    private boolean showGameOver, showIntro0, showIntro1, showIntro2;
    private Image intro1Image;
    private static Image intro0Image;
    private Image intro2Image;

    /**
     * Moves the power bar left; on a 240 by 320 screen the shift is 320/48 = 6, so the bar starts
     * at x = 240/32 - 6 = 1.
     */
    private int powerBarShift = screenHeight / 48;
    /**
     * Power gained per running frame and lost per unshielded hazard hit; resetGame sets them to 1
     * and 5.
     */
    private int powerGain, powerDrain;
    /**
     * Makes a hazard hit drain power once, not on every frame the sprites overlap.
     */
    private boolean drainPending;
    /**
     * Frame counters for flyer and bat spawns; resetGame does not reset them, so their phase
     * carries over between rounds.
     */
    private int flyerTimer, batTimer;
    /**
     * flyerDone and batDone allow one throw each; within this class only resetGame clears them,
     * and they are public.
     */
    public boolean flyerDone, batDone, flyerActive, batActive, gameOverPending;
    private boolean flyerHit, batHit;
    public static Image helpImage;
    private Image frontFireImage, backFireImage;

    /**
     * Constructor for GameCanvas. Initializes the canvas in full-screen mode,
     * sets up the touch margin based on screen size, and triggers game initialization.
     *
     * @param midlet reference to the main MIDlet for platform interactions
     */
    GameCanvas(CalveNia midlet) {
        setFullScreenMode(true);
        this.midlet = midlet;

        // Screens up to 320 high get 35-pixel link strips, taller ones 40.
        if (screenHeight <= 320) {
            touchMargin = 35;
        } else {
            touchMargin = 40;
        }

        // Loads and positions everything, then starts the frame timer.
        initGame();
    }

    /**
     * Initializes all game components, sprites, and input flags.
     * Loads images from resources and scales them according to screen size.
     * Starts the game loop timer if not already running.
     */
    private void initGame() {
        // Every helper gets this canvas, and their init calls wait until the images below are
        // loaded.
        this.background = new Background(this);

        enemyIndex = 0;

        while (enemyIndex < enemyCount) {
            this.enemies[enemyIndex] = new EnemySprite(this);
            ++enemyIndex;
        }

        this.spider = new SpiderSprite(this);
        {
            for (int i = 0; i < webCount; i++) {
                this.webs[i] = new WebSprite(this);
            }
        }
        this.flyerHelper = new FlyerSprite(this);
        this.batHelper = new BatSprite(this);
        this.powerUps = new PowerUpSprites(this);
        this.vibrator = new Vibrator();

        // linkFlags[0] lets the menu reach index 0, the top link; without it the lowest index is
        // menuLast.
        if (linkFlags[0]) {
            this.menuMin = 0;
        } else {
            this.menuMin = this.menuLast;
        }

        // linkFlags[1] lets the menu reach menuLast + 1, the bottom link.
        if (linkFlags[1]) {
            this.menuMax = this.menuLast + 1;
        } else {
            this.menuMax = this.menuLast;
        }

        // All images load in one try, so an IOException skips every image after the one that
        // failed and leaves those fields null.
        try {
            // the scaled result is not kept here
            ImageUtil.scale(Image.createImage("/res/add.png"), (int) (this.screenWidth * 0.75), (int) (this.screenHeight * 0.16666666666666663));

            // The game-over and pause banners share one size: on 240 by 320 that is 141 by 78
            // pixels, drawn centred.
            this.gameOverImage = ImageUtil.scale(Image.createImage("/res/items/score/gameover.png"), (int) (0.5875 * this.screenWidth), (int) (0.24375 * this.screenHeight));
            this.pauseImage = ImageUtil.scale(Image.createImage("/res/items/score/pause.png"), (int) (0.5875 * this.screenWidth), (int) (0.24375 * this.screenHeight));


            // The three instruction screens and the help and ready images are scaled to the full
            // screen; intro0Image and helpImage are static.
            intro0Image = ImageUtil.scale(Image.createImage("/res/items/inst/instruction0.png"), this.screenWidth, this.screenHeight);
            intro1Image = ImageUtil.scale(Image.createImage("/res/items/inst/instruction1.png"), this.screenWidth, this.screenHeight);
            intro2Image = ImageUtil.scale(Image.createImage("/res/items/inst/instruction2.png"), this.screenWidth, this.screenHeight);

            helpImage = ImageUtil.scale(Image.createImage("/res/items/inst/help.png"), this.screenWidth, this.screenHeight);

            readyImage = ImageUtil.scale(Image.createImage("/res/items/score/ready.png"), this.screenWidth, this.screenHeight);
            int frameWidth, sheetWidth;
            frameWidth = 3 * this.screenWidth / 32;
            // The pause sheet is two frames laid side by side. On a 240-wide screen frameWidth is
            // 720/32 = 22, so the sheet is scaled to 44 wide. Each frame is then 22 wide and
            // screenHeight/8 tall.
            sheetWidth = frameWidth << 1;
            this.pauseSheet = ImageUtil.scale(Image.createImage("/res/pause.png"), sheetWidth, (int) (0.125 * this.screenHeight));

            gameOverScreen = ImageUtil.scale(Image.createImage("/res/item/decorator/gameover.png"), this.screenWidth, this.screenHeight);
            // The touch button images are used at their own size, unscaled.
            this.jumpImage = Image.createImage("/res/item/decorator/jump.png");
            this.catchImage = Image.createImage("/res/item/decorator/catch.png");
            this.frontFireImage = Image.createImage("/res/item/decorator/frontFire.png");
            this.backFireImage = Image.createImage("/res/item/decorator/backFire.png");
        } catch (IOException e) {
            System.out.println("Exception loadImage--MyGameCanvas " + e);
        }

        this.background.init();

        // Each enemy gets its index, the same index that checkCollisions uses to tell targets from
        // hazards.
        enemyIndex = 0;
        while (enemyIndex < this.enemyCount) {
            this.enemies[enemyIndex].init(enemyIndex);
            ++enemyIndex;
        }

        this.spider.init();
        this.powerUps.init();
        {
            for (int i = 0; i < webCount; i++) {
                this.webs[i].init();
            }
        }
        this.flyerHelper.init();
        this.batHelper.init();
        this.background.init();

        // createSprites must run after the helper init calls, and resetGame needs the button
        // sprites it makes.
        this.createSprites();
        this.resetGame();

        // The task first runs after 100 ms, then every 50 ms, about twenty times a second.
        if (this.gameTimer == null) {
            (this.gameTimer = new Timer()).schedule(new GameTimerTask(this), 100L, 50L);
        }
    }

    /**
     * Resets the game state, repositioning sprites and clearing previous game data.
     * Called at game start for a fresh round.
     */
    public final void resetGame() {
        // Each round opens on the first instruction screen; four select presses or taps lead
        // through intro 1, intro 2 and the ready picture, then set gameRunning.
        showIntro0 = true;
        // Also clears the static gameRunning, so play stays stopped until the intro sequence ends.
        flyerActive = flyerHit = batHit = showIntro1 = showReady = isPaused = gameOverPending = isIdle = spiderShooting = spiderJumping = gameRunning = flyerDone = batDone = enemyInView = hazardHit = drainPending = spiderRunning = showGameOver = false;

        this.background.reset();
        this.spider.reset();
        this.spider.stand();

        enemyIndex = 0;

        while (enemyIndex < this.enemyCount) {
            // Hidden enemies never collide, because MIDP collidesWith returns false when either
            // sprite is invisible, so only the spawned enemy counts.
            this.enemies[enemyIndex].getSprite().setVisible(false);
            ++enemyIndex;
        }


        {
            for (int i = 0; i < webCount; i++) {
                // Webs line up from the top-right corner leftward: x = screenWidth - (i + 1) * web
                // width.
                this.webs[i].sprite.setPosition(screenWidth - (i + 1) * webs[i].sprite.getWidth(), 0);
                // Frame 1 lets a hazard drain power. Frame 0, set by jumping on enemy 1, shields
                // one hazard pass and is turned back to 1 when that hazard leaves the screen.
                this.webs[i].sprite.setFrame(1);
            }
        }

        // Pause button at bottom-left; frame 1 is the pause icon shown during play, frame 0 the
        // play icon shown while paused.
        this.pauseButton.setPosition(0, this.screenHeight - this.pauseButton.getHeight());
        this.pauseButton.setFrame(1);
        // On a 320-high screen the upper pair sits at y = 106 + 16 = 122, and the lower pair below
        // at y = 160 + 16 = 176.
        this.catchButton.setPosition(0, (this.screenHeight / 3 + this.screenHeight / 20));
        this.jumpButton.setPosition(this.screenWidth - this.jumpButton.getWidth(), (this.screenHeight / 3 + this.screenHeight / 20));
        this.backFireButton.setPosition(0, (this.screenHeight / 2 + this.screenHeight / 20));
        this.frontFireButton.setPosition(this.screenWidth - this.frontFireButton.getWidth(), (this.screenHeight / 2 + this.screenHeight / 20));
        this.flyerHelper.reset();
        FlyerSprite.sprite.setVisible(false);
        this.batHelper.reset();
        BatSprite.sprite.setVisible(false);
        // Home positions of the thrown power-ups: pb starts at the spider's left edge and pf 20
        // pixels right of its centre, both near its lower quarter. Paint puts them back here after
        // each hit or exit.
        this.powerUps.pb.setPosition(SpiderSprite.sprite.getX(), SpiderSprite.sprite.getY() + 3 * SpiderSprite.sprite.getHeight() / 4 - 15);
        this.powerUps.pf.setPosition(SpiderSprite.sprite.getX() + SpiderSprite.sprite.getWidth() / 2 + 20, SpiderSprite.sprite.getY() + 3 * SpiderSprite.sprite.getHeight() / 4 - 10);
        this.powerUps.pb.setVisible(false);
        this.powerUps.pf.setVisible(false);
        this.menuIndex = this.menuLast;
        this.scrollOffset = 0;
        this.pauseTicks = 0;
        this.rescueCount = 0;
        this.score = 0.0;
        // Starting at 50 means the first running frame already passes the spawn test, since 50 %
        // 50 == 0.
        this.enemySpawnTimer = 50;
        this.powerGain = 1;
        this.powerDrain = 5;
        // Full power is 20; the bar draws 5 pixels per point, so full power fills the 100-pixel
        // outline.
        this.power = 20;
    }

    //resize handle
    /**
     * Handles screen resize events.
     * Adjusts orientationOk flag if screen dimensions differ from expected values.
     *
     * @param w new screen width
     * @param h new screen height
     */
    protected final void sizeChanged(int w, int h) {
        // Any size other than the startup size blocks play; going back to exactly that size sets
        // the flag again.
        if (w != Device.width || h != Device.height) {
            orientationOk = false;
        } else {
            orientationOk = true;
        }
    }

    /**
     * Ranges up to 20; a drain can take it below zero, and paint ends the round once it is 0 or
     * less.
     */
    private int power;

    /**
     * @param g the Graphics context to draw on
     */
    protected final void paint(Graphics g) {
        // Also stops play, so after the orientation is restored the game stays stopped until the
        // player resumes it.
        if (!orientationOk) {
            gameRunning = false;
            int width = getWidth();
            int height = getHeight();
            g.setColor(25, 25, 25);
            g.fillRect(0, 0, width, height);
            g.setColor(255, 255, 255);
            g.drawString("screen orientation change", width / 2, 55, Graphics.HCENTER | Graphics.TOP);
            g.drawString("is not supported", width / 2, 75, Graphics.HCENTER | Graphics.TOP);
            g.drawString("Please switch back to", width / 2, 95, Graphics.HCENTER | Graphics.TOP);
            g.drawString("previous screen orientation", width / 2, 115, Graphics.HCENTER | Graphics.TOP);
            return;
        }

        g.setColor(25, 25, 25);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(255, 255, 255);
        // Nothing more is drawn or advanced in any other state.
        if (currentState == statePlaying) {

            background.draw(g);

            // Spider power bar
            g.setColor(255, 0, 0); // red fill
            // Width is power * 5: 20 gives 100 and 7 gives 35; a negative power gives a negative
            // width, which MIDP fillRect does not draw.
            g.fillRect(this.screenWidth / 32 - powerBarShift, this.screenHeight / 24, this.power * 5, 5); // Power bar height 5px
            // Outline
            g.setColor(0, 0, 0);
            g.drawRect(this.screenWidth / 32 - powerBarShift, this.screenHeight / 24, 100, 5);

            // Drawn in order webs, enemies, spider, flyer, bat, power-ups and buttons, so later
            // ones appear on top.
            for (int i = 0; i < webCount; i++) {
                this.webs[i].sprite.paint(g);
            }

            this.enemyIndex = 0;

            while (this.enemyIndex < this.enemyCount) {
                this.enemies[this.enemyIndex].draw(g);
                ++this.enemyIndex;
            }

            SpiderSprite.sprite.paint(g);
            FlyerSprite.sprite.paint(g);
            BatSprite.sprite.paint(g);
            this.powerUps.pb.paint(g);
            this.powerUps.pf.paint(g);
            // Power-ups animate on every paint, visible or not.
            this.powerUps.pb.nextFrame();
            this.powerUps.pf.nextFrame();
            this.pauseButton.paint(g);

            // The touch buttons are hidden on the game-over screen.
            if (Device.touchControls && !this.showGameOver) {
                this.catchButton.paint(g);
                this.jumpButton.paint(g);
                this.backFireButton.paint(g);
                this.frontFireButton.paint(g);
            }

            // Red color for the word "SCORE"
            g.setColor(255, 0, 0);
            g.drawString("SCORE",
                    this.screenWidth / 2,  // horizontal center
                    0,  // just above the score number
                    Graphics.HCENTER | Graphics.TOP);

            // Red color for the score number
            g.setColor(255, 0, 0);
            g.drawString(
                    ((int) this.score) + " ",
                    this.screenWidth / 2,    // horizontal center
                    20,       // vertical position
                    Graphics.HCENTER | Graphics.TOP);

            // A pause vibrates once, on its first paint.
            if (this.isPaused) {
                pauseButton.setFrame(0);  // Frame "Play"
                if (!pauseVibrated) {
                    vibrator.vibrate(1);
                    pauseVibrated = true;
                }
                g.drawImage(pauseImage,
                        screenWidth / 2 - pauseImage.getWidth() / 2,
                        screenHeight / 2 - pauseImage.getHeight() / 2,
                        0); // 0 = top-left alignment
            } else {
                pauseButton.setFrame(1);  // Frame "Pause"
                // Clearing the flag lets the next pause vibrate again.
                pauseVibrated = false;
            }

            // Input advances showIntro0, then showIntro1, then showIntro2, then showReady, so the
            // images appear in order 0, 1, 2.
            if (this.showIntro0) {
                g.drawImage(intro0Image, 0, 0, Graphics.TOP | Graphics.LEFT);
            } else if (this.showIntro1) {
                g.drawImage(this.intro1Image, 0, 0, Graphics.TOP | Graphics.LEFT);
            } else if (this.showIntro2) {
                g.drawImage(this.intro2Image, 0, 0, Graphics.TOP | Graphics.LEFT);
            } else if (this.showReady) {
                g.drawImage(this.readyImage, this.screenWidth / 2, this.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);

            }
            // The background scrolls only in active play, not under the pause, ready or game-over
            // banner.
            if (gameRunning && (!this.gameOverPending) && (!this.isPaused) && (!this.showReady)) {
                this.background.scroll();
            }

            // The banner shows until pauseTicks reaches a multiple of 40. If play ended at
            // pauseTicks 123, it shows for 37 frames until 160, then pauseTicks resets and the
            // full game-over screen takes over.
            if (this.gameOverPending) {
                if (this.pauseTicks % 40 == 0) {
                    this.pauseTicks = 0;
                    this.gameOverPending = false;
                    this.showGameOver = true;
                } else {
                    if (this.gameOverPending) {
                        g.drawImage(this.gameOverImage, this.getWidth() / 2 - this.gameOverImage.getWidth() / 2, this.getHeight() / 2 - this.gameOverImage.getHeight() / 2, 0);
                    }
                    ++this.pauseTicks;
                }
            }

            // Both numbers print as doubles, such as "130.0". On a 240 by 320 screen the high
            // score goes at (160, 106) and the score at (160, 180).
            if (this.showGameOver) {
                g.drawImage(this.gameOverScreen, 0, 0, 0);

                g.setFont(this.scoreFont);
                g.setColor(0, 0, 0);

                // Display message based on conditions
                if (screenHeight == 320) {
                    g.drawString("" + highScore,
                            2 * screenWidth / 3,
                            screenHeight / 3,
                            Graphics.HCENTER | Graphics.TOP);

                    g.drawString("" + score,
                            2 * screenWidth / 3,
                            screenHeight / 2 + screenHeight / 16,
                            Graphics.HCENTER | Graphics.TOP);

                } else if (screenHeight == 400) {
                    g.drawString("" + highScore,
                            2 * screenWidth / 3,
                            screenHeight / 3 + screenHeight / 64,
                            Graphics.HCENTER | Graphics.TOP);

                    g.drawString("" + score,
                            2 * screenWidth / 3,
                            screenHeight / 2 + screenHeight / 16,
                            Graphics.HCENTER | Graphics.TOP);

                } else if (screenHeight > 400) {
                    g.drawString("" + highScore,
                            2 * screenWidth / 3,
                            screenHeight / 3 + screenHeight / 32 + 5,
                            Graphics.HCENTER | Graphics.TOP);

                    g.drawString("" + score,
                            2 * screenWidth / 3,
                            screenHeight / 2 + screenHeight / 16 - 5,
                            Graphics.HCENTER | Graphics.TOP);

                } else if (screenHeight < 320) {
                    g.drawString("" + highScore,
                            2 * screenWidth / 3,
                            screenHeight / 3 - 10,
                            Graphics.HCENTER | Graphics.TOP);

                    g.drawString("" + score,
                            2 * screenWidth / 3,
                            screenHeight / 2 + screenHeight / 32 + 7,
                            Graphics.HCENTER | Graphics.TOP);
                }
            }

            // The link highlights and close button are drawn last so they stay above banners and
            // overlays; pointerPressed uses the close image's size as its hit area.
            drawControls(g);
            g.drawImage(ImageUtil.closeImage,
                    this.screenWidth - ImageUtil.closeImage.getWidth(),
                    this.screenHeight - ImageUtil.closeImage.getHeight(),
                    Graphics.TOP | Graphics.LEFT);

            if (gameRunning) {

                // Collisions are tested before this frame's movement, so they use the positions
                // left by the previous paint.
                checkCollisions();

                // Spider Idle animation
                if (SpiderSprite.sprite.getFrame() >= 4) {
                    SpiderSprite.sprite.setFrame(this.spider.idleFrame);
                } else {
                    if (this.spider.animTimer % 3 == 0) {
                        SpiderSprite.sprite.nextFrame();
                    }
                    this.spider.animTimer++;
                }

                // Enemy logic
                if (!this.enemyInView && this.enemySpawnTimer % 50 == 0) {
                    this.enemyTargetIndex = new Random().nextInt(this.enemyCount);

                    this.enemyInView = true;
                    this.enemies[enemyTargetIndex].spawn(enemyTargetIndex);
                }

                if (this.enemyInView) {
                    this.enemies[enemyTargetIndex].getSprite().setVisible(true);
                    // Moves left screenWidth/40 per frame, 6 pixels on a 240-wide screen.
                    this.enemies[enemyTargetIndex].move(-screenWidth / 40, 0); // Move to left

                    // An enemy leaves once its right edge passes x = 0.
                    if (this.enemies[enemyTargetIndex].getSprite().getX() + this.enemies[enemyTargetIndex].getSprite().getWidth() < 0) {
                        this.enemyInView = false;
                        this.enemies[enemyTargetIndex].getSprite().setVisible(false);

                        // A hazard that hit while the web shield was up uses the shield: the web
                        // goes back to frame 1.
                        if (this.hazardHit && (enemyTargetIndex == 3 || enemyTargetIndex == 4 || enemyTargetIndex == 5)
                                && this.webs[0].sprite.getFrame() == 0) {
                            this.webs[0].sprite.setFrame(1);
                        }

                        // A hazard that passed without touching the spider counts as dodged.
                        if (!this.hazardHit && (enemyTargetIndex == 3 || enemyTargetIndex == 4 || enemyTargetIndex == 5)) {
                            this.rescueCount++;
                            // Each event adds its own points to the score: 10 for an enemy, 50
                            // for a bat or flyer catch.
                            this.score += 10;
                        }
                        // Clearing this lets checkCollisions run again for the next enemy.
                        this.hazardHit = false;
                    }
                }
                this.enemySpawnTimer += 1;

                // pauseTicks logic

                if (this.pauseTicks > 10000) {
                    this.pauseTicks = 0;
                } else {
                    this.pauseTicks++;
                }


                // The flyer spawns every 100 running frames, about 5 seconds; the counter starts
                // at 0, so the first running frame spawns it.
                if (flyerTimer % 100 == 0) {
                    FlyerSprite.sprite.setVisible(true);
                    flyerHelper.spawn();
                }
                flyerTimer++;

                // While the flyer is right of the spider's right edge less 40, it drifts left 1
                // pixel a frame and animates every third paint, calling spawn again once its frame
                // reaches 3.
                if (FlyerSprite.sprite.getX() > SpiderSprite.getSprite().getX() + SpiderSprite.getSprite().getWidth() - 40) {
                    if (FlyerSprite.sprite.getFrame() >= 3) {
                        flyerHelper.spawn();
                    } else {
                        if (flyerHelper.animTimer % 3 == 0) {
                            FlyerSprite.sprite.nextFrame();
                        }
                        flyerHelper.animTimer++;
                    }
                    FlyerSprite.sprite.move(-1, 0);
                } else if (FlyerSprite.sprite.isVisible() && !flyerDone && FlyerSprite.sprite.getX() <= SpiderSprite.getSprite().getX() + SpiderSprite.getSprite().getWidth() - 40) {
                    flyerHelper.attack();
                    spider.stopAtSpider();
                    flyerActive = true;
                }


                // The bat spawns every 350 running frames, about 17.5 seconds.
                if (batTimer % 350 == 0) {
                    BatSprite.sprite.setVisible(true);
                    batHelper.spawn();
                }
                batTimer++;


                // The bat comes from the left, moving right 1 pixel a frame and animating backward
                // with prevFrame; a frame of 2 or less calls spawn again.
                if (BatSprite.sprite.isVisible() && BatSprite.sprite.getX() + BatSprite.sprite.getWidth() < SpiderSprite.getSprite().getX() + 20) {
                    // flying toward spider
                    if (BatSprite.sprite.getFrame() <= 2) {
                        batHelper.spawn();
                    } else {
                        if (batHelper.animTimer % 3 == 0) {
                            BatSprite.sprite.prevFrame();
                        }
                        batHelper.animTimer++;
                    }
                    BatSprite.sprite.move(1, 0);

                } else if (BatSprite.sprite.isVisible() && !batDone && BatSprite.sprite.getX() + BatSprite.sprite.getWidth() >= SpiderSprite.getSprite().getX() + 20) {
                    // reached spider
                    batHelper.attack();
                    spider.stopAtSpider();
                    batActive = true;
                }

            }

            // Collision needs both sprites visible, so this can only match after a bat throw has
            // made pb visible. A hit removes the bat and scores 50. Collisions test the
            // sprites' boxes: MicroEmulator's pixel-level test looks for every frame but the first
            // of a sheet laid out in a row outside the image, and throws.
            if (BatSprite.sprite.collidesWith(powerUps.pb, false)) {
                powerUps.pb.setVisible(false);
                powerUps.pb.setPosition(SpiderSprite.sprite.getX(),
                        SpiderSprite.sprite.getY() + 3 * SpiderSprite.sprite.getHeight() / 4 - 15);

                BatSprite.sprite.setVisible(false);
                batHelper.reset();
                rescueCount++;
                // A caught bat scores 50, and both hit flags are cleared.
                score += 50;
                batHit = flyerHit = false;
            }

            // Same as the bat hit above, with the front power-up pf and the flyer.
            if (FlyerSprite.sprite.collidesWith(powerUps.pf, false)) {
                powerUps.pf.setVisible(false);
                powerUps.pf.setPosition(SpiderSprite.sprite.getX() + SpiderSprite.sprite.getWidth() / 2 + 20,
                        SpiderSprite.sprite.getY() + 3 * SpiderSprite.sprite.getHeight() / 4 - 10);

                FlyerSprite.sprite.setVisible(false);
                flyerHelper.reset();
                rescueCount++;
                score += 50;
                batHit = flyerHit = false;
            }


            // From the collision tests onward, steps run on every paint in the playing state,
            // including paused, intro and game-over frames, because they are outside the
            // gameRunning block. A thrown power-up keeps flying while paused.
            if (this.powerUps.pb.isVisible()) {
                // pb travels left 12 pixels a frame and pf right 15; each goes back to its home
                // position once fully off screen.
                this.powerUps.pb.move(-12, 0);
            }

            if (this.powerUps.pb.getX() + this.powerUps.pb.getWidth() < 0) {
                this.powerUps.pb.setVisible(false);
                this.powerUps.pb.setPosition(SpiderSprite.sprite.getX(), SpiderSprite.sprite.getY() + 3 * SpiderSprite.sprite.getHeight() / 4 - 15);
            }

            if (this.powerUps.pf.isVisible()) {
                this.powerUps.pf.move(15, 0);
            }

            if (this.powerUps.pf.getX() > this.screenWidth) {
                this.powerUps.pf.setVisible(false);
                this.powerUps.pf.setPosition(SpiderSprite.sprite.getX() + SpiderSprite.sprite.getWidth() / 2 + 20, SpiderSprite.sprite.getY() + 3 * SpiderSprite.sprite.getHeight() / 4 - 10);
            }

            if (flyerActive) {
                flyerHelper.flyTick();
            }

            if (this.batActive) {
                batHelper.flyTick();
            }

            // Running is set by jumping on enemy 0. It skips collision checks and refills power by
            // powerGain each frame, so power goes from 10 back to 20 in 10 frames.
            if (spiderRunning) {
                this.spider.runTick();
                if (this.power < 20) {
                    this.power += this.powerGain;
                }
            }

            // One drain per hit: from 20, four unshielded hits reach 0 and end the round.
            if (this.hazardHit && this.drainPending && this.power > 0) {
                this.power -= this.powerDrain;
                this.drainPending = false;
            }

            // A jump takes priority over a shot in the same frame.
            if (spiderJumping) {
                this.spider.jumpTick();
            } else if (spiderShooting) {
                this.spider.shootTick();
            }

            // A flyer catch takes priority over a bat catch.
            if (flyerDone) {
                this.spider.catchFlyer();
            } else if (batDone) {
                this.spider.catchBat();
            }

            // Ends the round, shows the banner, asks the MIDlet for its rating prompt and
            // vibrates. Setting power to 1 stops this block from firing again, since it runs on
            // every paint.
            if (this.power <= 0) {
                gameRunning = false;
                this.gameOverPending = true;
                this.midlet.checkRateMe();
                vibrator.vibrate(1);
                this.power = 1;
            }

            // Read on every paint; an empty value means no high score yet, and an unparsable value
            // leaves highScore as it was.
            String currentScore = Storage.load("HighScore");

            if (currentScore.length() == 0) {
                highScore = 0.0;

            } else {
                try {
                    highScore = Double.parseDouble(currentScore);
                } catch (NumberFormatException e) {
                    System.out.println("Exception in set score" + e);
                }
            }
            // An equal or higher score is saved at once, so a stored "120.0" with a score of 130
            // becomes "130.0". While the score stays equal it is written on every paint.
            if (highScore <= score || highScore == 0.0) {
                highScore = score;
                Storage.save("HighScore", highScore + "");
            }

        }

    }

    /**
     * Checks for collisions between the spider and various game entities.
     * Handles hit detection with hazards and enemies.
     */
    private void checkCollisions() {
        // If a hazard was hit or the spider is running, skip all checks.
        if (this.hazardHit || this.spiderRunning) {
            // Running makes the spider immune, and a hazard that has already hit is not counted
            // twice.
            return;
        }

        // Loop through all enemies.
        enemyIndex = 0;
        // Every enemy is tested, but hidden ones never collide, so in practice only the one in
        // view can match.
        while (enemyIndex < this.enemyCount) {
            // Check if this enemy's box collides with the spider's (see the bat collision in paint).
            if (this.enemies[enemyIndex].getSprite().collidesWith(SpiderSprite.getSprite(), false)) {

                // The spider collides with enemy 3, 4 or 5, a hazard.
                if (enemyIndex == 3 || enemyIndex == 4 || enemyIndex == 5) {
                    // Spider frames 4 to 8 avoid a hazard; any other frame counts as a hit.
                    if (SpiderSprite.getSprite().getFrame() < 4 || SpiderSprite.getSprite().getFrame() > 8) {
                        this.hazardHit = true;
                        // With the web on frame 0 the hit drains nothing; the shield is used up
                        // when the hazard leaves the screen.
                        if (this.webs[0].sprite.getFrame() != 0) {
                            this.drainPending = true;
                        }
                    }

                // The spider collides with enemy 0, 1 or 2, which counts only in a jump.
                } else {
                    // The target hidden is enemyTargetIndex, the one in view, which is the only
                    // visible enemy that can be colliding.
                    if (spiderJumping) {
                        if (enemyIndex == 0) {
                            // First enemy: hide it and start the spider running
                            this.enemyInView = false;
                            this.enemies[enemyTargetIndex].getSprite().setVisible(false);
                            // Starts the running state, which gives immunity and refills power in
                            // paint.
                            this.spiderRunning = true;
                        } else if (enemyIndex == 1) {
                            // Second enemy: hide it, reset all webs’ frames to 0
                            this.enemyInView = false;
                            this.enemies[enemyTargetIndex].getSprite().setVisible(false);
                            for (int w = 0; w < webCount; w++) {
                                // Frame 0 raises the web shield against the next hazard.
                                this.webs[w].sprite.setFrame(0);
                            }
                        } else if (enemyIndex == 2) {
                            // Third enemy: hide it, increment score
                            this.enemyInView = false;
                            this.enemies[enemyTargetIndex].getSprite().setVisible(false);
                            rescueCount++;
                            this.score += 10;
                        }
                    }
                    // else: ignore collisions with enemy 0–2 when spiderJumping is false
                }
            }
            enemyIndex++;
        }
    }


    /**
     * Creates and initializes all game sprites with their respective images.
     * Sets up the bat, flyer, enemies, webs, and all interactive controls.
     */
    private void createSprites() {
        //power ups
        this.powerUps.createSprites();

        //flyer and bat
        FlyerSprite.sprite = new Sprite(this.flyerHelper.image, this.flyerHelper.image.getWidth() / 6, this.flyerHelper.image.getHeight());
        // Flyer and bat sheets each hold six equal frames in a row, so a 360-wide sheet gives
        // 60-pixel frames; the sprites go into static fields that paint and the helpers read.
        BatSprite.sprite = new Sprite(this.batHelper.image, this.batHelper.image.getWidth() / 6, this.batHelper.image.getHeight());

        //web and enemies and mainbutton sheet
        {
            for (int i = 0; i < webCount; i++) {
                this.webs[i].reset();
            }
        }
        enemyIndex = 0;
        while (enemyIndex < this.enemyCount) {
            this.enemies[enemyIndex].reset();
            ++enemyIndex;
        }

        // Two frames, so nextFrame switches the pause button between 0 (paused, play icon) and 1
        // (playing, pause icon).
        this.pauseButton = new Sprite(this.pauseSheet, this.pauseSheet.getWidth() / 2, this.pauseSheet.getHeight());
        this.jumpButton = new Sprite(this.jumpImage);
        this.catchButton = new Sprite(this.catchImage);
        this.frontFireButton = new Sprite(this.frontFireImage);
        this.backFireButton = new Sprite(this.backFireImage);
    }

    /**
     * Called when the canvas is hidden.
     * Pauses the game and vibrates the device.
     */
    protected final void hideNotify() {
        // Hiding the canvas pauses play; the next paint shows the play icon because isPaused is
        // set, and a pause toggle resumes.
        vibrator.vibrate(1);
        isPaused = true;
        gameRunning = false;
    }

    protected final void keyPressed(int keyCode) {
        if (!orientationOk)
            return;

        // Actions need the idle frames 0 to 3 and no pause, banner or ready screen, so input
        // during a jump or shot is dropped.
        if (currentState == statePlaying) {
            switch (keyCode) {
                case Canvas.KEY_NUM2: { // flyer throw
                    if (!flyerDone && !gameOverPending && !isPaused && !showReady) {
                        if (SpiderSprite.getSprite().getFrame() <= 3) {
                            flyerDone = true;
                            powerUps.pf.setVisible(true);
                        }
                    }
                    break;
                }
                case Canvas.KEY_NUM6: { // web shoot
                    if (!spiderShooting && !gameOverPending && !isPaused && !showReady) {
                        if (SpiderSprite.getSprite().getFrame() <= 3) {
                            spider.shoot();
                            spiderShooting = true;
                        }
                    }
                    break;
                }
                case Canvas.KEY_NUM4: { // jump
                    if (!spiderJumping && !gameOverPending && !isPaused && !showReady) {
                        if (SpiderSprite.getSprite().getFrame() <= 3) {
                            spiderJumping = true;
                        }
                    }
                    break;
                }
                case Canvas.KEY_NUM8: { // bat throw
                    if (!batDone && !gameOverPending && !isPaused && !showReady) {
                        if (SpiderSprite.getSprite().getFrame() <= 3) {
                            batDone = true;
                            powerUps.pb.setVisible(true);
                        }
                    }
                    break;
                }
                case -5: { // select key: advance the intro screens
                    if (showIntro0) {
                        showIntro0 = false;
                        showIntro1 = true;
                    } else if (showIntro1) {
                        showIntro1 = false;
                        showIntro2 = true;
                    } else if (showIntro2) {
                        showIntro2 = false;
                        showReady = true;
                    } else if (showReady) {
                        showReady = false;
                        gameRunning = true;
                        // Play starts here, with vibration only if the app setting allows it.
                        if (AppConfig.isVibrationOn()) {
                            vibrator.start(1);
                        }
                    } else if (!gameRunning) {
                        // Select opens a link only when it advanced no intro or ready picture. On
                        // menuLast, openStoreLink resumes play instead.
                        openStoreLink();
                    }
                    break;
                }
                case -7: { // right soft key: restart after game over or exit
                    vibrator.vibrate(1);
                    // On the game-over screen the MIDlet restarts the game; otherwise it exits.
                    if (showGameOver) {
                        midlet.stopGame();
                        midlet.startGame(statePlaying);
                    } else {
                        midlet.exitGame();
                    }
                    break;
                }
                case -6: { // left soft key: pause toggle
                    // The button frame is the pause state: frame 0 pauses, frame 1 resumes and
                    // puts the menu selection back on menuLast.
                    pauseButton.nextFrame();
                    if (pauseButton.getFrame() == 0) {
                        isPaused = true;
                        gameRunning = false;
                    } else {
                        isPaused = false;
                        gameRunning = true;
                        menuIndex = menuLast;
                    }
                    break;
                }
                case -2: { // move the menu selection forward
                    if (!isPaused)
                        isPaused = true;

                    // From 1, presses give 2, then 3, which wraps to menuMin 0, then 1. Only index
                    // 1 sets gameRunning, and isPaused is already set above, so moving the
                    // selection always leaves the game paused.
                    this.menuIndex++;

                    if (this.menuIndex != menuLast) {
                        gameRunning = false;
                    }

                    if (this.menuIndex == menuLast) {
                        gameRunning = true;
                    }

                    if (this.menuIndex > menuMax) {
                        this.menuIndex = menuMin;
                    }

                    if (this.menuIndex == menuLast && !isPaused && !showReady) {
                        isPaused = true;
                    }

                    break;
                }
                case -1: { // move the menu selection backward
                    if (!isPaused)
                        isPaused = true;

                    // From 1, presses give 0, then -1, which wraps to menuMax 2, then 1;
                    // gameRunning is true only on 1.
                    this.menuIndex--;

                    if (this.menuIndex != menuLast) {
                        gameRunning = false;
                    }

                    if (this.menuIndex == menuLast) {
                        gameRunning = true;
                    }

                    if (this.menuIndex < menuMin) {
                        this.menuIndex = menuMax;
                    }

                    if (this.menuIndex == menuLast && !isPaused) {
                        isPaused = true;
                    }

                    break;
                }
                default:
                    break;
            }
        } else {
            ((KeyHandler) null).handleKey(keyCode);
        }
        repaint();
    }

    protected final void keyReleased(int keyCode) {
        if (!orientationOk)
            return;

        // Releases are ignored unless play is advancing.
        if (!gameRunning)
            return;

        switch (keyCode) {
            // Releasing the right soft key during play stops the game through the MIDlet, after
            // keyPressed has handled the press.
            case -7: {
                gameRunning = false;
                midlet.stopGame();
                break;
            }

            case (Canvas.KEY_NUM4): {
                if (!isPaused && !showReady && !gameOverPending) {
                    return;
                }
                break;
            }

            case (Canvas.KEY_NUM6): {
                if (!isPaused && !showReady && !gameOverPending) {
                    return;
                }
                break;
            }
        }
    }


    /**
     * Index 0 opens the top link and menuLast + 1 opens the bottom link, pausing play in both
     * cases. Any other index resumes play and resets the index to menuLast. Failures from
     * platformRequest are ignored.
     */
    private void openStoreLink() {
        if (menuIndex == 0) {
            isPaused = true;
            gameRunning = false;
            try {
                midlet.platformRequest(AppConfig.topLinkUrl);
            } catch (Exception err) {
            }
        }
        if (menuIndex == menuLast + 1) {
            isPaused = true;
            gameRunning = false;
            try {
                midlet.platformRequest(AppConfig.bottomLinkUrl);
            } catch (Exception err) {
            }
        }

        // Selecting while on menuLast unpauses and resumes play.
        if (menuIndex != 0 && menuIndex != (menuLast + 1)) {
            if (isPaused) {
                isPaused = false;
            }
            menuIndex = menuLast;
            gameRunning = true;
        }
    }


    private void drawControls(Graphics g) {
        try {
            // A 2-pixel yellow bar marks the chosen link: under the top strip at y = 35, or above
            // the bottom strip at y = screenHeight - 37, which is 283 on a 320-high screen.
            if (menuIndex == 0) {
                g.setColor(246, 234, 46);
                g.fillRect(0, 35, screenWidth, 2);

            }
            if (menuIndex == (menuLast + 1)) {
                g.setColor(246, 234, 46);
                g.fillRect(0, (screenHeight - 2) - 35, screenWidth, 2);
            }
            // The bottom link image sits in the bottom 35 pixels, and the store image above y = 35
            // only while play is neither running nor paused, as on intro and game-over frames.
            g.drawImage(AppConfig.bottomImage, screenWidth / 2, screenHeight - 35, Graphics.HCENTER | Graphics.TOP);

            if (!gameRunning && !isPaused) {
                g.drawImage(AppConfig.storeImage, screenWidth / 2, 35, Graphics.HCENTER | Graphics.BOTTOM);
            }
        } catch (Exception err) {
        }
    }

    //Touch control
    protected final void pointerPressed(int x, int y) {

        // A tap in the middle three-quarters of the height, y from 40 to 280 on a 320-high screen,
        // advances the intro sequence as select does. It does not return, so the same tap still
        // reaches the checks below.
        if (x > 0 && x < screenWidth) {
            if (y > getHeight() / 8 && y < (7 * getHeight()) / 8) {
                if (this.showIntro0) {
                    this.showIntro0 = false;
                    this.showIntro1 = true;
                } else if (this.showIntro1) {
                    this.showIntro1 = false;
                    this.showIntro2 = true;
                } else if (this.showIntro2) {
                    this.showIntro2 = false;
                    this.showReady = true;
                } else if (this.showReady) {
                    this.showReady = false;
                    gameRunning = true;
                    if (AppConfig.isVibrationOn()) {
                        this.vibrator.start(1);
                    }

                }
            }
        }

        // The close area is the strip as wide as the close image in the bottom 50 pixels: it
        // restarts after game over and exits otherwise.
        if (x > (screenWidth - ImageUtil.closeImage.getWidth())) {
            if (y > (screenHeight - 50)) {
                this.pauseButton.setFrame(0);
                vibrator.vibrate(1);
                if (this.showGameOver) {
                    midlet.stopGame();
                    midlet.startGame(statePlaying);
                } else {
                    midlet.exitGame();
                }
                return;
            }
        }

        // The pause area is the pause button's width plus 5 in the bottom 50 pixels; on the
        // game-over screen a tap there falls through to the link strip check.
        if (x < this.pauseButton.getWidth() + 5 && y < screenHeight) {
            if (y > (screenHeight - 50)) {
                if (!showGameOver) {
                    {
                        this.pauseButton.nextFrame();
                        if (this.pauseButton.getFrame() == 0) {
                            isPaused = true;
                            gameRunning = false;
                        } else {
                            isPaused = false;
                            gameRunning = true;
                            this.menuIndex = this.menuLast;
                            if (AppConfig.isVibrationOn()) {
                                vibrator.start(1);
                            }
                        }

                    }
                    return;
                }

            }

        }

        // A tap in the bottom strip between the pause and close areas picks the bottom link, which
        // pauses play and opens it.
        if ((y >= screenHeight - touchMargin) && (x < screenWidth - ImageUtil.closeImage.getWidth()) && x > this.pauseButton.getWidth()) {
            this.menuIndex = this.menuLast + 1;
            openStoreLink();
            return;
        }

        // The top link strip reacts only while play is stopped, so it does not steal taps in the
        // game.
        if (!gameRunning && y < touchMargin) {
            this.menuIndex = 0;
            openStoreLink();
            return;
        }

        // In-game actions
        if (gameRunning || isPaused) {
            handleTouch(x, y);
        }
    }

    /**
     * Each hit box is the button widened by screenWidth/32, 7 pixels on a 240-wide screen, and the
     * right-hand boxes reach to the screen edge. Boxes are tried in order and the first match
     * wins. The box at jumpButton calls spider.shoot, and the one at catchButton starts a jump.
     */
    private void handleTouch(int x, int y) {
        // Handle jump button
        if (x > jumpButton.getX() - screenWidth / 32 &&
                y > jumpButton.getY() - screenWidth / 32 &&
                y < jumpButton.getY() + jumpButton.getHeight() + screenWidth / 32) {

            if (!gameOverPending && !isPaused && !showReady) {
                if (SpiderSprite.getSprite().getFrame() <= 3) {
                    spider.shoot();
                    spiderShooting = true;
                }
            }
        }
        // Handle catch button
        else if (x < catchButton.getWidth() + screenWidth / 32 &&
                y > catchButton.getY() - screenWidth / 32 &&
                y < catchButton.getY() + catchButton.getHeight() + screenWidth / 32) {

            if (!gameOverPending && !isPaused && !showReady) {
                if (SpiderSprite.getSprite().getFrame() <= 3) {
                    spiderJumping = true;
                }
            }
        }
        // Handle back fire button
        else if (x < backFireButton.getWidth() + screenWidth / 32 &&
                y > backFireButton.getY() - screenWidth / 32 &&
                y < backFireButton.getY() + backFireButton.getHeight() + screenWidth / 32) {

            if (!batDone && !gameOverPending && !isPaused && !showReady) {
                if (SpiderSprite.getSprite().getFrame() <= 3) {
                    batDone = true;
                    powerUps.pb.setVisible(true);
                }
            }
        }
        // Handle front fire button
        else if (x > frontFireButton.getX() - screenWidth / 32 &&
                y > frontFireButton.getY() - screenWidth / 32 &&
                y < frontFireButton.getY() + frontFireButton.getHeight() + screenWidth / 32) {

            if (!flyerDone && !gameOverPending && !isPaused && !showReady) {
                if (SpiderSprite.getSprite().getFrame() <= 3) {
                    flyerDone = true;
                    powerUps.pf.setVisible(true);
                }
            }
        }
    }

    protected final void pointerReleased(int x, int y) {
    }

    /**
     * Dragging repeats the button test at each point, so sliding onto a button triggers it; the
     * spiderShooting, spiderJumping and Done flags stop one action firing twice.
     */
    protected final void pointerDragged(int x, int y) {
        handleTouch(x, y);
    }


}
