/*
 * Runs a full-screen canvas game on its own thread: run drives startup (a credit check and splash
 * advanced from inside paint), image loading behind a progress bar and a title screen, then
 * alternates menuLoop and gameLoop until stopGame sets quitting. In the grid view 25 cells hold
 * enemy tokens that updateMissiles walks toward one or two bases, draining base energy; selecting
 * an occupied cell starts a space battle where ships fly in, charge and hit the shield, while beam
 * volleys from the screen corners destroy them. The integer field state selects what paint and
 * drawFrame show, and drawing itself advances explosions, beams and the level banner. Key events
 * arrive on the UI thread and only set flags and feed controls, which the loops poll; waitFrame
 * blocks on lock until its time passes or showNotify or stopGame notifies. High scores and a
 * credit record are kept in record stores.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

final class GameScreen extends FullCanvas implements Runnable {

    /**
     * Logical coordinates are multiplied by 3/2 when drawn, so the area the cursor moves in fills
     * the 180 by 144 pixel play field; for example targetX 60 is drawn at pixel 90.
     */
    public static int scaleNumerator = 3;
    public static int scaleDenominator = 2;
    /**
     * Same numbers as literal state values tested elsewhere: paint draws nothing for 0, menuLoop
     * sets 1, the grid view uses 2 and the title screen 3.
     */
    public static int stateIdle = 0;
    public static int stateWarning = 1;
    public static int stateGame = 2;
    public static int stateSplash = 3;

    /**
     * Cleared by the first paint that draws a frame, which also captures font and fontHeight for
     * drawMessage.
     */
    private static boolean fontInit = true;

    /**
     * Fixed-point factor for star positions: 25 * 3 / 2 truncates to 37, so a star at pixel x 90
     * is stored as 3330 and drawn at stored / 37.
     */
    private static final int fixedScale = 25 * scaleNumerator / scaleDenominator;

    // Direction vectors of the first quadrant, scaled to 100
    private static final int[][] sparkVectors = new int[][]{
            {0, 100},
            {20, 98},
            {38, 92},
            {56, 83},
            {71, 71},
            {83, 56},
            {92, 38},
            {98, 20},
            {100, 0}
    };

    /**
     * Codes stored in leftSoftKey and rightSoftKey and matched in keyPressed; 0 means no command
     * and hides the label. Each label sits in strings at the code minus one, e.g. commandPlay 4
     * shows strings[3].
     */
    public static int commandSleep = 1;
    public static int commandWake = 2;
    public static int commandResume = 3;
    public static int commandPlay = 4;
    public static int commandPause = 5;
    public static int commandExit = 6;
    public static int commandQuit = 7;
    public static int commandDone = 9;
    public static int commandYes = 10;
    public static int commandNo = 11;

    /**
     * Shared by every ship and advanced once per drawn ship, so with several ships on screen the
     * three-frame animation steps between ships within one paint.
     */
    private static int animFrame = 0;
    /**
     * Frames left until the next spawn; updateShips reloads it from spawnInterval.
     */
    private static int spawnTimer = 0;
    /**
     * A ship's shot in progress: showFlash sets flashTimer to 3 and the position, updateFlash
     * counts it up to 10, and drawFrame shows the big image at 9 and the small one at 8.
     */
    private static boolean flashing = false;
    private static int flashTimer;
    private static int flashX, flashY;

    /**
     * Measured from the first painted font; drawMessage and drawFrame lay text out in rows of this
     * height around y 72.
     */
    private static int fontHeight;
    private static int textWidth;

    /**
     * Beam volley progress: fireBeams sets 0, each drawBeams call advances one step, and 3 means
     * idle, which also gates firing in updateInput.
     */
    private static int beamStep;
    /**
     * Twelve-byte credit record: an int credit count at offset 0 and a long timeout at offsets 4
     * to 11, both big-endian.
     */
    private static byte[] scoreBytes;
    private static boolean noSaveData;
    /**
     * Rises by one per wave in startWave and stops at 5; it sets the range of ship types in
     * spawnShip and adds a second base at 5.
     */
    private static int difficulty;
    /**
     * Offset into waveData; startWave reads seven bytes per wave from here.
     */
    private static int waveIndex;
    /**
     * enemiesLeft counts enemies still to destroy in the current battle and drops only in
     * removeShip; activeEnemies counts ships on screen, which updateShips keeps at 4 or fewer.
     */
    private static int enemiesLeft;
    private static int activeEnemies;
    private static int adCredit;
    private static long adTimeout;
    /**
     * Startup check step: 0 read record, 1 ask subscription service, 2 load credit from
     * properties, 3 and 4 show error texts, 5 spend a credit, 6 done.
     */
    static int networkState;
    /**
     * Drawn in red on the grid view.
     */
    public static String statusText = "";

    /**
     * Labels and messages addressed by index; soft key labels use the command code minus one, and
     * drawFrame's menu and dialogs use fixed indexes such as 15 to 17 for the exit and quit
     * prompts.
     */
    public String[] strings = {"Sleep", "Wake", "Resume", "Play", "Pause", "Exit", "Quit", "Ok", "Done", "Yes", "No",
            "Revive", "Quit", "High Scores", "Now Loading...", "Are you sure you", "want to exit game?",
            "want to quit?", "Congratulations!", "Your score is in", "The Top 5!", "Please enter", "your initials:",
            "Galaxy Patrol", "Play", "About", "Help", "High Scores", "", "", "Game Over", "Use arrows to",
            "distribute energy", "Paused"};

    /**
     * Both texts are reflowed by wrapText before menuLoop shows them in an alert.
     */
    private String aboutText = "ACME Galaxy Patrol Version 1.0\n \n";
    private String helpText = "Protect Base Station by attacking approaching enemies. Engage enemy spaceships by moving cursor to desired grid and pressing 5 or Select key.\n" +
            "Replenish energy by visiting Base Station when it is not under attack.\n" +
            "Distribute energy between size of target cursor (Red Bar) and amount of shield energy (Blue Bar) in the PAUSE screen. Use the 1 button to go to the grid view from the space view.  The green status bar shows base station energy, and the game is over if the green bar or the blue bar reaches zero. \n \n";

    private Image flashSmallImage;
    private Image flashBigImage;
    /**
     * Three animation frames for each ship size; drawShips picks the set from ships[i][12] (0, 1
     * or 2) and the frame from animFrame.
     */
    private Image ship16Frame1;
    private Image ship16Frame2;
    private Image ship16Frame3;
    private Image ship24Frame1;
    private Image ship24Frame2;
    private Image ship24Frame3;
    private Image ship32Frame1;
    private Image ship32Frame2;
    private Image ship32Frame3;
    /**
     * Movement rows indexed by ships[i][5]; even rows start at x -8 and odd rows at x 128, and
     * spawnShip alternates between the two rows of a pair.
     */
    private int[][] shipTypes;
    // Per ship: 0 dx, 1 active, 2 dy, 3 x, 4 y, 5 type, 6 moving, 7 stopped,
    // 8 stop timer, 9 exploding, 10 explosion timer, 11 fire timer, 12 size
    private int[][] ships;
    /**
     * Second base cell, or -1 when the wave has one base; secondBaseX and secondBaseY are its icon
     * position, set together by setSecondBase.
     */
    private int secondBase;
    private int secondBaseX;
    private int secondBaseY;
    private int homeBase;
    /**
     * Starts at 250 in resetGame; each token resting on a base takes 1 per move tick through
     * drainEnergy, and the game ends once it drops below zero.
     */
    private int baseEnergy;
    private int homeBaseX;
    private int homeBaseY;
    private Image shieldIcon;
    private Image baseGreenImage;
    private Image baseOrangeImage;
    private Image baseRedImage;
    private Image baseWhiteImage;
    private Image baseYellowImage;
    /**
     * Picks the second line of the confirmation dialog: menuLoop sets it for the exit-game prompt,
     * gameLoop clears it for the quit prompt.
     */
    private boolean quitFromPause;
    /**
     * Created only when the device does not double-buffer; paint then draws the play field here
     * and copies it to the screen.
     */
    private Graphics offGraphics;
    private Image offImage;
    /**
     * Chain length for scoring: reset to 0 by a direct beam hit and raised by each chain explosion
     * in updateShips.
     */
    private int streak;
    /**
     * Grid cell under the blinking cursor; cursorX and cursorY are its icon position from
     * setCursorCell.
     */
    private int cursorCell;
    private Image cursorImage;
    private int cursorX, cursorY;
    private boolean quitting;
    private boolean initialsDone;
    /**
     * Set by showNotify when the canvas returns during grid or space play; gameLoop then only
     * repaints the Paused screen until resume.
     */
    public boolean pausedGame;
    private boolean exitSelected;
    private Image explosionImage1;
    private Image explosionImage2;
    /**
     * Counts game frames; drawFrame blinks the grid cursor on even counts.
     */
    private int frameCount;
    /**
     * Target frame length in milliseconds; loops wait whatever is left of it after their work.
     */
    private int frameDelay;
    public boolean gameOver;
    public boolean playerPaused;
    private Image greenLeftImage;
    private Image greenRightImage;
    private Image hexagonImage;
    /**
     * Per cell: 0 x, 1 y, 2 number of enemy tokens in it. Indexes 0 to 15 form a 4 by 4 grid and
     * 16 to 24 the 3 by 3 grid between them (see initScreen).
     */
    private int[][] cells;
    /**
     * Set by hideNotify and cleared by showNotify; gameLoop blocks and keyPressed ignores keys
     * while it is set.
     */
    private boolean hidden;
    private String scoreTable;
    private int spawnInterval;
    /**
     * Index of the letter being edited; it and initials persist between games, so the last entry
     * is offered again.
     */
    private int initialIndex;
    private char[] initials;
    public String[] highScoreNames;
    private int lastKey;
    /**
     * Command code for the left soft key, or 0 for none.
     */
    public int leftSoftKey;
    /**
     * Red bar value: traded one for one against shieldEnergy in updateEnergy, and drawCursor
     * derives the cursor size from it.
     */
    private int targetEnergy;
    /**
     * Per beam: 0 dx, 1 dy, 2 current x, 3 current y, in logical units.
     */
    private int[][] beams;
    private Image weaponIcon;
    String leftSoftLabel;
    private int level;
    private final byte[] waveData;
    /**
     * Per particle: 0 x, 1 y, 2 RGB colour, 3 dx, 4 dy; all six belong to the most recent
     * explosion.
     */
    private int[][] explosionParticles;
    /**
     * Loading bar progress; run leaves the loading screen once it passes 100.
     */
    public int logoProgress;
    public Image logoImage;
    private Image badgeImage;
    /**
     * Highlighted menu entry, kept within 0 to 3 by menuLoop.
     */
    private int menuIndex;
    /**
     * While set, updateGame does nothing and drawFrame shows the level banner until
     * drawLevelIntro's countdown clears it.
     */
    private boolean levelIntro;
    /**
     * Ticks between token moves, from the wave's data.
     */
    private int missileDelay;
    /**
     * Written by the game thread and read by paint on the UI thread, hence volatile.
     */
    public volatile int state;
    private int introStage;
    private int introTimer;
    /**
     * Enemy tokens on the grid: 0 current cell, 1 active flag, 2 countdown to the next move. Each
     * active token is also counted in cells[cell][2].
     */
    private byte[][] missiles;
    private boolean resumeRequested;
    private Image orangeLeftImage;
    private Image orangeRightImage;
    private Font font;
    private int spawnCounter;
    /**
     * Six neighbor slots per cell, -1 where there is none. updateMissiles and moveCursorByKeys use
     * slot 0 for up, 3 for down, 1 and 2 toward larger x, and 4 and 5 toward smaller x.
     */
    private int[][] neighbors;
    /**
     * Even ship type chosen by spawnShip for its current run of spawns.
     */
    private int spawnType;
    private boolean pauseSelected;
    public boolean quitRequested;
    public int rightSoftKey;
    /**
     * Makes the next space-view frame end with a full red fill; drawFrame clears it after one use.
     */
    boolean flashRed;
    private Image redLeftImage;
    private Image redRightImage;
    private int shieldRegenTimer;
    /**
     * Asks paint to refill the white border around the 180 by 144 field; cleared once done.
     */
    private boolean redrawNeeded;
    private boolean resumeSelected;
    String rightSoftLabel;
    boolean storageFailed;
    /**
     * State to return to when the quit dialog is answered No.
     */
    private int previousState;
    /**
     * Cursor centre captured when a volley is fired; checkHits tests against this, not the live
     * target position.
     */
    private int cursorCenterX, cursorCenterY;
    private int score;
    /**
     * Five scores in descending order, with the names at the same indexes in highScoreNames.
     */
    public int[] highScores;
    private int screenHeight;
    private int screenWidth;
    /**
     * Position of the 180 by 144 field on screen, from initScreen.
     */
    private int offsetX, offsetY;
    /**
     * -1 on frames without a choice; drawFrame draws the menu only then.
     */
    int menuChoice;
    /**
     * Blue bar: starts at 125, each ship shot removes 5, and reaching 0 ends the game.
     */
    private int shieldEnergy;
    private Image targetIcon;
    private Image shipGreenIcon;
    /**
     * Cell picked with fire in the grid view; selectBase starts a battle there and regenShield
     * checks it.
     */
    private int selectedCell;
    private Image shipOrangeIcon;
    private Image shipRedIcon;
    private Image shipWhiteIcon;
    private int selectedX;
    private int selectedY;
    private Image shipYellowIcon;
    /**
     * Frames a ship waits at each size step while charging, and fire timer reload, both from the
     * wave's data.
     */
    private int chargeTime;
    private int fireInterval;
    /**
     * Set and cleared by the Sleep and Wake soft key commands; gameLoop blocks on lock while set.
     */
    private boolean pausedByKey;
    private boolean toggleFlag;
    /**
     * Seventeen blanks; buildScoreTable takes a prefix of it to right-align scores.
     */
    String padding;
    private boolean toggleEnabled;
    private Image starImage;
    /**
     * Per star: 0 dx, 1 active flag, 2 dy, 3 x, 4 y, in fixedScale units.
     */
    private int[][] stars;
    public boolean startRequested;
    /**
     * Monitor for waitFrame; notifyAll on it from stopGame or showNotify ends every wait early.
     */
    public Object lock;
    /**
     * Cursor square side in logical units, set by drawCursor from targetEnergy.
     */
    private int cursorSize;
    /**
     * Cursor centre in logical units, moved by updateInput.
     */
    private int targetX, targetY;
    Alert alert;
    private GalaxyPatrol midlet;
    private Controls controls;
    public Display display;
    private RecordStore recordStore;
    private Random random;
    /**
     * Thirty bytes: 15 for five 3-letter names, then five 3-byte scores.
     */
    private byte[] scoreRecord;
    private Image titleImage;
    long startTime;
    private Image whiteLeftImage;
    private Image whiteRightImage;
    /**
     * Percentage of screen width that wrapText lines may fill.
     */
    private int wordWrapPercent;
    private Image yellowLeftImage;
    private Image yellowRightImage;
    private boolean exitRequested;


    /**
     * Only sets initial values; display, screen size and stored high scores are read later in
     * initScreen, once run starts.
     */
    public GameScreen(GalaxyPatrol midlet) {
        quitting = false;
        gameOver = true;
        playerPaused = false;
        hidden = false;
        score = 0;
        redrawNeeded = true;
        frameDelay = 100;
        frameCount = 0;
        controls = new Controls();
        lock = new Object();
        state = 0;
        // Defaults kept until loadHighScores finds a stored record.
        highScores = new int[]{500, 400, 300, 200, 100};
        highScoreNames = new String[]{"ABC", "DEF", "GHI", "JKL", "MNO"};
        scoreRecord = new byte[30];
        shieldRegenTimer = 0;
        cells = new int[25][3];
        neighbors = new int[][]{{-1, -1, 16, 4, -1, -1}, {-1, -1, 17, 5, 16, -1}, {-1, -1, 18, 6, 17, -1},
                {-1, -1, -1, 7, 18, -1}, {0, 16, 19, 8, -1, -1}, {1, 17, 20, 9, 19, 16}, {2, 18, 21, 10, 20, 17},
                {3, -1, -1, 11, 21, 18}, {4, 19, 22, 12, -1, -1}, {5, 20, 23, 13, 22, 19}, {6, 21, 24, 14, 23, 20},
                {7, -1, -1, 15, 24, 21}, {8, 22, -1, -1, -1, -1}, {9, 23, -1, -1, -1, 22}, {10, 24, -1, -1, -1, 23},
                {11, -1, -1, -1, -1, 24}, {-1, 1, 5, 19, 4, 0}, {-1, 2, 6, 20, 5, 1}, {-1, 3, 7, 21, 6, 2},
                {16, 5, 9, 22, 8, 4}, {17, 6, 10, 23, 9, 5}, {18, 7, 11, 24, 10, 6}, {19, 9, 13, -1, 12, 8},
                {20, 10, 14, -1, 13, 9}, {21, 11, 15, -1, 14, 10}};

        // 256 token slots; startWave fills them from slot 0 upward, one per enemy.
        missiles = new byte[256][3];

        // Per wave: bases, min ships, ship range, missile delay, spawn interval, charge time, fire interval
        waveData = new byte[]{
                3, 3, 3, 80, 20, 4, 40,
                4, 3, 8, 70, 20, 3, 40,
                5, 5, 8, 60, 10, 2, 40,
                6, 5, 12, 30, 15, 2, 40,
                6, 8, 18, 10, 15, 1, 40,
                -1, -1
        };

        // Twelve stars of five ints, laid out as described at the field.
        stars = new int[12][5];

        storageFailed = false;
        pausedByKey = false;
        padding = "                 ";

        initials = new char[]{'A', 'A', 'A'};
        initialIndex = 0;

        // Eight beams, one from each corner side, as set up by fireBeams.
        beams = new int[8][4];

        // Four ship slots, so at most four ships are on screen at once.
        ships = new int[4][13];

        // Per type: dx, dy, ddx, ddy, start x, start y
        shipTypes = new int[][]{
                {1, -1, 0, 0, -8, 100},
                {-1, -1, 0, 0, 128, 100},
                {1, 1, 0, 0, -8, 20},
                {-1, 1, 0, 0, 128, 20},
                {2, -2, 0, 0, -8, 100},
                {-2, -2, 0, 0, 128, 100},
                {2, 1, 0, 0, -8, 10},
                {-2, 1, 0, 0, 128, 40},
                {12, 8, -2, -5, -8, 70},
                {-12, 8, 2, -5, 128, 70},
                {32, 1, -8, 3, -8, 20},
                {-32, 1, 8, 3, 128, 20},
                {20, 0, -2, 0, -8, 40},
                {-20, 0, 2, 0, 128, 70},
                {12, 12, -1, -2, -8, 40},
                {-18, -12, 2, 2, 128, 80},
                {12, 12, -1, -2, -8, 40},
                {-18, -12, 2, 2, 128, 60},
                {12, 1, -3, 2, -8, 20},
                {-12, 1, 3, 2, 128, 20}
        };

        flashRed = false;
        streak = 0;
        // Six particles shared by whichever ship exploded last.
        explosionParticles = new int[6][5];

        // Fixed seed, so every run produces the same sequence of bases, routes and ship types.
        random = new Random(0L);

        // -1 means no menu choice yet.
        menuChoice = -1;
        startTime = 0L;

        this.midlet = midlet;
    }


    /**
     * Startup splash painted in state 65 straight onto the screen graphics; the credit line
     * appears only when the app property is a non-zero number.
     */
    private void drawSplash(Graphics g) {
        g.setColor(0x7f7f7f);
        g.fillRect(0, 0, screenWidth, screenHeight);

        g.setColor(0xffffff);
        drawCenteredText(g, 0xffffff, "ACME GAMES", screenHeight / 2 - 18);

        // Integer.parseInt throws NumberFormatException if the property is missing or not a
        // number.
        if (Integer.parseInt(midlet.getAppProperty("AGES-CREDIT")) != 0)
            drawCenteredText(g, 0xffffff, new StringBuffer().append("Credit ").append(adCredit).toString(), screenHeight / 2 + 18);
    }


    /**
     * Called once per frame while levelIntro is set: introTimer counts down from the 30 set in
     * startWave, so the banner shows for about 31 frames, roughly 3 s at 100 ms per frame. When
     * the count passes below zero the intro ends, and if introStage is 1 a new wave also starts.
     */
    private void drawLevelIntro(Graphics g) {
        if (--introTimer < 0) {
            levelIntro = false;
            if (introStage == 1)
                startWave();
        }
        if (introStage == 0)
            drawMessage(g, new StringBuffer().append("Level ").append(level).toString(), 72, 0);
    }


    /**
     * Sets quitting and wakes every thread waiting in waitFrame so run's loops can see it.
     */
    public final void stopGame() {
        quitting = true;
        synchronized (lock) {
            lock.notifyAll();
        }
    }


    /**
     * Called each space-view frame while a shot is pending. flashTimer starts at 3, so the hit
     * lands seven frames later at 10: the shield loses 5, and at 0 or below it is clamped to 0 and
     * the game ends.
     */
    private void updateFlash() {
        if (++flashTimer == 10) {
            flashing = false;
            shieldEnergy -= 5;
            if (shieldEnergy <= 0) {
                shieldEnergy = 0;
                endGame();
            }
        } else {
            // On even counts (4, 6 and 8) while one more hit would empty the shield, flashRed
            // turns the next frame red as a warning.
            if ((flashTimer & 1) == 0 && shieldEnergy - 5 <= 0)
                flashRed = true;
        }
    }


    /**
     * Resets credit and deadline from app properties; the deadline is the current time plus the
     * AGES-TIME value.
     */
    private final void loadAdCredit() {
        adCredit = Integer.parseInt(midlet.getAppProperty("AGES-CREDIT"));
        adTimeout = System.currentTimeMillis() + Long.parseLong(midlet.getAppProperty("AGES-TIME"));
    }


    /**
     * Scores by chain length (50, 100, 200, 400, then nothing from the fifth ship of a chain on),
     * marks the ship exploding for 10 painted frames and scatters six particles from its position.
     */
    private void explodeShip(int index) {
        switch (streak) {
            case 0:
                score += 50;
                break;
            case 1:
                score += 100;
                break;
            case 2:
                score += 200;
                break;
            case 3:
                score += 400;
                break;
            default:
                break;
        }

        ships[index][9] = 1;
        ships[index][10] = 10;

        for (int i = 0; i < 6; ++i) {
            // nextRandom(15) returns 0 to 14, so each particle moves -7 to 7 units per frame in x
            // and y.
            explosionParticles[i][3] = nextRandom(15) - 7;
            explosionParticles[i][4] = nextRandom(15) - 7;

            explosionParticles[i][0] = ships[index][3] + explosionParticles[i][3];
            explosionParticles[i][1] = ships[index][4] + explosionParticles[i][4];

            // Each colour channel is 192 plus 0 to 62, a light shade; drawShips subtracts 0x181818
            // per frame to darken it.
            explosionParticles[i][2] = (nextRandom(63) + 192) * 65536 + (nextRandom(63) + 192) * 256 + (nextRandom(63) + 192);
        }
    }


    /**
     * Runs once per volley, when drawBeams finishes its third step. The four corners of the cursor
     * square, centred on the position saved by fireBeams, are tested against each live ship not
     * already exploding; the first ship touched resets streak to 0 and explodes, and the method
     * returns, so one volley hits at most one ship directly. Example: cursorSize 11 at (60, 48)
     * gives corners at x 55 and 65, y 43 and 53.
     */
    private void checkHits() {
        for (int i = 0; i < 4; ++i) {
            if (ships[i][1] != 0 && ships[i][9] != 1) {
                int w, h;
                // Box size by ship size index: 16, 22 or 32 units square.
                switch (ships[i][12]) {
                    case 0:
                        w = 16;
                        h = 16;
                        break;
                    case 1:
                        w = 22;
                        h = 22;
                        break;
                    default:
                        w = 32;
                        h = 32;
                        break;
                }

                // hitTest takes the box's left and bottom edges, so the ship x minus half its
                // width and the ship y plus half its size are passed, and the box extends right
                // and up from there.
                if (hitTest(cursorCenterX + cursorSize / 2, cursorCenterY + cursorSize / 2, ships[i][3] - w / 2, ships[i][4] + w / 2, w, h)) {
                    streak = 0;
                    explodeShip(i);
                    return;
                } else if (hitTest(cursorCenterX - cursorSize / 2, cursorCenterY + cursorSize / 2, ships[i][3] - w / 2, ships[i][4] + w / 2, w, h)) {
                    streak = 0;
                    explodeShip(i);
                    return;
                } else if (hitTest(cursorCenterX + cursorSize / 2, cursorCenterY - cursorSize / 2, ships[i][3] - w / 2, ships[i][4] + w / 2, w, h)) {
                    streak = 0;
                    explodeShip(i);
                    return;
                } else if (hitTest(cursorCenterX - cursorSize / 2, cursorCenterY - cursorSize / 2, ships[i][3] - w / 2, ships[i][4] + w / 2, w, h)) {
                    streak = 0;
                    explodeShip(i);
                    return;
                }
            }
        }
    }


    /**
     * Called from drawShips once an explosion has been drawn for its last frame. When it was the
     * battle's last enemy, the fought cell is emptied, its tokens are switched off and play
     * returns to the grid view; if no cell holds enemies any more, the next wave starts at once.
     */
    private void removeShip(int index) {
        ships[index][9] = 0;
        ships[index][6] = 0;
        ships[index][1] = 0;

        --activeEnemies;
        --enemiesLeft;

        if (enemiesLeft == 0) {
            // Tokens keep their own cell index, so those still on selectedCell are deactivated to
            // match the zeroed count.
            cells[selectedCell][2] = 0;

            for (int i = 0; i < 256; ++i) {
                if (missiles[i][0] == selectedCell)
                    missiles[i][1] = 0;
            }

            state = 2;

            boolean allClear = true;
            for (int i = 0; i < 25; ++i) {
                if (cells[i][2] != 0)
                    allClear = false;
            }
            if (allClear) {
                startWave();
            }
        }
    }


    /**
     * Starts a ship's shot at its position; the 3 start value gives updateFlash seven frames
     * before the hit lands.
     */
    private void showFlash(int shipIndex) {
        flashing = true;
        flashTimer = 3;
        flashX = ships[shipIndex][3];
        flashY = ships[shipIndex][4];
    }


    /**
     * Builds the five-line table shown in the high score alerts. Each score is right-aligned by
     * prefixing blanks: its width gap to the widest score, rounded to whole space widths, plus
     * five. Example: widest 18 px, this score 12 px, space 4 px gives (18 - 12 + 2) / 4 + 5 = 7
     * blanks.
     */
    private void buildScoreTable() {
        Font font = Font.getDefaultFont();
        int[] widths = new int[5];
        int blankW = font.charWidth(' ');
        int maxW = 0;
        int w;

        for (int i = 0; i < 5; ++i) {
            widths[i] = font.stringWidth(new StringBuffer().append(highScores[i]).toString());
            if (widths[i] > maxW)
                maxW = widths[i];
        }

        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < 5; ++i) {
            // padding holds 17 blanks, so the rounded gap can be at most 12 spaces.
            w = (maxW - widths[i] + blankW / 2) / blankW + 5;
            buf.append(padding.substring(0, w)).append(highScores[i]).append(" - ").append(highScoreNames[i]).append('\n');
        }
        scoreTable = buf.toString();
    }


    /**
     * Posts to the subscription service and reads one byte of reply. The result becomes the next
     * networkState: 'Y' gives 2 (load credit from properties), 'N' gives 3 (subscription message),
     * and no reply or any other byte gives 4 (connection error message).
     */
    private final int checkSubscription() {
        // Ensures the credit buffer exists for saveScores when no stored record was found.
        if (scoreBytes == null)
            scoreBytes = new byte[12];

        byte[] buf = postRequest("http://203.0.113.10/nwm/nmgz/web/monthlysub.jsp?VENDOR=ACME&SERVICE=MZ", 1);
        if (buf == null)
            // could not do subscription query
            return 4;

        switch (new String(buf).charAt(0)) {
            case 'N':
                return 3;
            case 'Y':
                return 2;
            default:
                return 4;
        }
    }


    /**
     * Refills energy while the selection is on a base cell holding no enemies. The timer restarts
     * at 5 and runs until it passes below zero, so every sixth grid frame both bars gain 5 while
     * their sum is under 250; a sum of 245 can therefore reach 255.
     */
    private void regenShield() {
        if ((selectedCell != homeBase || cells[homeBase][2] != 0) && (selectedCell != secondBase || cells[secondBase][2] != 0))
            return;

        if (--shieldRegenTimer < 0) {
            shieldRegenTimer = 5;
            if (targetEnergy + shieldEnergy < 250) {
                shieldEnergy += 5;
                targetEnergy += 5;
            }
        }
    }


    /**
     * True when the point lies in the box with left edge rx and bottom edge ry, extending rw to
     * the right and rh upward; points on the edges count as inside.
     */
    private static boolean hitTest(int px, int py, int rx, int ry, int rw, int rh) {
        if (py > ry || py < ry - rh)
            return false;

        if (px < rx || px > rx + rw)
            return false;
        return true;
    }


    /**
     * The game ends only once energy goes below zero; exactly 0 still plays on.
     */
    private void drainEnergy(int damage) {
        if ((baseEnergy -= damage) < 0) {
            endGame();
        }
    }


    // Approximates sqrt(x*x + y*y) using only shifts and additions
    private static int approxDistance(int x, int y) {
        // Example: x 30, y 40 gives a 40 and b 30, b becomes 45, and 40 - 1 - 0 + 11 + 0 = 50, the
        // exact length here.
        int a = Math.abs(x);
        int b = Math.abs(y);
        if (a < b) {
            int temp = a;
            a = b;
            b = temp;
        }
        // Scaling the smaller side by 1.5 before taking its quarter and 1/64 parts weights it
        // about 0.398, while the larger side is weighted about 0.961.
        b += b / 2;
        return a - a / 32 - a / 128 + b / 4 + b / 64;
    }


    /**
     * Advances the startup credit check by one step per call; paint calls it on each repaint in
     * state 64 and moves on to the splash once it returns true. States 3 and 4 match no case, so
     * they return false on every later call and their message stays on screen.
     */
    private boolean updateNetwork() {
        switch (networkState) {
            case 0:
                // A missing record leaves scoreBytes null and credit at its initial 0, which
                // routes to the subscription check.
                scoreBytes = loadRecord("p");
                noSaveData = scoreBytes == null;

                if (!noSaveData) {
                    adCredit = readInt(scoreBytes, 0);

                    // Read ad timeout
                    for (int i = 0; i < 8; ++i)
                        adTimeout = (adTimeout << 8) + (scoreBytes[4 + i] & 0xff);
                }

                // Remaining credit skips the network and spends one credit in state 5.
                networkState = adCredit <= 0 ? 1 : 5;
                break;
            case 1:
                // checkSubscription returns 2, 3 or 4; only 2 goes on, loading credit on the next
                // call.
                networkState = checkSubscription();
                if (networkState == 4) {
                }
                break;
            case 2:
                loadAdCredit();
                networkState = 5;
                break;
            case 5:
                // scoreBytes is non-null here on both routes in: read from the record, or
                // allocated by checkSubscription.
                --adCredit;

                // If the timeout has expired, or the phone's clock is unreasonably
                // far off the next confirmation timeout, reset the timeout.
                if (adTimeout < System.currentTimeMillis()
                        || adTimeout - Long.parseLong(midlet.getAppProperty("AGES-TIME")) >= System.currentTimeMillis()) {
                    adTimeout = 0L;
                }

                // Save the ad credit count
                saveScores();

                // 6 is final: later calls match no case and return true.
                networkState = 6;
                scoreBytes = null;
                break;
            default:
                break;
        }

        if (networkState == 6) {
            return true;
        }

        return false;
    }


    /**
     * Plays one game from start to game over or quit, then returns so run shows the menu again.
     * Each pass first handles flags set by keyPressed on the UI thread (quit, resume, start,
     * pause), then runs one system-paused, energy-distribution or normal frame. A normal frame
     * updates, paints synchronously with serviceRepaints and waits the rest of frameDelay on lock.
     */
    private void gameLoop() {
        if (quitting)
            return;

        // Cleared when a game starts, so the game over that follows runs enterHighScore exactly
        // once.
        boolean scoreEntered = true;

        gameOver = true;
        playerPaused = false;

        redrawNeeded = true;

        // rightSoftKey ends as Play and startRequested is set, so the first pass starts a game at
        // once.
        rightSoftKey = commandQuit;
        rightSoftLabel = strings[6];
        quitRequested = false;
        rightSoftKey = commandPlay;
        rightSoftLabel = strings[3];
        startRequested = true;

        while (!quitting) {
            // Sleep command or canvas hidden: block on lock until showNotify or stopGame calls
            // notifyAll.
            if (pausedByKey || hidden) {
                waitFrame(Integer.MAX_VALUE);
                continue;
            }

            if (quitRequested) {
                quitRequested = false;
                leftSoftKey = 0;
                rightSoftKey = 0;
                leftSoftKey = commandNo;
                leftSoftLabel = strings[10];
                resumeRequested = false;
                rightSoftKey = commandYes;
                rightSoftLabel = strings[9];
                exitRequested = false;
                previousState = state;
                // State 5 draws the confirmation dialog; the loop below spins on repaint until
                // keyPressed reports Yes or No.
                state = 5;
                quitFromPause = false;

                while (!resumeRequested && !exitRequested) {
                    repaint();
                }

                if (exitRequested) {
                    rightSoftKey = 0;
                    leftSoftKey = 0;

                    pausedGame = false;
                    // Leaving the loop returns to run, which shows the menu; no high score is
                    // entered on this path.
                    break;
                }
                if (resumeRequested) {
                    rightSoftKey = 0;
                    rightSoftKey = commandQuit;
                    // Labels follow the pause kind: a system pause offers Revive and Quit,
                    // otherwise Resume and Quit.
                    if (pausedGame) {
                        rightSoftLabel = strings[12];
                        leftSoftLabel = strings[11];
                    } else {
                        rightSoftLabel = strings[6];
                        leftSoftLabel = strings[2];
                    }

                    quitRequested = false;
                    leftSoftKey = 0;
                    leftSoftKey = commandResume;
                    resumeSelected = false;
                    state = previousState;
                }
            }

            // Resume clears the system pause if set, otherwise the player pause; if a player pause
            // is still set afterwards its soft keys are restored, else play resumes with Pause on
            // the left key.
            if (resumeSelected) {
                if (pausedGame) {
                    pausedGame = false;
                } else
                    playerPaused = false;

                if (playerPaused) {
                    rightSoftKey = commandQuit;
                    rightSoftLabel = strings[6];
                    quitRequested = false;
                    leftSoftKey = commandResume;
                    leftSoftLabel = strings[2];
                    resumeSelected = false;
                } else {
                    resumeSelected = false;
                    rightSoftKey = 0;
                    leftSoftKey = 0;
                    leftSoftKey = commandPause;
                    leftSoftLabel = strings[4];
                    pauseSelected = false;
                }
            }

            // Start begins a new game unless a player pause is set, in which case it only clears
            // the pause.
            if (startRequested) {
                startRequested = false;
                rightSoftKey = 0;
                leftSoftKey = commandPause;
                leftSoftLabel = strings[4];
                pauseSelected = false;
                if (playerPaused) {
                    playerPaused = false;
                } else {
                    scoreEntered = false;
                    resetGame();
                }
            }

            if (pauseSelected) {
                pauseSelected = false;
                if (!gameOver) {
                    rightSoftKey = commandQuit;
                    rightSoftLabel = strings[6];
                    quitRequested = false;
                    leftSoftKey = commandResume;
                    leftSoftLabel = strings[2];
                    resumeSelected = false;
                    playerPaused = true;
                }
            }

            // After game over, wait up to 2 s (or until notified) so the Game Over message stays
            // visible, then take initials once and leave the loop.
            if (gameOver) {
                waitFrame(2000);
            }

            if (gameOver && !scoreEntered) {
                scoreEntered = true;
                enterHighScore();
            }

            if (gameOver)
                break;

            if (!hidden && !gameOver) {
                // System pause: keep repainting the Paused screen at the frame rate without
                // updating the game.
                if (pausedGame) {
                    long ticks = System.currentTimeMillis();
                    repaint();
                    serviceRepaints();
                    waitFrame((int) (frameDelay - (System.currentTimeMillis() - ticks)));
                    continue;
                }

                // Player pause: the inner loop reads the arrow keys about every 2 ms so energy
                // moves smoothly between the bars, until resume, quit or a system pause.
                if (playerPaused) {
                    while (!resumeSelected && !quitRequested && !pausedGame) {
                        long pauseTicks = System.currentTimeMillis();
                        updateEnergy();
                        redrawNeeded = true;
                        repaint();
                        waitFrame((int) (2L - (System.currentTimeMillis() - pauseTicks)));
                    }
                    continue;
                }

                long ticks = System.currentTimeMillis();
                updateGame();
                repaint();
                serviceRepaints();
                // Waits only the remainder of frameDelay: a 30 ms update and paint leaves 70 ms,
                // and an overrun gives a time of 0 or less, which waitFrame skips.
                waitFrame((int) (frameDelay - (System.currentTimeMillis() - ticks)));
                ++frameCount;

                // The game ended during this frame: offer Play; the next pass handles the
                // game-over wait and score entry.
                if (gameOver) {
                    leftSoftKey = 0;
                    rightSoftKey = commandPlay;
                    rightSoftLabel = strings[3];
                    startRequested = false;
                }
                continue;
            }

            if (!hidden) {
                redrawNeeded = true;
                repaint();
            }

            waitFrame(Integer.MAX_VALUE);
        }
        // No soft keys are left active once the game is over.
        leftSoftKey = 0;
        rightSoftKey = 0;
        leftSoftKey = 0;
    }


    /**
     * Runs the main menu until Play is chosen (returning to run, which starts gameLoop) or exit is
     * confirmed (the MIDlet is destroyed). About, Help and High Scores each show an alert over the
     * canvas and block until showNotify wakes the thread on return.
     */
    private void menuLoop() {
        state = 1;
        redrawNeeded = true;
        rightSoftKey = commandExit;
        rightSoftLabel = strings[5];
        exitSelected = false;
        while (!quitting) {
            long menuTicks = System.currentTimeMillis();
            // Collects this frame's input, read through the press counts below.
            controls.endFrame();

            // Each press this frame moves one entry, keeping menuIndex within 0 to 3.
            for (int i = controls.down.getLastPressCount(); i > 0; --i) {
                if (menuIndex < 3)
                    ++menuIndex;
            }

            for (int i = controls.up.getLastPressCount(); i > 0; --i) {
                if (menuIndex > 0)
                    --menuIndex;
            }

            // menuChoice stays -1 on frames without fire, which lets drawFrame draw the menu.
            if (controls.fire.getLastPressCount() != 0)
                menuChoice = menuIndex;
            else
                menuChoice = -1;

            if (exitSelected) {
                leftSoftKey = 0;
                leftSoftKey = commandNo;
                leftSoftLabel = strings[10];
                resumeRequested = false;
                rightSoftKey = commandYes;
                rightSoftLabel = strings[9];
                exitRequested = false;
                state = 5;
                // Selects the exit-game wording in the dialog.
                quitFromPause = true;

                while (!resumeRequested && !exitRequested) {
                    repaint();
                }

                if (exitRequested) {
                    midlet.destroyApp(false);
                    midlet.notifyDestroyed();
                    break;
                }
                if (resumeRequested) {
                    rightSoftKey = 0;
                    leftSoftKey = 0;
                    rightSoftKey = commandExit;
                    rightSoftLabel = strings[5];
                    exitSelected = false;
                    state = 1;
                }
            }

            // Play: return to run, which calls gameLoop next.
            if (menuChoice == 0) {
                break;
            }
            switch (menuChoice) {
                case 1: {
                    redrawNeeded = true;
                    repaint();
                    serviceRepaints();
                    String aboutString = wrapText(aboutText);
                    alert = new Alert(new StringBuffer().append(strings[25]).append(" ...").toString(), aboutString, null, null);
                    alert.setTimeout(Alert.FOREVER);
                    // Passing this canvas as the next displayable brings the game back after the
                    // alert is dismissed; showNotify then ends the wait below.
                    display.setCurrent(alert, this);
                    waitFrame(Integer.MAX_VALUE);
                    break;
                }
                case 2: {
                    redrawNeeded = true;
                    repaint();
                    serviceRepaints();
                    String helpString = wrapText(helpText);
                    alert = new Alert(new StringBuffer().append(strings[23]).append(" ").append(strings[26]).toString(), helpString, null, null);
                    alert.setTimeout(Alert.FOREVER);
                    display.setCurrent(alert, this);
                    waitFrame(Integer.MAX_VALUE);
                    break;
                }
                case 3:
                    buildScoreTable();
                    alert = new Alert(strings[27], scoreTable, null, null);
                    alert.setTimeout(Alert.FOREVER);
                    display.setCurrent(alert, this);
                    waitFrame(Integer.MAX_VALUE);
                    break;
                case 4:
                    toggleFlag = !toggleFlag;
                    break;
                default:
                    break;
            }
            // Frame pacing as in gameLoop; the remaining time is waited on lock.
            if (menuChoice != 4) {
                repaint();
                waitFrame((int) (frameDelay - (System.currentTimeMillis() - menuTicks)));
                ++frameCount;
            }
        }

        leftSoftKey = 0;
    }


    /**
     * Moves each active star by its velocity in fixedScale units and respawns it once its pixel
     * position leaves 0 to 180 by 0 to 144.
     */
    private void moveStars() {
        for (int i = 0; i < 12; ++i) {
            if (stars[i][1] != 0) {
                stars[i][3] += stars[i][0];
                stars[i][4] += stars[i][2];

                if (stars[i][3] < 0 || stars[i][3] / fixedScale > 180 || stars[i][4] < 0 || stars[i][4] / fixedScale > 144)
                    resetStar(i);
            }
        }
    }


    /**
     * Draws ships in size order 0, 1, 2 so larger ships overlap smaller ones. It also advances
     * explosions: particles move and darken, the explosion counter drops once per paint, and at
     * zero removeShip runs, so explosion length and battle end follow the paint rate.
     */
    private void drawShips(Graphics g) {
        for (int type = 0; type < 3; ++type) {
            for (int i = 0; i < 4; ++i) {
                if (ships[i][1] != 0 && ships[i][12] == type) {
                    // Exploding: image 1 while the counter is 10 or 9, image 2 at 8 or 7, then
                    // only particles.
                    if (ships[i][9] == 1) {
                        if (ships[i][10] > 8) {
                            g.drawImage(explosionImage1, ships[i][3] * scaleNumerator / scaleDenominator, ships[i][4] * scaleNumerator / scaleDenominator, Graphics.VCENTER | Graphics.HCENTER);
                        } else if (ships[i][10] > 6) {
                            g.drawImage(explosionImage2, ships[i][3] * scaleNumerator / scaleDenominator, ships[i][4] * scaleNumerator / scaleDenominator, Graphics.VCENTER | Graphics.HCENTER);
                        }
                        for (int j = 0; j < 6; ++j) {
                            g.setColor(explosionParticles[j][2]);
                            g.drawLine(explosionParticles[j][0] * scaleNumerator / scaleDenominator, explosionParticles[j][1] * scaleNumerator / scaleDenominator,
                                    (explosionParticles[j][0] + explosionParticles[j][3]) * scaleNumerator / scaleDenominator, (explosionParticles[j][1] + explosionParticles[j][4]) * scaleNumerator / scaleDenominator);

                            explosionParticles[j][0] += explosionParticles[j][3];
                            explosionParticles[j][1] += explosionParticles[j][4];

                            explosionParticles[j][2] -= 0x181818;
                        }
                        if (--ships[i][10] <= 0) {
                            removeShip(i);
                        }
                        continue;
                    }
                    // animFrame cycles 0, 1, 2.
                    if (++animFrame > 2)
                        animFrame = 0;
                    Image img;
                    if (ships[i][12] == 0) {
                        if (animFrame == 0)
                            img = ship16Frame1;
                        else if (animFrame == 1)
                            img = ship16Frame2;
                        else
                            img = ship16Frame3;
                    } else if (ships[i][12] == 1) {
                        if (animFrame == 0)
                            img = ship24Frame1;
                        else if (animFrame == 1)
                            img = ship24Frame2;
                        else
                            img = ship24Frame3;
                    } else {
                        if (animFrame == 0)
                            img = ship32Frame1;
                        else if (animFrame == 1)
                            img = ship32Frame2;
                        else
                            img = ship32Frame3;
                    }
                    g.drawImage(img, ships[i][3] * scaleNumerator / scaleDenominator, ships[i][4] * scaleNumerator / scaleDenominator, Graphics.VCENTER | Graphics.HCENTER);
                }
            }
        }
    }


    /**
     * Draws the background for the current state; drawFrame adds the rest. State 4 is the loading
     * screen, 3 the title, 2 the grid and other playing states a black field, while dialogs,
     * pauses, game over and the level banner get white.
     */
    private void drawScreen(Graphics g) {
        if (state == 4) {
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            if (logoImage == null) try {
                logoImage = Image.createImage("/segalogo180.png");
            } catch (IOException ioe) {
            }

            // Undoes the offset translation so the loading screen is laid out against the whole
            // canvas; it is restored before returning.
            g.translate(-offsetX, -offsetY);
            g.setClip(0, 0, getWidth(), getHeight());
            // Each loading paint adds 2; run keeps repainting until this passes 100, i.e. after 51
            // paints.
            logoProgress += 2;

            // Images load only on the first loading paint, when the counter first reaches 2.
            if (logoProgress == 2) try {
                flashSmallImage = Image.createImage("/ab1.png");
                flashBigImage = Image.createImage("/ab2.png");
                shieldIcon = Image.createImage("/shieldicon.png");
                targetIcon = Image.createImage("/targeticon.png");
                weaponIcon = Image.createImage("/weaponicon.png");
                explosionImage1 = Image.createImage("/explo1.png");
                explosionImage2 = Image.createImage("/explo2.png");
                shipWhiteIcon = Image.createImage("/shipicon-wht.png");
                shipRedIcon = Image.createImage("/shipicon-red.png");
                shipGreenIcon = Image.createImage("/shipicon-grn.png");
                shipOrangeIcon = Image.createImage("/shipicon-org.png");
                shipYellowIcon = Image.createImage("/shipicon-yel.png");
                cursorImage = Image.createImage("/cursor.png");
                baseWhiteImage = Image.createImage("/base-wht.png");
                baseRedImage = Image.createImage("/base-red.png");
                baseYellowImage = Image.createImage("/base-yel.png");
                baseGreenImage = Image.createImage("/base-grn.png");
                baseOrangeImage = Image.createImage("/base-org.png");
                starImage = Image.createImage("/star.png");
                Image.createImage("/target1.png");
                Image.createImage("/target2.png");
                ship16Frame1 = Image.createImage("/ship_16_01.png");
                ship16Frame2 = Image.createImage("/ship_16_02.png");
                ship16Frame3 = Image.createImage("/ship_16_03.png");
                ship24Frame1 = Image.createImage("/ship_24_01.png");
                ship24Frame2 = Image.createImage("/ship_24_02.png");
                ship24Frame3 = Image.createImage("/ship_24_03.png");
                ship32Frame1 = Image.createImage("/ship_32_01.png");
                ship32Frame2 = Image.createImage("/ship_32_02.png");
                ship32Frame3 = Image.createImage("/ship_32_03.png");
                titleImage = Image.createImage("/title.png");
                badgeImage = Image.createImage("/SEGA-176.png");
                hexagonImage = Image.createImage("/hexagon.png");
                redRightImage = Image.createImage("/redrt.png");
                redLeftImage = Image.createImage("/redlt.png");
                yellowRightImage = Image.createImage("/yellowrt.png");
                yellowLeftImage = Image.createImage("/yellowlt.png");
                greenRightImage = Image.createImage("/greenrt.png");
                greenLeftImage = Image.createImage("/greenlt.png");
                orangeRightImage = Image.createImage("/orangert.png");
                orangeLeftImage = Image.createImage("/orangelt.png");
                whiteRightImage = Image.createImage("/whitert.png");
                whiteLeftImage = Image.createImage("/whitelt.png");
            } catch (IOException e) {
                // An IOException stops the remaining images in the list from loading; only a
                // message is printed.
                if (e.getMessage() != null)
                    System.out.println(e.getMessage());
                else
                    System.out.println(" png file read failed");
            }

            g.setColor(0);
            int width = getWidth();
            int height = getHeight();

            g.fillRect(0, 0, width, height);
            g.drawImage(logoImage, width / 2, 15, Graphics.TOP | Graphics.HCENTER);
            g.setColor(0xffffff);
            g.drawString("ACME GAMES", width / 2, height / 2 - 8, Graphics.BOTTOM | Graphics.HCENTER);
            g.drawString(strings[14], width / 2, height / 2 + 12 + 10, Graphics.TOP | Graphics.HCENTER);
            g.drawString("Powered by Lumen", width / 2, height - 5, Graphics.BOTTOM | Graphics.HCENTER);
            g.fillRect((width - 100) / 2, height / 2, 100, 12);
            g.setColor(0xff8040);
            // The bar is never drawn wider than 98 pixels, so it stays inside its 100-pixel frame.
            if (logoProgress <= 98) {
                g.fillRect((width - 100) / 2 + 1, height / 2 + 1, logoProgress, 10);
            } else {
                g.fillRect((width - 100) / 2 + 1, height / 2 + 1, 98, 10);
            }
            g.translate(offsetX, offsetY);
            return;
        }
        if (state == 3) {
            g.setColor(178, 204, 219);
            g.fillRect(0, 0, 180, 52);
            g.setColor(72, 82, 144);
            g.fillRect(0, 52, 180, 92);
            g.drawImage(titleImage, 90, 72, Graphics.VCENTER | Graphics.HCENTER);
            g.drawImage(badgeImage, 90, 72 + titleImage.getHeight() / 2 - badgeImage.getHeight(), Graphics.TOP | Graphics.HCENTER);
            return;
        }

        // Playing views: the grid on black with cell hexagons and base markers, otherwise a black
        // field for the space view.
        if (state != 5 && !gameOver && !playerPaused && !levelIntro) {
            if (state == 2) {
                g.setColor(0);
                g.fillRect(0, 0, 180, 144);

                for (int i = 0; i < 25; ++i) {
                    g.drawImage(hexagonImage, cells[i][0] * scaleNumerator / scaleDenominator, cells[i][1] * scaleNumerator / scaleDenominator, Graphics.LEFT | Graphics.TOP);
                }

                for (int i = 0; i < 25; ++i) {
                    // Each cell's marker colour follows its enemy count; see drawBase.
                    drawBase(cells[i][2], cells[i][0], cells[i][1], g);
                }

                return;
            }

            g.setColor(0);
            g.fillRect(0, 0, 180, 144);
            return;
        }

        g.setColor(0xffffff);
        g.fillRect(0, 0, 180, 144);
    }


    /**
     * Shows the text for networkState, indexed from state 1: 1 connecting, 3 subscription problem,
     * 4 connection error, and empty text for 2. States 0, 5 and 6 leave only a black screen.
     */
    private void drawNetworkMessage(Graphics g) {
        final String[][] messages = {
                {"Now connecting..."},
                {""},
                {"Please check your", "subscription."},
                {"Connection", "Error."},
                {""},
        };

        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);

        if (networkState == 0 || networkState == 5 || networkState == 6)
            return;

        g.setColor(0xffffff);

        // Lines are 18 px apart and centred as a block; two lines on a 208 px high screen start at
        // (208 - 36) / 2 = 86.
        for (int i = messages[networkState - 1].length - 1; i >= 0; --i) {
            g.drawString(messages[networkState - 1][i],
                    screenWidth / 2,
                    (screenHeight - messages[networkState - 1].length * 18) / 2 + i * 18,
                    Graphics.HCENTER | Graphics.TOP);
        }
    }


    /**
     * Moves each of the eight beams one step per paint and draws the segment just covered; after
     * the third step it runs checkHits, so hits are resolved during painting.
     */
    private void drawBeams(Graphics g) {
        int x1, y1;

        if (beamStep == 3)
            return;

        ++beamStep;

        for (int i = 0; i < 8; ++i) {
            x1 = beams[i][2];
            y1 = beams[i][3];

            beams[i][2] += beams[i][0];
            beams[i][3] += beams[i][1];

            g.setColor(0x8cf6fa);
            g.drawLine(x1 * scaleNumerator / scaleDenominator, y1 * scaleNumerator / scaleDenominator, beams[i][2] * scaleNumerator / scaleDenominator, beams[i][3] * scaleNumerator / scaleDenominator);
        }

        if (beamStep == 3)
            checkHits();
    }


    /**
     * Converts stored fixedScale positions to pixels.
     */
    private void drawStars(Graphics g) {
        for (int i = 0; i < 12; ++i) {
            if (stars[i][1] != 0) {
                g.drawImage(starImage, stars[i][3] / fixedScale, stars[i][4] / fixedScale, Graphics.LEFT | Graphics.TOP);
            }
        }
    }


    /**
     * Draws the three energy bars, their icons and the score. Each bar fills value / 10 logical
     * units, at least 1 for any non-zero value, inside a frame sized for 250; the red bar is never
     * narrower than 1. Example: shield 125 fills 12 units, drawn 18 px wide.
     */
    private void drawHud(Graphics g) {
        g.drawImage(shieldIcon, 1 * scaleNumerator / scaleDenominator, 4 * scaleNumerator / scaleDenominator, Graphics.LEFT | Graphics.TOP);
        g.drawImage(weaponIcon, 110 * scaleNumerator / scaleDenominator, 2 * scaleNumerator / scaleDenominator, Graphics.LEFT | Graphics.TOP);
        g.drawImage(targetIcon, 110 * scaleNumerator / scaleDenominator, 11 * scaleNumerator / scaleDenominator, Graphics.LEFT | Graphics.TOP);

        // Base energy
        int n = (baseEnergy == 0 ? 0 : Math.max(baseEnergy / 10, 1));
        g.setColor(0x00ff00);
        g.fillRect(11 * scaleNumerator / scaleDenominator, 4 * scaleNumerator / scaleDenominator, n * scaleNumerator / scaleDenominator, 6 * scaleNumerator / scaleDenominator);
        g.setColor(0x808080);
        g.drawRect(10 * scaleNumerator / scaleDenominator, 4 * scaleNumerator / scaleDenominator, 250 * scaleNumerator / scaleDenominator / 10, 6 * scaleNumerator / scaleDenominator);

        // Shield energy
        int n2 = (shieldEnergy == 0 ? 0 : Math.max(shieldEnergy / 10, 1));
        g.setColor(0x0000ff);
        g.fillRect(81 * scaleNumerator / scaleDenominator, 2 * scaleNumerator / scaleDenominator, n2 * scaleNumerator / scaleDenominator, 6 * scaleNumerator / scaleDenominator);
        g.setColor(0x808080);
        g.drawRect(80 * scaleNumerator / scaleDenominator, 2 * scaleNumerator / scaleDenominator, 250 * scaleNumerator / scaleDenominator / 10, 6 * scaleNumerator / scaleDenominator);

        // Target energy
        g.setColor(0xff0000);
        g.fillRect(80 * scaleNumerator / scaleDenominator, 10 * scaleNumerator / scaleDenominator, Math.max(targetEnergy / 10, 1) * scaleNumerator / scaleDenominator, 6 * scaleNumerator / scaleDenominator);
        g.setColor(0x808080);
        g.drawRect(80 * scaleNumerator / scaleDenominator, 10 * scaleNumerator / scaleDenominator, 250 * scaleNumerator / scaleDenominator / 10, 6 * scaleNumerator / scaleDenominator);

        // Score, zero padded to five digits
        g.setColor(0xff0000);
        String scoreString = String.valueOf(score);
        // Pads to five digits: 350 gives "00" + "350"; scores of five or more digits get no
        // padding.
        g.drawString("00000".substring(Math.min(scoreString.length(), 5)).concat(scoreString), 38 * scaleNumerator / scaleDenominator, 0 * scaleNumerator / scaleDenominator, Graphics.LEFT | Graphics.TOP);
    }


    /**
     * Also sets cursorSize from targetEnergy, which fireBeams, checkHits and the chain radius in
     * updateShips use: 20 gives 4, 125 gives 11 and 250 gives 19 units.
     */
    private void drawCursor(Graphics g) {
        g.setColor(0xff0000);
        g.setStrokeStyle(Graphics.DOTTED);
        cursorSize = targetEnergy / 15 + 3;
        g.drawRect((targetX - cursorSize / 2) * scaleNumerator / scaleDenominator,
                (targetY - cursorSize / 2) * scaleNumerator / scaleDenominator,
                cursorSize * scaleNumerator / scaleDenominator, cursorSize * scaleNumerator / scaleDenominator);
        g.setStrokeStyle(Graphics.SOLID);
    }


    private void drawCenteredText(Graphics g, int color, String text, int y) {
        drawOutlinedText(g, color, text, getWidth() / 2, y, Graphics.TOP | Graphics.HCENTER);
    }


    /**
     * Draws the text four times one pixel off in dark grey, then once on top in the requested
     * colour, giving a one-pixel outline.
     */
    private static void drawOutlinedText(Graphics g, int color, String text, int x, int y, int anchor) {
        g.setColor(0x404040);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);

        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }


    /**
     * Moves enemy tokens one cell at a time toward the nearer base. When a token's countdown runs
     * out it restarts at missileDelay; a token already on its base drains 1 base energy per move
     * tick, otherwise it leaves its cell for a neighbor and both cell counts are updated.
     */
    private void updateMissiles() {
        for (int i = 0; i < 256; ++i) {
            if (missiles[i][1] != 0 && --missiles[i][2] <= 0) {
                int dest;

                byte currentCell = missiles[i][0];
                // With two bases, the strictly nearer one by approxDistance wins and a tie goes to
                // the second base.
                if (secondBase == -1) {
                    dest = homeBase;
                } else {
                    int d0 = approxDistance(cells[currentCell][0] - cells[homeBase][0], cells[currentCell][1] - cells[homeBase][1]);
                    if (d0 < approxDistance(cells[currentCell][0] - cells[secondBase][0], cells[currentCell][1] - cells[secondBase][1]))
                        dest = homeBase;
                    else
                        dest = secondBase;
                }
                // Restart timer
                missiles[i][2] = (byte) missileDelay;

                if (currentCell == dest) {
                    drainEnergy(1);
                } else {
                    --cells[currentCell][2];
                    byte nextCell;
                    // Same column: slot 0 if the base lies above (smaller y), otherwise slot 3.
                    if (cells[currentCell][0] == cells[dest][0]) {
                        if (cells[currentCell][1] > cells[dest][1]) {
                            nextCell = (byte) neighbors[currentCell][0];
                        } else {
                            nextCell = (byte) neighbors[currentCell][3];
                        }
                    } else if (cells[currentCell][0] > cells[dest][0]) {
                        // Base to the left: use whichever of slots 4 and 5 exists, or pick between
                        // them; nextRandom(100) > 50 holds for 49 of its 100 values.
                        if (neighbors[currentCell][4] == -1) {
                            nextCell = (byte) neighbors[currentCell][5];
                        } else if (neighbors[currentCell][5] == -1) {
                            nextCell = (byte) neighbors[currentCell][4];
                        } else if (nextRandom(100) > 50) {
                            nextCell = (byte) neighbors[currentCell][4];
                        } else {
                            nextCell = (byte) neighbors[currentCell][5];
                        }
                    } else {
                        // Base to the right: the same choice between slots 1 and 2.
                        if (neighbors[currentCell][1] == -1) {
                            nextCell = (byte) neighbors[currentCell][2];
                        } else if (neighbors[currentCell][2] == -1) {
                            nextCell = (byte) neighbors[currentCell][1];
                        } else if (nextRandom(100) > 50) {
                            nextCell = (byte) neighbors[currentCell][1];
                        } else {
                            nextCell = (byte) neighbors[currentCell][2];
                        }
                    }

                    ++cells[nextCell][2];
                    missiles[i][0] = nextCell;
                }
            }
        }
    }


    /**
     * Holding up or right moves one unit from shield to target, down or left one unit back;
     * neither bar gives below 20 or takes above 250, so values starting in 20 to 250 stay there.
     */
    private void updateEnergy() {
        controls.endFrame();

        if ((controls.up.getWasDown() || controls.right.getWasDown()) && shieldEnergy > 20 && targetEnergy < 250) {
            --shieldEnergy;
            ++targetEnergy;
        }

        if ((controls.down.getWasDown() || controls.left.getWasDown()) && shieldEnergy < 250 && targetEnergy > 20) {
            ++shieldEnergy;
            --targetEnergy;
        }
    }


    /**
     * Draws a cell's marker coloured by enemy count: 0 white, 1 to 10 green, 11 to 25 yellow, 26
     * to 58 orange, 59 or more red; drawFrame uses the same bands for its icons. The filled block
     * between the two halves takes the same colour and is placed in pixels, not scaled.
     */
    private void drawBase(int count, int x, int y, Graphics g) {
        int bx_left = x * scaleNumerator / scaleDenominator + 4;
        int bx_right = x * scaleNumerator / scaleDenominator + 24;
        int by = y * scaleNumerator / scaleDenominator + 7;
        if (count == 0) {
            // no enemies
            g.setColor(0xffffff);
            g.drawImage(whiteLeftImage, bx_left, by, Graphics.LEFT | Graphics.TOP);
            g.drawImage(whiteRightImage, bx_right, by, Graphics.LEFT | Graphics.TOP);
        } else if (count < 11) {
            // few enemies
            g.setColor(0x00ff00);
            g.drawImage(greenLeftImage, bx_left, by, Graphics.LEFT | Graphics.TOP);
            g.drawImage(greenRightImage, bx_right, by, Graphics.LEFT | Graphics.TOP);
        } else if (count < 26) {
            // medium number of enemies
            g.setColor(0xffff00);
            g.drawImage(yellowLeftImage, bx_left, by, Graphics.LEFT | Graphics.TOP);
            g.drawImage(yellowRightImage, bx_right, by, Graphics.LEFT | Graphics.TOP);
        } else if (count < 59) {
            // many enemies
            g.setColor(0xffa653);
            g.drawImage(orangeLeftImage, bx_left, by, Graphics.LEFT | Graphics.TOP);
            g.drawImage(orangeRightImage, bx_right, by, Graphics.LEFT | Graphics.TOP);
        } else {
            // very many enemies
            g.setColor(0xff0000);
            g.drawImage(redLeftImage, bx_left, by, Graphics.LEFT | Graphics.TOP);
            g.drawImage(redRightImage, bx_right, by, Graphics.LEFT | Graphics.TOP);
        }
        g.fillRect(x * scaleNumerator / scaleDenominator + 9, y * scaleNumerator / scaleDenominator + 4, 15, 23);
    }


    /**
     * One game tick. Input is gathered first, the pound key flips toggleFlag when enabled, and
     * nothing else moves during the level banner. The grid view handles shield refill, selection,
     * cursor moves and token movement; the space view handles target moves and firing, stars and
     * ships, and key 1 switches to the grid view.
     */
    private void updateGame() {
        controls.endFrame();

        if (toggleEnabled && controls.keyPound.getLastPressCount() != 0)
            toggleFlag = !toggleFlag;

        if (levelIntro)
            return;

        if (state == 2) {
            regenShield();
            selectBase();
            moveCursorByKeys();
            updateMissiles();
            return;
        }

        updateInput();
        moveStars();
        updateShips();

        if (controls.key1.getLastPressCount() > 0)
            state = 2;
    }


    private void endGame() {
        gameOver = true;
    }


    /**
     * difficulty and level start at 0 because startWave raises both before use, making the first
     * wave level 1 at difficulty 1.
     */
    private void resetGame() {
        score = 0;

        difficulty = 0;
        level = 0;
        waveIndex = 0;

        baseEnergy = 250;

        shieldEnergy = 125;
        targetEnergy = 125;

        gameOver = false;

        startWave();
    }


    /**
     * Big-endian int from four bytes, each masked to 0..255 so sign bits do not spread; the
     * inverse of writeInt.
     */
    private static int readInt(byte[] buf, int start) {
        return ((buf[start] & 0xff) << 24) + ((buf[start + 1] & 0xff) << 16) + ((buf[start + 2] & 0xff) << 8) + (buf[start + 3] & 0xff);
    }


    /**
     * Makes gameLoop block on its next pass and keyPressed ignore keys, other than recording the
     * code, until showNotify.
     */
    protected final void hideNotify() {
        hidden = true;
    }


    /**
     * Lets the player enter initials when the score beats the fifth entry, then inserts it, saves,
     * and shows the table in an alert. The entry loop runs at twice frameDelay until Done sets
     * initialsDone.
     */
    private void enterHighScore() {
        if (score <= highScores[4])
            return;

        state = 7;
        redrawNeeded = true;
        rightSoftKey = 0;
        rightSoftKey = commandDone;
        rightSoftLabel = strings[8];
        initialsDone = false;

        while (!initialsDone) {
            long ticks = System.currentTimeMillis();
            controls.endFrame();

            if (controls.left.getLastPressCount() > 0) {
                // Left and right wrap between the three letters.
                if (--initialIndex == -1)
                    initialIndex = 2;
            }

            if (controls.right.getLastPressCount() > 0) {
                if (++initialIndex == 3)
                    initialIndex = 0;
            }

            if (controls.up.getWasDown()) {
                // '[' follows 'Z' and '@' precedes 'A', so letters cycle through A to Z.
                if (++initials[initialIndex] == '[')
                    initials[initialIndex] = 'A';
            }

            if (controls.down.getWasDown()) {
                if (--initials[initialIndex] == '@')
                    initials[initialIndex] = 'Z';
            }
            repaint();
            waitFrame((int) (frameDelay * 2 - (System.currentTimeMillis() - ticks)));
        }

        rightSoftKey = 0;
        String name = new String(initials);

        // Walking up from the bottom, every entry the score beats moves down one place and the
        // score takes its slot. Example: 500, 400, 300, 200, 100 with 350 ends as 500, 400, 350,
        // 300, 200, dropping 100.
        for (int k = 4; k >= 0; --k) {
            if (score > highScores[k]) {
                if (k != 4) {
                    highScores[k + 1] = highScores[k];
                    highScoreNames[k + 1] = highScoreNames[k];
                }
                highScores[k] = score;
                highScoreNames[k] = name;
            }
        }

        saveHighScores();
        buildScoreTable();
        alert = new Alert(strings[13], scoreTable, null, null);
        alert.setTimeout(Alert.FOREVER);
        // No next displayable is given, so the canvas returns after the alert and showNotify ends
        // the wait below.
        display.setCurrent(alert);
        waitFrame(Integer.MAX_VALUE);
        alert = null;
    }


    /**
     * Sets grid geometry, display and screen metrics, the off-screen buffer when needed, stored
     * high scores and the word-wrap setting; run calls it once after startup.
     */
    private void initScreen() {
        int i = 0;

        // 4 x 4 grid of cells
        int offset_y = 18;
        // Cells 0 to 15: x = 2 + 30 * column, y = 18 + 18 * row; e.g. cell 5 is at (32, 36).
        for (int row = 0; row < 4; ++row) {
            int offset_x = 2;

            for (int col = 0; col < 4; ++col) {
                cells[i][0] = offset_x;
                cells[i][1] = offset_y;

                offset_x += 30;
                ++i;
            }

            offset_y += 18;
        }

        // 3 x 3 grid of cells in between
        offset_y = 27;
        // Cells 16 to 24 are offset by half a step: x = 17 + 30 * column, y = 27 + 18 * row, e.g.
        // cell 16 at (17, 27).
        for (int row = 0; row < 3; ++row) {
            int offset_x = 17;

            for (int col = 0; col < 3; ++col) {
                cells[i][0] = offset_x;
                cells[i][1] = offset_y;

                ++i;
                offset_x += 30;
            }

            offset_y += 18;
        }
        display = Display.getDisplay(midlet);

        screenWidth = getWidth();
        screenHeight = getHeight();

        // Centres the 180 by 144 field; a screen narrower than 180 gives a negative offset.
        offsetX = (screenWidth - 180) / 2;
        offsetY = (screenHeight - 144) / 2;
        if (!isDoubleBuffered()) {
            offImage = Image.createImage(180, 144);
            offGraphics = offImage.getGraphics();
        }

        gameOver = true;

        loadHighScores();

        toggleEnabled = false;
        toggleFlag = true;

        try {
            // Integer.parseInt also throws NumberFormatException for a missing property, so the
            // default 95 applies then too.
            wordWrapPercent = Integer.parseInt(midlet.getAppProperty("Word-Wrap"));
        } catch (NumberFormatException nfe) {
            wordWrapPercent = 95;
        }
    }


    /**
     * Puts a new ship in the first free slot. Every seventh spawn picks a new even type, and
     * within the run the type alternates with the next odd one, which starts on the other side of
     * the screen. updateShips spawns only while fewer than 4 ships are active, so a free slot
     * exists.
     */
    private void spawnShip() {
        if (--spawnCounter < 0) {
            // Addition binds before &, so the sum is rounded down to even. Example: difficulty 3
            // gives 4 + 0..15, i.e. even types 4 to 18; the odd partner reaches at most 19, the
            // last row.
            spawnType = (difficulty - 1) * 2 + nextRandom(20 - (difficulty - 1) * 2) & 0xfffe;
            spawnCounter = 6;
        }

        int index = 0;
        while (index < 4 && ships[index][1] != 0)
            ++index;

        ships[index][1] = 1;
        ships[index][6] = 1;
        ships[index][9] = 0;
        ships[index][5] = spawnType + (spawnCounter & 1);
        ships[index][7] = 0;
        ships[index][12] = 0;
        ships[index][0] = shipTypes[ships[index][5]][0];
        ships[index][2] = shipTypes[ships[index][5]][1];
        ships[index][3] = shipTypes[ships[index][5]][4];
        ships[index][4] = shipTypes[ships[index][5]][5];
        ships[index][11] = fireInterval;
        ++activeEnemies;
    }


    /**
     * Frees all four slots without touching the enemy counters, which startLevel sets itself.
     */
    private void clearShips() {
        for (int i = 0; i < 4; ++i) {
            ships[i][1] = 0;
            ships[i][6] = 0;
            ships[i][7] = 0;
            ships[i][9] = 0;
        }
    }


    /**
     * Saves the cursor centre for checkHits and aims eight beams at the cursor corner on their own
     * side. Each step is a third of the distance, so three drawBeams steps bring a beam to its
     * corner, give or take integer rounding. Example: targetX 60, cursorSize 11 and start x 15
     * give dx (60 - 5 - 15) / 3 = 13.
     */
    private void fireBeams() {
        cursorCenterX = targetX;
        cursorCenterY = targetY;

        // Eight beams fly in from the screen corners to the cursor corners in three steps
        for (int i = 0; i < 8; ++i) {
            // Zero arms drawBeams for three steps and blocks firing again until they finish.
            beamStep = 0;

            switch (i) {
                case 0:
                    beams[i][2] = 15;
                    beams[i][3] = 0;
                    beams[i][0] = (targetX - cursorSize / 2 - beams[i][2]) / 3;
                    beams[i][1] = (targetY - cursorSize / 2 - beams[i][3]) / 3;
                    break;
                case 1:
                    beams[i][2] = 0;
                    beams[i][3] = 15;
                    beams[i][0] = (targetX - cursorSize / 2 - beams[i][2]) / 3;
                    beams[i][1] = (targetY - cursorSize / 2 - beams[i][3]) / 3;
                    break;
                case 2:
                    beams[i][2] = 165;
                    beams[i][3] = 0;
                    beams[i][0] = (targetX + cursorSize / 2 - beams[i][2]) / 3;
                    beams[i][1] = (targetY - cursorSize / 2 - beams[i][3]) / 3;
                    break;
                case 3:
                    beams[i][2] = 180;
                    beams[i][3] = 15;
                    beams[i][0] = (targetX + cursorSize / 2 - beams[i][2]) / 3;
                    beams[i][1] = (targetY - cursorSize / 2 - beams[i][3]) / 3;
                    break;
                case 4:
                    beams[i][2] = 0;
                    beams[i][3] = 129;
                    beams[i][0] = (targetX - cursorSize / 2 - beams[i][2]) / 3;
                    beams[i][1] = (targetY + cursorSize / 2 - beams[i][3]) / 3;
                    break;
                case 5:
                    beams[i][2] = 15;
                    beams[i][3] = 144;
                    beams[i][0] = (targetX - cursorSize / 2 - beams[i][2]) / 3;
                    beams[i][1] = (targetY + cursorSize / 2 - beams[i][3]) / 3;
                    break;
                case 6:
                    beams[i][2] = 165;
                    beams[i][3] = 144;
                    beams[i][0] = (targetX + cursorSize / 2 - beams[i][2]) / 3;
                    beams[i][1] = (targetY + cursorSize / 2 - beams[i][3]) / 3;
                    break;
                case 7:
                    beams[i][2] = 180;
                    beams[i][3] = 129;
                    beams[i][0] = (targetX + cursorSize / 2 - beams[i][2]) / 3;
                    beams[i][1] = (targetY + cursorSize / 2 - beams[i][3]) / 3;
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * Enters the space battle for a grid cell holding number enemies: beams idle, cursor at (60,
     * 48), stars restarted and ships cleared. State 6 makes drawFrame show the space view.
     */
    private void startLevel(int number) {
        beamStep = 3;
        spawnCounter = 0;

        enemiesLeft = number;

        state = 6;

        targetX = 60;
        targetY = 48;

        resetStars();
        activeEnemies = 0;
        clearShips();
    }


    /**
     * Restarts a star at the field centre (90, 72 pixels in fixedScale units) with one of nine
     * directions mirrored into a random quadrant, then pushes it 0 to 23 steps outward so stars do
     * not all start in the middle. Speed is the vector times 3/2, e.g. 100 becomes 150 units,
     * about 4 pixels per frame.
     */
    private void resetStar(int index) {
        stars[index][3] = 90 * fixedScale;
        stars[index][4] = 72 * fixedScale;
        stars[index][1] = 1;

        int i = nextRandom(9);
        switch (nextRandom(4)) {
            case 0:
                stars[index][0] = sparkVectors[i][0] * scaleNumerator / scaleDenominator;
                stars[index][2] = sparkVectors[i][1] * scaleNumerator / scaleDenominator;
                break;
            case 1:
                stars[index][0] = -sparkVectors[i][0] * scaleNumerator / scaleDenominator;
                stars[index][2] = sparkVectors[i][1] * scaleNumerator / scaleDenominator;
                break;
            case 2:
                stars[index][0] = sparkVectors[i][0] * scaleNumerator / scaleDenominator;
                stars[index][2] = -sparkVectors[i][1] * scaleNumerator / scaleDenominator;
                break;
            case 3:
                stars[index][0] = -sparkVectors[i][0] * scaleNumerator / scaleDenominator;
                stars[index][2] = -sparkVectors[i][1] * scaleNumerator / scaleDenominator;
                break;
            default:
                break;
        }
        stars[index][3] += nextRandom(16 * scaleNumerator / scaleDenominator) * stars[index][0];
        stars[index][4] += nextRandom(16 * scaleNumerator / scaleDenominator) * stars[index][2];
    }


    private void resetStars() {
        for (int i = 0; i < 12; ++i) {
            resetStar(i);
        }
    }


    /**
     * Runs on the UI thread: a soft key turns the command assigned to it into a flag that
     * gameLoop, menuLoop or enterHighScore polls, and every key is then passed to controls as
     * pressed.
     */
    protected final void keyPressed(int keyCode) {
        lastKey = keyCode;
        if (hidden)
            return;

        // left soft key
        if (keyCode == -6) {
            if (leftSoftKey == commandPause)
                pauseSelected = true;
            else if (leftSoftKey == commandNo)
                resumeRequested = true;
            else if (leftSoftKey == commandResume)
                resumeSelected = true;
            else if (leftSoftKey == commandSleep)
                pausedByKey = true;
            if (leftSoftKey == commandWake)
                pausedByKey = false;
        }

        // right soft key
        if (keyCode == -7) {
            if (rightSoftKey == commandDone)
                initialsDone = true;
            else if (rightSoftKey == commandExit)
                exitSelected = true;
            else if (rightSoftKey == commandQuit)
                quitRequested = true;
            else if (rightSoftKey == commandPlay)
                startRequested = true;
            else if (rightSoftKey == commandYes)
                exitRequested = true;
        }
        controls.onKey(keyCode, getGameAction(keyCode), true);
    }


    protected final void keyReleased(int keyCode) {
        if (hidden)
            return;

        controls.onKey(keyCode, getGameAction(keyCode), false);
    }


    /**
     * Sets up the next wave on the grid: clears all tokens, places the home base (plus a second at
     * difficulty 5), resets cursor and selection, reads seven wave values, scatters enemy tokens
     * over source cells and starts the level banner.
     */
    private void startWave() {
        ++level;

        if (difficulty < 5)
            ++difficulty;

        state = 2;

        for (int i = 0; i < 256; ++i)
            missiles[i][1] = 0;

        for (int i = 0; i < 25; ++i)
            cells[i][2] = 0;

        byte turns = 20;
        int number = 0;

        setHomeBase(nextRandom(25));

        if (difficulty == 5) {
            int i = nextRandom(25);
            // A clash with the home base moves the second base to the next cell, wrapping 24 to 0.
            if (i == homeBase)
                setSecondBase((i + 1) % 25);
            else
                setSecondBase(i);
        } else
            secondBase = -1;

        setCursorCell(1);
        setSelectedCell(0);

        // Past the last wave, repeat the last one
        if (waveData[waveIndex] == -1) {
            // Example: after the fifth wave waveIndex is 35, the -1 marker, and stepping back 7
            // rereads the fifth row at 28.
            waveIndex -= 7;
        }

        byte baseCount = waveData[waveIndex++];
        byte minShips = waveData[waveIndex++];
        byte shipRange = waveData[waveIndex++];

        missileDelay = waveData[waveIndex++];
        spawnInterval = waveData[waveIndex++];
        chargeTime = waveData[waveIndex++];
        fireInterval = waveData[waveIndex++];

        // Source cells come from nextRandom(24), so cell 24 is never one; the same cell may be
        // picked more than once.
        for (int j = 0; j < baseCount; ++j) {
            byte cell = 0;
            boolean select = true;

            // Pick a cell that is neither the home base nor next to it
            while (select) {
                cell = (byte) nextRandom(24);
                select = false;

                for (int side = 0; side < 6; ++side)
                    if (neighbors[cell][side] == homeBase)
                        select = true;

                if (cell == homeBase)
                    select = true;
            }

            // For the first row this is 3 source cells, each with 3 plus 0 to 2 tokens.
            int count = nextRandom(shipRange) + minShips;

            for (int k = 0; k < count; ++k) {
                ++cells[cell][2];

                missiles[number][0] = cell;
                // First move timers start at 20 and rise by one per token, so tokens begin moving
                // on successive ticks.
                missiles[number][2] = turns;
                missiles[number][1] = 1;
                ++number;
                ++turns;
            }
        }

        // A 30-frame banner at stage 0 shows the level number before play.
        levelIntro = true;
        introTimer = 30;
        introStage = 0;
    }


    /**
     * Reads the stored table: 15 bytes of initials, three per entry, then five 3-byte big-endian
     * scores. stage records whether the store is open so the finally block closes it only when
     * opened and not yet closed. A store error turns storage off for the session and shows an
     * alert, then waits until the canvas is shown again.
     */
    private void loadHighScores() {
        if (storageFailed)
            return;

        int stage = 0;
        int error = 0;

        try {
            recordStore = RecordStore.openRecordStore("spacex", true);
            stage = 1;
            // No records yet: the constructor's defaults stay.
            if (recordStore.getNumRecords() != 0) {
                stage = 2;
                scoreRecord = recordStore.getRecord(1);
                int pos = 0;

                for (int i = 0; i < 5; ++i) {
                    highScoreNames[i] = new String(scoreRecord, pos, 3);
                    pos += 3;
                }

                for (int i = 0; i < 5; ++i) {
                    highScores[i] = 0;

                    for (int b = 0; b < 3; ++b)
                        highScores[i] = highScores[i] << 8 | scoreRecord[pos++] & 0xff;
                }
            }
            stage = 5;
            recordStore.closeRecordStore();
        } catch (RecordStoreFullException e) {
            error = 2;
        } catch (RecordStoreException e) {
            error = 1;
        } finally {
            if (stage != 0 && stage != 5)
                try {
                    recordStore.closeRecordStore();
                } catch (RecordStoreException e) {
                }
        }

        if (error != 0) {
            storageFailed = true;

            String message;

            if (error == 1) {
                message = "Error loading high score list. " +
                        "The list will not be kept between sessions";
            } else {
                message = "Persistent storage is full. " +
                        "The list will not be kept between sessions";
            }

            alert = new Alert("Load Error", message, null, AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER);
            display.setCurrent(alert);

            waitFrame(Integer.MAX_VALUE);
            alert = null;
        }
    }


    /**
     * Moves the grid cursor to a neighbor cell. If several arrows were pressed this frame the last
     * test wins: down over up over right over left. Right tries slot 1 then 2, left slot 5 then 4;
     * with no neighbor the cursor stays.
     */
    private void moveCursorByKeys() {
        int direction = -1;

        if (controls.left.getLastPressCount() > 0)
            direction = 3;
        if (controls.right.getLastPressCount() > 0)
            direction = 1;
        if (controls.up.getLastPressCount() > 0)
            direction = 0;
        if (controls.down.getLastPressCount() > 0)
            direction = 2;

        if (direction == -1)
            return;

        int i = -1;

        switch (direction) {
            case 0:
                i = neighbors[cursorCell][0];
                break;

            case 1:
                i = neighbors[cursorCell][1];
                if (i == -1)
                    i = neighbors[cursorCell][2];
                break;

            case 2:
                i = neighbors[cursorCell][3];
                break;

            case 3:
                i = neighbors[cursorCell][5];
                if (i == -1)
                    i = neighbors[cursorCell][4];
                break;

            default:
                break;
        }

        if (i != -1)
            setCursorCell(i);
    }


    /**
     * Fire selects the cursor cell; a cell holding enemies starts a battle against that many,
     * while selecting an empty base cell lets regenShield refill energy.
     */
    private void selectBase() {
        if (controls.fire.getLastPressCount() > 0) {
            setSelectedCell(cursorCell);

            if (cells[selectedCell][2] != 0) {
                startLevel(cells[selectedCell][2]);
            }
        }
    }


    /**
     * Draws text centred in the 180-pixel field on a white box one pixel wider at each side; the
     * box height comes from fontHeight, captured at the first paint.
     */
    private void drawMessage(Graphics g, String message, int y, int color) {
        textWidth = font.stringWidth(message);

        g.setColor(0xffffff);
        g.fillRect((180 - textWidth) / 2 - 1, y, textWidth + 2, fontHeight);

        g.setColor(color);
        g.setFont(font);
        g.drawString(message, (180 - textWidth) / 2, y, Graphics.LEFT | Graphics.TOP);
    }


    /**
     * Runs on the UI thread. States 64 to 66 belong to startup: 64 runs one network step per
     * paint, 65 shows the splash for 3 s, and 66 lets run continue; offscreen stays null there, so
     * no soft keys are drawn. Other states draw either straight to the screen, translated and
     * clipped to the 180 by 144 field, or into offImage, which is then copied.
     */
    public final void paint(Graphics g) {
        Graphics offscreen = null;
        if (state == 0)
            return;
        if (state == 64) {
            display = Display.getDisplay(midlet);
            screenWidth = getWidth();
            screenHeight = getHeight();
            // The network step runs only when this property starts with Y; otherwise the splash is
            // skipped.
            if (midlet.getAppProperty("MIDxlet-Network").charAt(0) == 'Y') {
                if (updateNetwork()) {
                    startTime = System.currentTimeMillis();
                    state = 65;
                }
                drawNetworkMessage(g);
                waitFor(500L);
            } else {
                startTime = System.currentTimeMillis();
                state = 66;
            }
        }

        if (state == 65) {
            if (System.currentTimeMillis() - startTime > 3000L) {
                startTime = System.currentTimeMillis();
                state = 66;
            }

            drawSplash(g);
        }

        if (state != 64 && state != 65 && state != 66) {
            if (offImage == null) {
                offscreen = g;

                g.translate(offsetX, offsetY);
                offscreen.setClip(0, 0, 180, 144);
            } else
                offscreen = offGraphics;

            if (fontInit) {
                fontInit = false;

                font = g.getFont();
                fontHeight = font.getHeight();
            }
            drawFrame(offscreen);

            if (offImage == null)
                offscreen.translate(-offsetX, -offsetY);
            else
                g.drawImage(offImage, offsetX, offsetY, Graphics.LEFT | Graphics.TOP);

            // Fills the four white strips around the field, only when requested.
            if (redrawNeeded) {
                if (offImage == null)
                    g.setClip(0, 0, screenWidth, screenHeight);

                g.setColor(0xffffff);
                g.fillRect(0, 0, screenWidth, offsetY);
                g.fillRect(0, offsetY, offsetX, 144);
                g.fillRect(offsetX + 180, offsetY, screenWidth - (offsetX + 180), 144);
                g.fillRect(0, offsetY + 144, screenWidth, screenHeight - (offsetY + 144));
                redrawNeeded = false;
            }
        }
        if (state != 4)
            drawSoftKeys(offscreen);
    }


    /**
     * Draws the soft key labels on a white strip along the bottom of the canvas; a code of 0 hides
     * a label. The clip is widened first because paint limited it to the play field.
     */
    private void drawSoftKeys(Graphics g) {
        if (g == null) {
            return;
        }

        int fheight = g.getFont().getHeight();
        int width = getWidth();
        g.setClip(0, 0, 300, 300);
        g.setColor(255, 255, 255);
        g.fillRect(0, getHeight() - (fheight + 1), width, fheight + 1);

        // Draw soft key labels
        if (leftSoftKey != 0) {
            g.setColor(0);
            g.drawString(leftSoftLabel, 0, getHeight() - (fheight + 1), Graphics.LEFT | Graphics.TOP);
        }
        if (rightSoftKey != 0) {
            g.setColor(0);
            g.drawString(rightSoftLabel, getWidth(), getHeight() - (fheight + 1), Graphics.RIGHT | Graphics.TOP);
        }
    }


    /**
     * Adds the foreground for the current state on top of drawScreen's background: dialogs (5),
     * initials entry (7), the menu (1), then during play the HUD, game over, pause screens, level
     * banner, the grid view (2) or the space view. Game state also advances here, since
     * drawLevelIntro, drawShips and drawBeams update timers as they draw.
     */
    private void drawFrame(Graphics g) {
        drawScreen(g);

        if (state == 3 || state == 4) {
            return;
        }

        if (state == 5) {
            if (quitFromPause) {
                drawMessage(g, strings[15], 72 - fontHeight, 0);
                drawMessage(g, strings[16], 72, 0);
                return;
            }
            drawMessage(g, strings[15], 72 - fontHeight, 0);
            drawMessage(g, strings[17], 72, 0);
            return;
        }

        if (state == 7) {
            // initial entry prompt
            drawMessage(g, strings[18], 72 - fontHeight * 3, 0);
            drawMessage(g, strings[19], 72 - fontHeight * 2, 0);
            drawMessage(g, strings[20], 72 - fontHeight, 0);
            drawMessage(g, strings[21], 72, 0);
            drawMessage(g, strings[22], 72 + fontHeight, 0);

            g.setColor(0xffffff);
            g.fillRect(65, 72 + fontHeight * 2, 8, fontHeight);

            // print the three initials, the selected one in red
            g.setColor(0x000000);
            g.setFont(font);
            // Unselected letters go in black first, then the selected one in red, at x 78, 90 and
            // 102.
            if (initialIndex != 0)
                g.drawString(String.valueOf(initials[0]), 78, 72 + fontHeight * 2, Graphics.LEFT | Graphics.TOP);
            if (initialIndex != 1)
                g.drawString(String.valueOf(initials[1]), 90, 72 + fontHeight * 2, Graphics.LEFT | Graphics.TOP);
            if (initialIndex != 2)
                g.drawString(String.valueOf(initials[2]), 102, 72 + fontHeight * 2, Graphics.LEFT | Graphics.TOP);
            g.setColor(0xff0000);
            if (initialIndex == 0)
                g.drawString(String.valueOf(initials[0]), 78, 72 + fontHeight * 2, Graphics.LEFT | Graphics.TOP);
            if (initialIndex == 1)
                g.drawString(String.valueOf(initials[1]), 90, 72 + fontHeight * 2, Graphics.LEFT | Graphics.TOP);
            if (initialIndex == 2)
                g.drawString(String.valueOf(initials[2]), 102, 72 + fontHeight * 2, Graphics.LEFT | Graphics.TOP);

            return;
        }

        if (state == 1 && menuChoice == -1) {
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, getWidth() + 100, getHeight() + 100);
            // main menu
            drawMessage(g, strings[23], 72 - fontHeight * 3, 0x808080);
            drawMessage(g, strings[3], 72 - fontHeight * 2, 0);
            drawMessage(g, strings[25], 72 - fontHeight, 0);
            drawMessage(g, strings[26], 72, 0);
            drawMessage(g, strings[27], 72 + fontHeight, 0);
            if (toggleFlag)
                drawMessage(g, strings[28], 72 + fontHeight * 2, 0);
            else
                drawMessage(g, strings[29], 72 + fontHeight * 2, 0);

            g.setColor(0xff0000);
            switch (menuIndex) {
                case 0:
                    drawMessage(g, strings[24], 72 - fontHeight * 2, 0xff0000);
                    return;
                case 1:
                    drawMessage(g, strings[25], 72 - fontHeight, 0xff0000);
                    return;
                case 2:
                    drawMessage(g, strings[26], 72, 0xff0000);
                    return;
                case 3:
                    drawMessage(g, strings[27], 72 + fontHeight, 0xff0000);
                    return;
                case 4:
                    if (toggleFlag) {
                        drawMessage(g, strings[28], 72 + fontHeight * 2, 0xff0000);
                        return;
                    }
                    drawMessage(g, strings[29], 72 + fontHeight * 2, 0xff0000);
                    break;
                default:
                    break;
            }
            return;
        }

        if (state == 1) {
            return;
        }

        drawHud(g);

        if (gameOver) {
            drawMessage(g, strings[30], 72, 0);
            return;
        }
        if (pausedGame) {
            // System pause in grid or space view: white screen with HUD and Paused text; it also
            // moves the target to (60, 75) and sets the Revive and Quit soft keys from inside
            // paint.
            if (state == 2 || state == 6) {
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, getWidth() + 100, getHeight() + 100);
                drawHud(g);
                drawMessage(g, strings[33], 72 - fontHeight * 2, 0);
                targetX = 60;
                targetY = 75;
                rightSoftKey = commandQuit;
                rightSoftLabel = strings[12];
                quitRequested = false;
                leftSoftKey = commandResume;
                leftSoftLabel = strings[11];
                resumeSelected = false;
                return;
            }
        } else {
            // Player pause: energy screen with a preview cursor at (60, 75) sized by the red bar;
            // the target stays there after resuming.
            if (playerPaused) {
                drawMessage(g, strings[31], 72 - fontHeight, 0);
                drawMessage(g, strings[32], 72, 0);
                drawMessage(g, strings[33], 72 - fontHeight * 2, 0);
                targetX = 60;
                targetY = 75;
                drawCursor(g);
                return;
            }
            if (levelIntro) {
                drawLevelIntro(g);
                return;
            }
        }

        if (state == 2) {
            drawHud(g);

            Image shipIcon;
            // Ship icon at the selected cell and base icons coloured by their enemy counts, with
            // the same bands as drawBase.
            int quantity = cells[selectedCell][2];

            if (quantity == 0)
                shipIcon = shipWhiteIcon;
            else if (quantity < 11)
                shipIcon = shipGreenIcon;
            else if (quantity < 26)
                shipIcon = shipYellowIcon;
            else if (quantity < 59)
                shipIcon = shipOrangeIcon;
            else
                shipIcon = shipRedIcon;

            g.drawImage(shipIcon, selectedX * scaleNumerator / scaleDenominator, selectedY * scaleNumerator / scaleDenominator, Graphics.LEFT | Graphics.TOP);

            Image baseIcon;
            quantity = cells[homeBase][2];
            if (quantity == 0)
                baseIcon = baseWhiteImage;
            else if (quantity < 11)
                baseIcon = baseGreenImage;
            else if (quantity < 26)
                baseIcon = baseYellowImage;
            else if (quantity < 59)
                baseIcon = baseOrangeImage;
            else
                baseIcon = baseRedImage;
            g.drawImage(baseIcon, homeBaseX * scaleNumerator / scaleDenominator, homeBaseY * scaleNumerator / scaleDenominator, Graphics.LEFT | Graphics.TOP);

            if (secondBase != -1) {
                quantity = cells[secondBase][2];

                if (quantity == 0)
                    baseIcon = baseWhiteImage;
                else if (quantity < 11)
                    baseIcon = baseGreenImage;
                else if (quantity < 26)
                    baseIcon = baseYellowImage;
                else if (quantity < 59)
                    baseIcon = baseOrangeImage;
                else
                    baseIcon = baseRedImage;
                g.drawImage(baseIcon, secondBaseX * scaleNumerator / scaleDenominator, secondBaseY * scaleNumerator / scaleDenominator, Graphics.LEFT | Graphics.TOP);
            }

            // blink the cursor
            if ((frameCount & 1) == 0)
                g.drawImage(cursorImage, cursorX * scaleNumerator / scaleDenominator, cursorY * scaleNumerator / scaleDenominator, Graphics.LEFT | Graphics.TOP);

            g.setColor(0xff0000);
            g.drawString(statusText, 30, 100, Graphics.LEFT | Graphics.TOP);

            return;
        }

        drawStars(g);

        drawShips(g);

        // Big flash image while flashTimer is 9, small at 8, nothing at other values.
        if (flashing) {
            if (flashTimer > 8)
                g.drawImage(flashBigImage, flashX * scaleNumerator / scaleDenominator, flashY * scaleNumerator / scaleDenominator, Graphics.VCENTER | Graphics.HCENTER);
            else if (flashTimer > 7)
                g.drawImage(flashSmallImage, flashX * scaleNumerator / scaleDenominator, flashY * scaleNumerator / scaleDenominator, Graphics.VCENTER | Graphics.HCENTER);
        }

        drawCursor(g);
        drawBeams(g);
        drawHud(g);

        // Paints the whole field red for this one frame.
        if (flashRed) {
            flashRed = false;

            g.setColor(0xff0000);
            g.fillRect(0, 0, 180, 144);
        }
    }


    /**
     * Sends a POST with no body and reads up to length bytes of the reply. The loop stops once the
     * buffer is at most one byte short of full or a read returns nothing, so length 1 means a
     * single read. Any exception returns null, which checkSubscription treats as a connection
     * failure.
     */
    private static byte[] postRequest(String url, int length) {
        int total = 0;
        byte[] buf = new byte[length];
        try {
            HttpConnection hc = (HttpConnection) Connector.open(url);
            hc.setRequestMethod("POST");
            hc.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");

            // receive response
            InputStream in = hc.openInputStream();
            int i;
            do {
                i = in.read(buf, total, length - total);
                total += i;
            } while (total < length - 1 && i > 0);
            in.close();
            hc.close();
            return buf;
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * Stores the cell and its icon position, 6 right and 3 down from the cell's corner.
     */
    private void setHomeBase(int number) {
        homeBase = number;
        homeBaseX = cells[homeBase][0] + 6;
        homeBaseY = cells[homeBase][1] + 3;
    }


    private void setSecondBase(int number) {
        secondBase = number;
        secondBaseX = cells[secondBase][0] + 6;
        secondBaseY = cells[secondBase][1] + 3;
    }


    /**
     * The cursor icon sits 8 right and 8 down from the cell's corner.
     */
    private void setCursorCell(int number) {
        cursorCell = number;
        cursorX = cells[cursorCell][0] + 8;
        cursorY = cells[cursorCell][1] + 8;
    }


    private void setSelectedCell(int number) {
        selectedCell = number;
        selectedX = cells[selectedCell][0] + 6;
        selectedY = cells[selectedCell][1] + 3;
    }


    // Returns a value from 0 to range - 1
    private int nextRandom(int range) {
        // Scales the unsigned top 16 bits (0 to 65535) by range and keeps the top 16 bits of the
        // product, i.e. floor(range * r / 65536). Example: range 25 and r 32768 give 12. range
        // must stay below 32769 for the product to fit an int.
        int i = range * (random.nextInt() >>> 16);
        return i >>> 16;
    }


    /**
     * Reads record 1 of the named store without creating it; a missing store or any error gives
     * null.
     */
    private static byte[] loadRecord(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] back = store.getRecord(1);
            store.closeRecordStore();
            return back;
        } catch (RecordStoreNotFoundException e) {
            return null;
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * Game thread body: repaints until paint's startup states reach 66, initialises, shows the
     * loading bar until logoProgress passes 100, shows the title for 6 s, then alternates menuLoop
     * and gameLoop until quitting. The startup waits are loops on repaint, so their progress
     * depends on paint running.
     */
    public final void run() {
        state = 64;

        do {
            repaint();
        } while (state != 66);

        Thread.yield();

        initScreen();
        state = 4;
        redrawNeeded = true;

        while (logoProgress <= 100) {
            controls.endFrame();
            repaint();
        }

        controls.endFrame();
        state = 3;
        redrawNeeded = true;

        long time = System.currentTimeMillis();
        do {
            repaint();
        } while (System.currentTimeMillis() - time <= 6000L);

        controls.endFrame();

        while (!quitting) {
            menuLoop();
            gameLoop();
        }
    }


    /**
     * Packs credit at bytes 0 to 3 and the timeout as high and low ints at 4 to 11, the layout
     * updateNetwork reads; the first save adds the record, later ones replace record 1.
     */
    private static final void saveScores() {
        writeInt(scoreBytes, 0, adCredit);
        writeInt(scoreBytes, 4, (int) (adTimeout >> 32));
        writeInt(scoreBytes, 8, (int) adTimeout);
        saveRecord("p", scoreBytes, noSaveData);
        noSaveData = false;
    }


    /**
     * Writes the table in the layout loadHighScores reads: initials at bytes 0 to 14, scores at 15
     * to 29. A store error disables storage for the session and shows an alert.
     */
    private void saveHighScores() {
        if (storageFailed)
            return;

        int pos = 0;
        int stage = 0;
        int error = 0;

        // three characters of initials per entry, padded with blanks
        for (int i = 0; i < 5; ++i) {
            // Blanks first, so a name shorter than three letters is padded.
            scoreRecord[pos] = 32;
            scoreRecord[pos + 1] = 32;
            scoreRecord[pos + 2] = 32;
            System.arraycopy(highScoreNames[i].getBytes(), 0, scoreRecord, pos, highScoreNames[i].length());
            pos += 3;
        }

        // three bytes per score
        for (int i = 0; i < 5; ++i) {
            // Keeps only the low 24 bits, so scores above 16777215 would not be stored intact.
            for (int shift = 16; shift >= 0; shift -= 8) {
                scoreRecord[pos++] = (byte) (highScores[i] >> shift & 0xff);
            }
        }

        try {
            stage = 0;
            recordStore = RecordStore.openRecordStore("spacex", true);
            stage = 1;
            if (recordStore.getNumRecords() == 0) {
                stage = 3;
                recordStore.addRecord(scoreRecord, 0, scoreRecord.length);
            } else {
                stage = 4;
                recordStore.setRecord(1, scoreRecord, 0, scoreRecord.length);
            }
            stage = 5;
            recordStore.closeRecordStore();
        } catch (RecordStoreFullException e) {
            error = 2;
        } catch (RecordStoreException e) {
            error = 1;
        } finally {
            if (stage != 0 && stage != 5) {
                try {
                    recordStore.closeRecordStore();
                } catch (RecordStoreException e) {
                }
            }
        }

        if (error != 0) {
            storageFailed = true;
            String msg;
            if (error == 1)
                msg = "Error saving high score list. " +
                        "The list will not be kept between sessions";
            else
                msg = "Persistent storage is full.  The list will not be kept between sessions";

            alert = new Alert("Save Error", msg, null, AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER);
            display.setCurrent(alert);

            waitFrame(Integer.MAX_VALUE);
            alert = null;
        }
    }


    /**
     * Big-endian; each byte cast keeps the low eight bits of its shift.
     */
    private static void writeInt(byte[] buf, int start, int value) {
        buf[start] = (byte) (value >> 24);
        buf[start + 1] = (byte) (value >> 16);
        buf[start + 2] = (byte) (value >> 8);
        buf[start + 3] = (byte) value;
    }


    /**
     * Called when the canvas becomes visible again, also after each alert. In grid or space view
     * the game comes back system-paused; notifyAll wakes gameLoop or whichever alert wait is
     * blocked.
     */
    protected final void showNotify() {
        redrawNeeded = true;
        hidden = false;
        if (state == 2 || state == 6)
            pausedGame = true;
        synchronized (lock) {
            lock.notifyAll();
        }
    }


    /**
     * Sleeps up to mseconds by waiting on this canvas's monitor; paint uses it to space out
     * network steps.
     */
    private synchronized void waitFor(long mseconds) {
        try {
            wait(mseconds);
        } catch (InterruptedException e) {
        }
    }


    /**
     * Space-view ship logic per frame: advance a pending shot, spawn while fewer than 4 ships are
     * out and more remain to destroy, then update each moving ship. A pass that despawns a ship or
     * sets off a chain explosion returns at once, so the remaining ships skip that frame.
     */
    private void updateShips() {
        if (flashing)
            updateFlash();

        if (activeEnemies != 4 && activeEnemies < enemiesLeft && --spawnTimer < 0) {
            spawnTimer = spawnInterval;
            spawnShip();
        }

        for (int i = 0; i < 4; ++i) {
            if (ships[i][1] == 0 || ships[i][6] == 0)
                continue;

            if (ships[i][9] == 1) {
                // an exploding ship destroys the ships near it
                if (ships[i][10] == 6) {
                    for (int j = 0; j < 4; ++j) {
                        if (ships[j][1] != 0 && ships[j][6] != 0 && ships[j][9] != 1
                                && approxDistance(ships[i][3] - ships[j][3], ships[i][4] - ships[j][4]) < 20 + cursorSize) {
                            ++streak;
                            explodeShip(j);
                            return;
                        }
                    }
                }
            } else {
                int w, h;
                switch (ships[i][12]) {
                    case 0:
                        w = 16;
                        h = 16;
                        break;
                    case 1:
                        w = 22;
                        h = 22;
                        break;
                    default:
                        w = 32;
                        h = 32;
                        break;
                }

                // More than half its size off screen: the slot is freed but enemiesLeft is kept,
                // so the enemy still counts toward the battle.
                if (ships[i][3] > 180 + w / 2 || ships[i][3] < -w / 2 || ships[i][4] > 144 + h / 2 || ships[i][4] < -h / 2) {
                    --activeEnemies;
                    ships[i][6] = 0;
                    ships[i][1] = 0;

                    return;
                }

                // Charging: when the stop timer passes zero, size 0 grows to 1, then to 2 with an
                // 8-frame wait, and a fully grown ship starts a shot while straight-moving types
                // leave at five times their speed. Example with chargeTime 4: 5 frames, then 1,
                // then 9 before the shot.
                if (ships[i][7] == 1) {
                    if (--ships[i][8] < 0) {
                        ships[i][8] = 0;

                        if (ships[i][12] < 2) {
                            if (++ships[i][12] == 2)
                                ships[i][8] = 8;
                        } else {
                            if (shipTypes[ships[i][5]][2] == 0 && shipTypes[ships[i][5]][3] == 0) {
                                ships[i][0] *= 5;
                                ships[i][2] *= 5;
                            }

                            ships[i][7] = 0;
                            if (!flashing)
                                showFlash(i);
                        }
                    }
                } else {
                    // Position moves by velocity, then velocity by the type's acceleration.
                    ships[i][3] += ships[i][0];
                    ships[i][4] += ships[i][2];

                    ships[i][0] += shipTypes[ships[i][5]][2];
                    ships[i][2] += shipTypes[ships[i][5]][3];

                    // Curved types stop to charge when dx reaches 0; straight types (no
                    // acceleration) may stop once their fire timer has run out, with 799 in 1000
                    // odds on each such frame.
                    if (ships[i][0] == 0) {
                        ships[i][7] = 1;
                        ships[i][8] = chargeTime;
                    } else if (--ships[i][11] <= 0 && shipTypes[ships[i][5]][2] == 0 && shipTypes[ships[i][5]][3] == 0 && nextRandom(1000) > 200) {
                        ships[i][11] = fireInterval;
                        ships[i][7] = 1;
                        ships[i][8] = chargeTime;
                    }
                }
            }
        }
    }


    /**
     * Moves the target 8 units per frame while an arrow is held, checked against 0..120 and 0..96
     * before each step, and fires only when the last volley is done (beamStep 3).
     */
    private void updateInput() {
        if (controls.left.getWasDown() && targetX > 0)
            targetX -= 8;

        if (controls.right.getWasDown() && targetX < 120)
            targetX += 8;

        if (controls.up.getWasDown() && targetY > 0)
            targetY -= 8;

        if (controls.down.getWasDown() && targetY < 96)
            targetY += 8;

        if (controls.fire.getLastPressCount() > 0 && beamStep == 3) {
            fireBeams();
        }
    }


    /**
     * Waits on lock: not at all for 0 or less, without limit for Integer.MAX_VALUE, otherwise up
     * to maxTime ms. stopGame and showNotify end the wait early, and an interruption returns
     * quietly.
     */
    private void waitFrame(int maxTime) {
        if (maxTime <= 0)
            return;

        try {
            synchronized (lock) {
                if (maxTime == Integer.MAX_VALUE)
                    lock.wait();
                else
                    lock.wait(maxTime);
            }
        } catch (InterruptedException e) {
        }
    }


    /**
     * Reflows text for an alert so no line is wider than wordWrapPercent of the screen width; 0 or
     * less returns it unchanged. Newlines in the input are kept, blanks at line breaks are
     * dropped, and a word wider than a line is split. Output is written into the same array behind
     * the read position.
     */
    private String wrapText(String text) {
        if (wordWrapPercent <= 0)
            return text;
        Font defaultFont = Font.getDefaultFont();
        int maxWidth = screenWidth * wordWrapPercent / 100;

        // Proportional font (W and . differ in width): reserve one '/' width as margin. Example:
        // 180 px at 95% gives 171 before that.
        if (defaultFont.charWidth('W') != defaultFont.charWidth('.')) {
            maxWidth -= defaultFont.charWidth('/');
        }

        // The text is copied 30 chars in, so the wrapped output can be written in place
        char[] source = new char[text.length() + 30];
        text.getChars(0, text.length(), source, 30);

        int out = 0;
        int end = 30;
        int lineStart = 30;

        while (end < source.length) {
            if (source[end] == '\n') {
                source[out++] = source[end++];
                lineStart = end;
                continue;
            }

            int wordEnd;
            for (wordEnd = end; wordEnd < source.length && source[wordEnd] == ' '; ++wordEnd)
                ;

            if (source[wordEnd] == '\n') {
                end = wordEnd;
                continue;
            }

            int wordStart = wordEnd;
            for (; wordEnd < source.length && source[wordEnd] != ' ' && source[wordEnd] != '\n'; ++wordEnd)
                ;

            // Word fits a line: append it with its leading blanks if the line still fits,
            // otherwise end the line, skip the blanks and take the word on the next pass.
            if (defaultFont.charsWidth(source, wordStart, wordEnd - wordStart) < maxWidth) {
                if (defaultFont.charsWidth(source, lineStart, wordEnd - lineStart) < maxWidth) {
                    while (end < wordEnd)
                        source[out++] = source[end++];
                    continue;
                }

                source[out++] = '\n';
                while (source[end] == ' ')
                    ++end;
                lineStart = end;
                continue;
            }

            // word longer than a line: break it
            while (defaultFont.charsWidth(source, lineStart, end - lineStart + 1) < maxWidth)
                source[out++] = source[end++];

            // The loop above copied characters while the line stayed under the limit; the break
            // here continues the word on the next line.
            source[out++] = '\n';
            lineStart = end;
        }

        return new String(source, 0, out);
    }


    /**
     * Keeps retrying until the store opens and the write succeeds: create adds a record, otherwise
     * record 1 is replaced.
     */
    private static void saveRecord(String name, byte[] buf, boolean create) {
        while (true) {
            try {
                RecordStore store = RecordStore.openRecordStore(name, true);
                if (create)
                    store.addRecord(buf, 0, buf.length);
                else
                    store.setRecord(1, buf, 0, buf.length);
                store.closeRecordStore();
                return;
            } catch (Exception e) {
            }
        }
    }
}
