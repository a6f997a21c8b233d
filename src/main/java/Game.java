/*
 * Runs the game as a fixed 60 ms loop on its own thread. Each tick clears the screen, centres a
 * 128 by 160 view and dispatches on screenState; key callbacks and pause take the same Game.class
 * lock, so input never changes mid-tick. loadLevel parses a level file's tiles, actor records and
 * script regions into flat arrays. Play ticks update actors, advance the script, move the camera,
 * mark the placement boxes the player is inside and spawn records near the view. Actors live in a
 * fixed pool of 160 Sprites, chained from activeHead through activeNext.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

/**
 * The engine: loop, input, actor pool, levels, camera, scripts, drawing and screens. Screen states: 0 title, 1 play,
 * 2 credits, 11 pause, 16 message, 32 stage results, 37 game over, 40 stage intro, 53 name entry.
 */
public final class Game extends GameCanvas implements Runnable {
    static GameMIDlet midlet;
    static boolean running = true;
    /**
     * Milliseconds a tick.
     */
    private static final int TICK = 60;
    private static Random random = new Random();

    static String[] stringTable;
    static Frame[] frameSets;
    static Image[][] spriteCache;
    private static int startLives;

    /**
     * A fixed pool. activeNext links the slots in use from activeHead, newest first, and -1 ends
     * the chain.
     */
    static Sprite[] actors;
    static int activeHead = -1;
    static short[] activeNext;
    /**
     * The slot handed out last; the search for a free slot resumes after it.
     */
    private static int lastSlot;
    /**
     * True only while spawnNearActors creates a batch; skipActorInit reports it.
     */
    private static boolean batchSpawning;
    private static Sprite[] batch;
    /**
     * A scratch list of slots, sorted by layer on every draw.
     */
    private static int[] drawOrder;

    /**
     * The whole level file, kept because spawn positions are read from it by offset on every play
     * tick.
     */
    static byte[] levelBytes;
    static int[] actorDataOffsets;
    /**
     * Per record: 0x10 is set once the record has spawned and 0x40 once the player has been inside
     * its placement box. Either 0x10 or 0x400 keeps a record from proximity spawning.
     */
    static int[] actorFlags;
    /**
     * Four shorts per record: the placement box's left, top, right and bottom in px.
     */
    static short[] actorBounds;
    private static int actorCount;
    static int levelIndex;
    static boolean attractMode;
    /**
     * One-element arrays, for the single map layer.
     */
    static int[] mapCols;
    static int[] mapPixelWidths;
    static int[] mapPixelHeights;
    private static int mapRows;
    private static int tileOffset;
    static int cameraX;
    static int cameraY;
    /**
     * 0 scrolls right, 1 up and 2 down; loadLevel sets 3, which matches no scroll case.
     */
    static int cameraMode;
    static boolean cameraLocked;
    /**
     * Recomputed on every camera move: true while the camera is locked and the boss has spawned,
     * and then the camera holds still.
     */
    static boolean usingBuffer;
    static int frameCounter;

    /**
     * Per region and slot, that path's keys, 8 bytes each: step, animation, message line, x, y and
     * flags.
     */
    static byte[][][] regionFrames;
    /**
     * Per region, the record index of the actor that starts it, then the record index of each path's actor.
     */
    private static short[][] regionActors;
    static int currentRegion;
    /**
     * -1 marks a region that has just started; otherwise it is the current key step, regionTicks /
     * 3.
     */
    static int regionStep;
    static int regionTicks;
    static boolean scriptActive;
    static Sprite focusedActor;
    static int focusActorIndex;

    /**
     * Key bits as keyBit maps them. Held bits follow the physical key, while pressed and tapped
     * bits last for one tick.
     */
    private static int heldBits;
    private static int pressedBits;
    private static int tappedBits;
    /**
     * Ticks each key bit has been held since its last press.
     */
    private static int[] holdTicks = new int[32];

    static int screenState;
    private static int stateTicks;
    private static int pausedState;
    private static int menuIndex;
    static String[] wrappedLines;
    private static int page;
    /**
     * Up to 32 rows of kind, count and summed score, shown on the results screen.
     */
    static short[][] collectedItems = new short[32][3];
    static int collectedCount;
    private static int comboTicks;

    static boolean exitPending;
    /**
     * The fade bars close by fadeSpeed px per tick and meet when fadeHeight reaches 80.
     */
    static int fadeSpeed;
    static int fadeHeight;
    static String nameBuffer;
    static int cursorPos;
    static int bestScore;
    private static String bestName = "";

    static Graphics screenGraphics;
    static boolean useSystemFont;
    static int lastTextBottom;
    static Font numberDigits = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private static Font gameFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private static Image messageBox;

    /**
     * false keeps keyPressed and keyReleased being called. Errors from init are printed, not
     * rethrown.
     */
    Game() {
        super(false);
        setFullScreenMode(true);
        try {
            init();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private static void init() throws Exception {
        // Lines are fetched by number, so the order of lines in the file is part of its format.
        stringTable = split(new String(readResource("/strings.txt"), "UTF-8"), '\n');
        // Line 31 holds the settings, then come the tables (see strings.txt).
        short[] settings = Sprite.parseTable(31, 1)[0];
        Sprite.baseStep = settings[0];
        Sprite.baseDamp = settings[1];
        Sprite.fastStep = settings[2];
        Sprite.fastDamp = settings[3];
        Sprite.hubLevel = settings[4];
        startLives = settings[5];
        Sprite.stats = Sprite.parseTable(32, 29);
        Sprite.itemTable = Sprite.parseTable(61, 6);
        Sprite.mineTable = Sprite.parseTable(67, 1);
        short[] lives = Sprite.parseTable(68, 1)[0];
        Sprite.bossLives = new byte[lives.length];
        for (int i = 0; i < lives.length; i++) {
            Sprite.bossLives[i] = (byte) lives[i];
        }
        Sprite.stageRows = Sprite.parseTable(69, settings[6]);
        // Levels 0 to hubLevel, which is one row more than the hub index.
        Sprite.levelTable = Sprite.parseTable(75, Sprite.hubLevel + 1);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(readResource("/frames.bin")));
        frameSets = new Frame[52];
        spriteCache = new Image[51][];
        // 52 kinds in file order, each Frame reading on from where the previous one stopped; kind
        // 51 has no sheet.
        for (int kind = 0; kind < 52; kind++) {
            frameSets[kind] = new Frame(in);
            if (kind < 51) {
                spriteCache[kind] = new Image[] {Image.createImage("/k" + kind + ".png")};
            }
        }
        actors = new Sprite[160];
        activeNext = new short[actors.length];
        drawOrder = new int[actors.length];
        for (int i = 0; i < actors.length; i++) {
            actors[i] = new Sprite();
        }
        // One solid 120 by 44 block, drawn behind message pages.
        int[] pixels = new int[120 * 44];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = 0xff2040a0;
        }
        messageBox = Sprite.makeImage(pixels, 120, 44, 0);
        loadBest();
        // Loads the attract level and opens on the title screen.
        goTitle();
    }

    static byte[] readResource(String name) throws Exception {
        InputStream in = Game.class.getResourceAsStream(name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Copies until read returns no bytes.
        for (int count; (count = in.read(buffer)) > 0;) {
            out.write(buffer, 0, count);
        }
        in.close();
        return out.toByteArray();
    }

    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            Graphics graphics = getGraphics();
            graphics.setColor(0);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            // The 128 x 160 view sits in the middle of a bigger screen.
            graphics.translate(getWidth() - 128 >> 1, getHeight() - 160 >> 1);
            screenGraphics = graphics;
            // The same lock as keyPressed, keyReleased and pause, so key state and screen state
            // stay fixed during a tick.
            synchronized (Game.class) {
                tick();
            }
            flushGraphics();
            // Sleeps for the rest of the 60 ms, at least 1 ms: a 20 ms tick sleeps 40 ms and a 70
            // ms tick only 1 ms, so slow ticks are not made up.
            long left = TICK - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(left > 1 ? left : 1);
            } catch (InterruptedException exception) {
            }
        }
    }

    static void tick() {
        Graphics g = screenGraphics;
        // The clip is reset every tick because drawResults and the sprites change it.
        g.setClip(0, 0, 128, 160);
        stateTicks++;
        switch (screenState) {
            case 0:
                if (isKeyDown(1)) {
                    // (i + 2) % 3 steps back by one with wrap-around, so 0 goes to 2.
                    menuIndex = (menuIndex + 2) % 3;
                } else if (isKeyDown(2)) {
                    menuIndex = (menuIndex + 1) % 3;
                } else if (isKeyDown(1048576) || isKeyDown(512)) {
                    if (menuIndex == 0) {
                        Sprite.lives = startLives;
                        Sprite.playerScore = 0;
                        Sprite.totalScore = 0;
                        startLevel(0);
                        break;
                    }
                    if (menuIndex == 1) {
                        changeState(2);
                        Sprite.startCredits();
                        break;
                    }
                    running = false;
                    midlet.notifyDestroyed();
                    break;
                }
                // The attract level keeps moving behind the menu. Only actors update here, with no
                // script, camera move or spawning after the load.
                updateActors();
                drawWorld();
                for (int i = 0; i < 3; i++) {
                    g.setColor(i == menuIndex ? 0xffff00 : 0xffffff);
                    drawText(stringTable[i], 0, 64, 60 + i * 16, 1, 0, 128, false, 0, 0, true);
                }
                if (bestScore > 0) {
                    g.setColor(0xffffff);
                    drawText(stringTable[8] + " " + bestName + " " + bestScore, 0, 64, 140, 1, 0, 128, false, 0, 0, true);
                }
                break;
            case 1:
                // The soft key pauses before the play tick runs, so that tick neither updates nor
                // draws the game.
                if (isKeyDown(4096)) {
                    pause();
                    break;
                }
                playTick();
                drawPlay();
                break;
            case 2:
                if (anyKeyPressed()) {
                    goTitle();
                    break;
                }
                Sprite.drawCredits();
                break;
            case 11:
                if (anyKeyPressed()) {
                    changeState(pausedState);
                }
                drawPlay();
                g.setColor(0xffffff);
                drawText(stringTable[3], 0, 64, 70, 1, 0, 128, false, 0, 0, true);
                break;
            case 16:
                if (isKeyDown(4096)) {
                    pause();
                    break;
                }
                // page advances only when a key is pressed. Passing the last page clears
                // Sprite.triggered, which restarts the script clock, and resumes play.
                if (anyKeyPressed() && ++page >= wrappedLines.length) {
                    Sprite.triggered = false;
                    changeState(1);
                }
                drawPlay();
                // The state may have just changed to 1 with page past the end, so the box is drawn
                // only while still in the message state.
                if (screenState == 16) {
                    g.drawImage(messageBox, 4, 112, Graphics.TOP | Graphics.LEFT);
                    g.setColor(0xffffff);
                    drawText(wrappedLines[page], 0, 8, 114, 0, 0, 112, true, 3, 0, false);
                }
                break;
            case 32:
                drawResults();
                // Presses during the first 10 ticks are ignored, so the results stay on screen for
                // a moment.
                if (stateTicks > 10 && anyKeyPressed()) {
                    // With hubLevel 5, finishing level index 4 gives 5 >= 5 and leads to the
                    // credits; earlier levels lead to the next one.
                    if (levelIndex + 1 >= Sprite.hubLevel) {
                        changeState(2);
                        Sprite.startCredits();
                    } else {
                        startLevel(levelIndex + 1);
                    }
                }
                break;
            case 37:
            case 53:
                if (exitPending) {
                    // The bars grow from the top and bottom until they meet in the middle.
                    drawPlay();
                    // For example, at a speed of 4 the bars meet after 20 ticks.
                    fadeHeight += fadeSpeed;
                    g.setColor(0);
                    g.fillRect(0, 0, 128, fadeHeight);
                    g.fillRect(0, 160 - fadeHeight, 128, fadeHeight);
                    if (fadeHeight >= 80) {
                        exitPending = false;
                    }
                    break;
                }
                g.setColor(0);
                g.fillRect(0, 0, 128, 160);
                g.setColor(0xffffff);
                if (screenState == 37) {
                    drawText(stringTable[4], 0, 64, 70, 1, 0, 128, false, 0, 0, false);
                    if (anyKeyPressed()) {
                        goTitle();
                    }
                    break;
                }
                updateNameEntry();
                break;
            case 40:
                if (isKeyDown(4096)) {
                    pause();
                    break;
                }
                updateActors();
                drawPlay();
                g.setColor(0xffffff);
                drawText(stringTable[6] + " " + (levelIndex + 1), 0, 64, 56, 1, 0, 128, false, 0, 0, true);
                drawText(stringTable[7] + " " + Sprite.levelGoal, 0, 64, 74, 1, 0, 128, false, 0, 0, true);
                // 40 ticks of intro, about 2.4 s at 60 ms a tick, then play.
                if (stateTicks >= 40) {
                    changeState(1);
                }
                break;
            default:
                break;
        }
        // The combo counter runs down in every state, including pause.
        if (comboTicks > 0) {
            comboTicks--;
        }
        // Hold times count up while a key is held; keyReleased compares them with
        // Sprite.delayShort to decide whether the press was a tap.
        for (int i = 0; i < 32; i++) {
            if ((heldBits >> i & 1) != 0) {
                holdTicks[i]++;
            }
        }
        // Cleared after the tick has read them, so each press or tap is seen by exactly one tick.
        pressedBits = 0;
        tappedBits = 0;
    }

    private static void updateNameEntry() {
        char[] name = nameBuffer.toCharArray();
        if (isKeyDown(1)) {
            // Up steps from A towards Z and wraps Z to A, and down does the reverse. Only one key
            // acts per tick, checked in this order.
            name[cursorPos] = name[cursorPos] == 'Z' ? 'A' : (char) (name[cursorPos] + 1);
        } else if (isKeyDown(2)) {
            name[cursorPos] = name[cursorPos] == 'A' ? 'Z' : (char) (name[cursorPos] - 1);
        } else if (isKeyDown(4) && cursorPos > 0) {
            cursorPos--;
        } else if (isKeyDown(8) && cursorPos < name.length - 1) {
            cursorPos++;
        } else if (isKeyDown(1048576) || isKeyDown(512)) {
            // Saves at once and returns to the title, skipping the drawing below for this tick.
            bestScore = Sprite.playerScore;
            bestName = nameBuffer;
            saveBest();
            goTitle();
            return;
        }
        nameBuffer = new String(name);
        drawText(stringTable[5], 0, 64, 40, 1, 0, 128, false, 0, 0, false);
        drawNumber(numberDigits, Sprite.playerScore, 64, 60, 1, 0, screenGraphics);
        for (int i = 0; i < name.length; i++) {
            drawText(nameBuffer.substring(i, i + 1), 0, 52 + i * 12, 84, 1, 0, 12, false, 0, 0, false);
        }
        // The underline is 10 px wide under the letter centred at 52 + 12 * i, so it runs from x
        // 47 to 57 under the first letter.
        screenGraphics.fillRect(47 + cursorPos * 12, 100, 10, 2);
    }

    private static void drawResults() {
        Graphics g = screenGraphics;
        g.setColor(0x002040);
        g.fillRect(0, 0, 128, 160);
        int bonus = 0;
        // Past seven kinds the rows fill two columns at half width, and past fourteen they close up, so that
        // all 25 kinds Sprite counts (8 to 32) fit above the totals; each sheet is cut to its row's cell.
        int rows = collectedCount > 7 ? (collectedCount + 1) / 2 : collectedCount;
        // Example: 10 kinds give 5 rows of 14 px in two half-width columns, and 25 kinds give 13
        // rows of 104 / 13 = 8 px.
        int step = rows > 7 ? 104 / rows : 14;
        int half = rows < collectedCount ? 2 : 1;
        for (int i = 0; i < collectedCount; i++) {
            int x = i / rows * 60;
            int y = 8 + i % rows * step;
            // Clips to the row's cell, so sheets larger than the cell are cut off.
            g.setClip(x + 4 / half, y + 6 - step / 2, 32 / half, step);
            try {
                frameSets[collectedItems[i][0]].draw(0, 0, x + 20 / half, y + 6, false, false);
            } catch (Exception exception) {
            }
            g.setClip(0, 0, 128, 160);
            // Count and score are right-aligned; bonus adds up the score column.
            drawNumber(numberDigits, collectedItems[i][1], x + 60 / half, y, 2, 0, g);
            drawNumber(numberDigits, collectedItems[i][2], x + 120 / half, y, 2, 0, g);
            bonus += collectedItems[i][2];
        }
        // The totals start 4 px below the last row: 7 rows end at 106, so the three lines sit at
        // 110, 124 and 138.
        int y = 8 + rows * step + 4;
        String[] labels = {stringTable[10], stringTable[11], stringTable[9]};
        int[] values = {bonus, Sprite.totalScore, Sprite.playerScore};
        for (int i = 0; i < 3; i++) {
            drawText(labels[i], 0, 8, y + i * 14, 0, 0, 128, false, 0, 0, false);
            drawNumber(numberDigits, values[i], 120, y + i * 14, 2, 0, g);
        }
    }

    static void goTitle() {
        // The hub level doubles as the attract scene behind the title.
        loadLevel(Sprite.hubLevel, true);
        menuIndex = 0;
        changeState(0);
    }

    static void startLevel(int index) {
        loadLevel(index, false);
        // Goes to the intro state, which shows the level number and goal before play.
        changeState(40);
    }

    static void loadLevel(int index, boolean attract) {
        // Releases every active sprite and empties the chain, and all per-level state is reset
        // before the file is read, so a failed read leaves an empty level.
        for (int slot = activeHead; slot >= 0; slot = activeNext[slot]) {
            actors[slot].release();
        }
        activeHead = -1;
        Sprite.player = null;
        Sprite.boss = null;
        Sprite.bossMarker = null;
        Sprite.slotSprites = null;
        Sprite.slotMap = null;
        Sprite.rootSprite = null;
        Sprite.bossSpawned = false;
        Sprite.bossDefeated = false;
        Sprite.bossHits = -1;
        Sprite.triggered = false;
        cameraLocked = false;
        usingBuffer = false;
        // Mode 3 matches no scroll case, so a locked camera stays put until cameraMode changes.
        cameraMode = 3;
        scriptActive = false;
        focusedActor = null;
        frameCounter = 0;
        collectedCount = 0;
        comboTicks = 0;
        attractMode = attract;
        levelIndex = index;
        try {
            levelBytes = readResource("/l" + index + ".bin");
        } catch (Exception exception) {
            exception.printStackTrace();
            return;
        }
        // Map size in tiles, then the tiles, then the actor records, then the script regions.
        int cols = readBigEndian(levelBytes, 0, 2);
        int rows = readBigEndian(levelBytes, 2, 2);
        mapRows = rows;
        mapCols = new int[] {cols};
        mapPixelWidths = new int[] {cols << 3};
        mapPixelHeights = new int[] {rows << 3};
        tileOffset = 4;
        int pos = tileOffset + cols * rows;
        actorCount = readBigEndian(levelBytes, pos, 2);
        pos += 2;
        actorDataOffsets = new int[actorCount];
        actorFlags = new int[actorCount];
        actorBounds = new short[actorCount << 2];
        batch = new Sprite[actorCount];
        for (int i = 0; i < actorCount; i++) {
            actorDataOffsets[i] = pos;
            // Flags are at byte 4 of the record and the box at bytes 14 to 21; makeShort keeps
            // negative box edges.
            actorFlags[i] = readBigEndian(levelBytes, pos + 4, 4);
            for (int j = 0; j < 4; j++) {
                actorBounds[(i << 2) + j] = makeShort(levelBytes[pos + 14 + j * 2], levelBytes[pos + 15 + j * 2]);
            }
            // Each record starts with its own length, so adding it reaches the next record.
            pos += readBigEndian(levelBytes, pos, 2);
        }
        // Regions follow the last record: a count byte, then for each region its owner, slot count
        // and paths.
        int regionCount = levelBytes[pos++];
        regionFrames = new byte[regionCount][][];
        regionActors = new short[regionCount][];
        for (int region = 0; region < regionCount; region++) {
            int owner = readBigEndian(levelBytes, pos, 2);
            int slots = levelBytes[pos + 2];
            pos += 3;
            regionFrames[region] = new byte[slots][];
            regionActors[region] = new short[slots + 1];
            regionActors[region][0] = (short) owner;
            for (int slot = 0; slot < slots; slot++) {
                regionActors[region][slot + 1] = (short) readBigEndian(levelBytes, pos, 2);
                // The key count times 8 bytes; each path is copied out so runScript can read its
                // keys by slot.
                byte[] path = new byte[readBigEndian(levelBytes, pos + 2, 2) << 3];
                System.arraycopy(levelBytes, pos + 4, path, 0, path.length);
                regionFrames[region][slot] = path;
                pos += 4 + path.length;
            }
        }
        // The player first, then the camera on it, then whatever is near the view.
        for (int i = 0; i < actorCount; i++) {
            // Byte 2 is the kind. moveCamera reads Sprite.player when the camera is free, so the
            // first kind 0 record is spawned and initialised ahead of the batch.
            if (levelBytes[actorDataOffsets[i] + 2] == 0) {
                createSprite(i, true).initType();
                // Marked as spawned so the proximity pass below skips it.
                actorFlags[i] |= 0x10;
                break;
            }
        }
        moveCamera();
        spawnNearActors();
    }

    private static void playTick() {
        // The order matters: actors move, the script steers its actors, the camera follows the
        // result, and then box flags and spawning see the new positions.
        frameCounter++;
        updateActors();
        runScript();
        moveCamera();
        // The player sets 0x40 on every placed actor whose placement box it is inside.
        int px = Sprite.player.x >> 8;
        int py = Sprite.player.y >> 8;
        for (int i = 0; i < actorCount; i++) {
            int box = i << 2;
            // Left and top are inclusive, right and bottom exclusive: a box from 156 to 356
            // contains x 156 but not x 356. The flag is never cleared here.
            if (px >= actorBounds[box] && py >= actorBounds[box + 1] && px < actorBounds[box + 2] && py < actorBounds[box + 3]) {
                actorFlags[i] |= 0x40;
            }
        }
        spawnNearActors();
    }

    static void updateActors() {
        short next;
        // next is read before update because update may delete this sprite; deleteSprite keeps the
        // deleted slot's link for the same reason.
        for (int slot = activeHead; slot >= 0; slot = next) {
            next = activeNext[slot];
            actors[slot].update();
        }
    }

    /**
     * Spawns the placed actors within 48 px of the view as one batch: all exist before any of them initialises.
     */
    private static void spawnNearActors() {
        int count = 0;
        batchSpawning = true;
        for (int i = 0; i < actorCount; i++) {
            int x = readBigEndian(levelBytes, actorDataOffsets[i] + 10, 2);
            int y = readBigEndian(levelBytes, actorDataOffsets[i] + 12, 2);
            // The window is the view plus 48 px on each side, so x runs from cameraX - 48 up to
            // cameraX + 128 + 48. Records already spawned (0x10) and templates (0x400) are
            // skipped.
            if ((actorFlags[i] & 0x410) == 0 && x >= cameraX - 48 && x < cameraX + 176 && y >= cameraY - 48 && y < cameraY + 208) {
                batch[count++] = createSprite(i, true);
            }
        }
        // Every sprite in the batch exists before any initType runs, so one can find another
        // whatever their record order.
        batchSpawning = false;
        for (int i = 0; i < count; i++) {
            batch[i].initType();
            // Marking each record as spawned makes the next pass skip it.
            actorFlags[batch[i].spriteIndex] |= 0x10;
        }
    }

    static boolean skipActorInit() {
        return batchSpawning;
    }

    static Sprite createSprite(int dataIndex, boolean activate) {
        // Slots are taken in turn, so one freed this tick is not reused while a loop may still walk through it.
        for (int i = 0; i < actors.length; i++) {
            // Round robin: when lastSlot is 159, the search starts at slot 0.
            lastSlot = (lastSlot + 1) % actors.length;
            if (actors[lastSlot].spawn(lastSlot, dataIndex)) {
                if (activate) {
                    // Active sprites are added at the head, so the chain runs newest first.
                    activeNext[lastSlot] = (short) activeHead;
                    activeHead = lastSlot;
                }
                return actors[lastSlot];
            }
        }
        // Returns null when all 160 slots refuse.
        return null;
    }

    /**
     * Unchains the sprite but keeps its own link, so a loop that already read it as its next slot walks on.
     */
    static void deleteSprite(int actorId) {
        // A negative id, or a slot whose release refuses, leaves the chain unchanged.
        if (actorId < 0 || !actors[actorId].release()) {
            return;
        }
        actors[actorId].priority = -1;
        if (activeHead == actorId) {
            activeHead = activeNext[actorId];
            return;
        }
        // Otherwise finds the predecessor and links it past the slot.
        for (int slot = activeHead; slot >= 0; slot = activeNext[slot]) {
            if (activeNext[slot] == actorId) {
                activeNext[slot] = activeNext[actorId];
                return;
            }
        }
    }

    private static Sprite findActor(int dataIndex) {
        for (int slot = activeHead; slot >= 0; slot = activeNext[slot]) {
            if (actors[slot].spriteIndex == dataIndex) {
                return actors[slot];
            }
        }
        return null;
    }

    /**
     * Returns the region started by the given record index, or -1 if there is none.
     */
    static int findRegionOf(int actorIndex) {
        for (int region = 0; region < regionActors.length; region++) {
            if (regionActors[region][0] == actorIndex) {
                return region;
            }
        }
        return -1;
    }

    private static void runScript() {
        if (!scriptActive) {
            return;
        }
        short[] pathActors = regionActors[currentRegion];
        // First tick of a region: each path actor is found, or else created, initialised and
        // marked spawned at once, even when it is a template. Each is then given its slot and
        // blockIndex 0.
        if (regionStep == -1) {
            for (int slot = 0; slot < pathActors.length - 1; slot++) {
                Sprite actor = findActor(pathActors[slot + 1]);
                if (actor == null) {
                    actor = createSprite(pathActors[slot + 1], true);
                    actor.initType();
                    actorFlags[pathActors[slot + 1]] |= 0x10;
                }
                actor.regionSlot = slot;
                actor.blockIndex = 0;
            }
            regionTicks = 0;
        } else if (!Sprite.triggered) {
            regionTicks++;
        }
        // Three ticks per step: 105 ticks reach step 35.
        regionStep = regionTicks / 3;
        boolean keysLeft = false;
        for (int slot = 0; slot < pathActors.length - 1; slot++) {
            byte[] path = regionFrames[currentRegion][slot];
            Sprite actor = findActor(pathActors[slot + 1]);
            if (actor != null) {
                actor.updatePath();
            }
            // The last 8 bytes of a path are its final key. The region runs while any path has not
            // passed its final step, so level 1, whose longest path ends at step 34, stops when
            // regionStep reaches 35.
            if (regionStep <= (path[path.length - 8] & 0xff)) {
                keysLeft = true;
            }
        }
        if (!keysLeft) {
            scriptActive = false;
            for (int slot = 0; slot < pathActors.length - 1; slot++) {
                Sprite actor = findActor(pathActors[slot + 1]);
                if (actor != null) {
                    // Released from the script; the actors stay in play.
                    actor.regionSlot = -1;
                }
            }
        }
    }

    private static void moveCamera() {
        // Once the boss spawns under a locked camera, the camera holds still.
        usingBuffer = cameraLocked && Sprite.bossSpawned;
        int maxX = mapPixelWidths[0] - 128;
        int maxY = mapPixelHeights[0] - 160;
        if (cameraLocked) {
            if (!usingBuffer) {
                switch (cameraMode) {
                    // Scrolls 3 px a tick and stops at the map edge.
                    case 0:
                        cameraX = Math.min(cameraX + 3, maxX);
                        break;
                    case 1:
                        cameraY = Math.max(cameraY - 3, 0);
                        break;
                    case 2:
                        cameraY = Math.min(cameraY + 3, maxY);
                        break;
                    default:
                        break;
                }
            }
            return;
        }
        // During a script the camera follows the focused actor, if there is one.
        Sprite target = scriptActive && focusedActor != null ? focusedActor : Sprite.player;
        // Centres the target and clamps to the map. On level 1 a player at 256, 160 gives 192, 80,
        // within the ranges 0 to 384 and 0 to 160.
        cameraX = Math.max(0, Math.min((target.x >> 8) - 64, maxX));
        cameraY = Math.max(0, Math.min((target.y >> 8) - 80, maxY));
    }

    private static void drawPlay() {
        drawWorld();
        Graphics g = screenGraphics;
        if (scriptActive) {
            // While a script runs, the letterbox replaces the HUD.
            Sprite.drawLetterbox();
            return;
        }
        // The score is padded to six digits and the lives are right-aligned at the edge.
        drawNumber(numberDigits, Sprite.playerScore, 2, 2, 0, 6, g);
        drawNumber(numberDigits, Sprite.lives, 126, 2, 2, 0, g);
        g.setColor(0xffff00);
        g.fillRect(104, 5, 8, 5);
        if (comboTicks > 0 && Sprite.comboCount > 1) {
            g.setColor(0xffffff);
            drawText("x" + Sprite.comboCount, 0, 64, 2, 1, 0, 128, false, 0, 0, true);
        }
        // The stamina bar on the left, the growth toward the goal on the right.
        drawBar(2, Sprite.stamina, Sprite.maxStamina, Sprite.stamina >= Sprite.staminaThreshold ? 0x40c0ff : 0x406080);
        // Progress is capped at the goal, so the bar never overflows.
        drawBar(82, Math.min(Sprite.progress, Sprite.levelGoal), Sprite.levelGoal, 0x40ff40);
    }

    private static void drawBar(int x, int value, int max, int color) {
        Graphics g = screenGraphics;
        g.setColor(color);
        // The filled width is value scaled to 44 px: 30 of 60 gives 22, and a max of 0 draws no
        // fill.
        g.fillRect(x, 152, max > 0 ? value * 44 / max : 0, 5);
        g.setColor(0xffffff);
        g.drawRect(x, 152, 44, 5);
    }

    private static void drawWorld() {
        Graphics g = screenGraphics;
        g.setColor(0x1060a0);
        g.fillRect(0, 0, 128, 160);
        int cols = mapCols[0];
        // Draws only visible tiles: cameraY 80 gives rows 10 to 29, since + binds before >>.
        for (int row = Math.max(0, cameraY >> 3); row <= cameraY + 159 >> 3 && row < mapRows; row++) {
            for (int col = Math.max(0, cameraX >> 3); col <= cameraX + 127 >> 3 && col < cols; col++) {
                int tile = levelBytes[tileOffset + row * cols + col];
                if (tile != 0) {
                    // Tile 1 is grey rock; any other nonzero tile is sand.
                    g.setColor(tile == 1 ? 0x505050 : 0xc0a060);
                    g.fillRect((col << 3) - cameraX, (row << 3) - cameraY, 8, 8);
                }
            }
        }
        // Active sprites in rising layer order. Drawing also advances their animations.
        int count = 0;
        for (int slot = activeHead; slot >= 0; slot = activeNext[slot]) {
            int i = count++;
            // An insertion sort on layer; the strict > keeps equal layers in chain order.
            for (; i > 0 && actors[drawOrder[i - 1]].layer > actors[slot].layer; i--) {
                drawOrder[i] = drawOrder[i - 1];
            }
            drawOrder[i] = slot;
        }
        for (int i = 0; i < count; i++) {
            // Skips sprites whose actorId is negative.
            if (actors[drawOrder[i]].actorId >= 0) {
                actors[drawOrder[i]].draw(g);
            }
        }
        g.setClip(0, 0, 128, 160);
    }

    static void changeState(int state) {
        screenState = state;
        stateTicks = 0;
    }

    /**
     * Play, intro and message screens pause; a key resumes the one that was paused.
     */
    static synchronized void pause() {
        // Ignored in other states, including the pause state itself, so pausedState keeps the
        // screen to resume to.
        if (screenState == 1 || screenState == 16 || screenState == 40) {
            pausedState = screenState;
            changeState(11);
        }
    }

    /**
     * Called when the canvas is hidden; pause takes the same lock as the tick.
     */
    protected void hideNotify() {
        pause();
    }

    /**
     * A message's pages are separated by '|'.
     */
    static void wrapMessage(String text) {
        // Starts at page 0; the message state shows one page at a time.
        wrappedLines = split(text, '|');
        page = 0;
    }

    private static String[] split(String text, char separator) {
        Vector parts = new Vector();
        int start = 0;
        // Every separator ends a part, so a|b gives two parts and a trailing separator adds an
        // empty last part.
        for (int end; (end = text.indexOf(separator, start)) != -1; start = end + 1) {
            parts.addElement(text.substring(start, end));
        }
        parts.addElement(text.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    static void countCollected(int kind) {
        int row = 0;
        // A linear search by kind; a kind not yet listed gets the next row, with zero count and
        // score.
        while (row < collectedCount && collectedItems[row][0] != kind) {
            row++;
        }
        if (row == collectedCount) {
            collectedItems[row][0] = (short) kind;
            collectedItems[row][1] = 0;
            collectedItems[row][2] = 0;
            collectedCount++;
        }
        collectedItems[row][1]++;
        // Adds the kind's score from STATS column 7, so two minnows give a count of 2 and a score
        // of 20. kind must be between 8 and 36.
        collectedItems[row][2] += Sprite.stats[kind - 8][7];
    }

    static void showCombo() {
        // 30 ticks, counted down by tick.
        comboTicks = 30;
    }

    /**
     * Draws text from its line firstLine on, each line centred on x (align 1) or starting at it (align 0), lineGap
     * px apart, wrapped to width when wrap is set, at most maxLines lines (0 for all), with a shadow in shadowColor
     * when shadow is set. lastTextBottom is the y under the last line.
     */
    static void drawText(String text, int firstLine, int x, int y, int align, int lineGap, int width, boolean wrap,
            int maxLines, int shadowColor, boolean shadow) {
        Graphics g = screenGraphics;
        Font font = useSystemFont ? Font.getDefaultFont() : gameFont;
        g.setFont(font);
        Vector lines = new Vector();
        int start = 0;
        while (start < text.length()) {
            int end = text.length();
            if (wrap) {
                // The longest run of whole words that fits the width; a single long word is cut.
                while (font.substringWidth(text, start, end - start) > width) {
                    int space = text.lastIndexOf(' ', end - 1);
                    end = space > start ? space : end - 1;
                }
            }
            lines.addElement(text.substring(start, end));
            start = end;
            // Spaces at the break are skipped, so the next line starts on a word.
            while (start < text.length() && text.charAt(start) == ' ') {
                start++;
            }
        }
        int anchor = Graphics.TOP | (align == 1 ? Graphics.HCENTER : Graphics.LEFT);
        // The caller's colour; shadow lines switch to shadowColor and then back.
        int color = g.getColor();
        // firstLine skips lines at the start, and maxLines 0 means no limit.
        for (int i = firstLine; i < lines.size() && (maxLines == 0 || i - firstLine < maxLines); i++) {
            String line = (String) lines.elementAt(i);
            if (shadow) {
                g.setColor(shadowColor);
                g.drawString(line, x + 1, y + 1, anchor);
                g.setColor(color);
            }
            g.drawString(line, x, y, anchor);
            y += font.getHeight() + lineGap;
        }
        lastTextBottom = y;
    }

    /**
     * Draws value in white with the given font, left of x (align 2), centred on it (1) or from it (0), padded with
     * zeros to digits.
     */
    static void drawNumber(Font font, int value, int x, int y, int align, int digits, Graphics g) {
        String text = String.valueOf(value);
        // 42 with digits 6 becomes 000042; longer values are not cut.
        while (text.length() < digits) {
            text = "0" + text;
        }
        g.setFont(font);
        // Always white, and the graphics stay white for the caller afterwards.
        g.setColor(0xffffff);
        g.drawString(text, x, y, Graphics.TOP | (align == 1 ? Graphics.HCENTER : align == 2 ? Graphics.RIGHT : Graphics.LEFT));
    }

    private static void loadBest() {
        try {
            // Record 1 holds the name and then the score; a new store has no records, so the
            // defaults stay.
            RecordStore store = RecordStore.openRecordStore("best", true);
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                bestName = in.readUTF();
                bestScore = in.readInt();
            }
            store.closeRecordStore();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private static void saveBest() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(bestName);
            out.writeInt(bestScore);
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("best", true);
            // Overwrites record 1 once it exists. The first save adds it instead, and a store's
            // first record gets id 1.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    // Input. Key bits: 1 up, 2 down, 4 left, 8 right, 512 the 5 key, 4096 a soft key, 1048576 fire.
    private int keyBit(int keyCode) {
        if (keyCode == KEY_NUM5) {
            return 512;
        }
        // Codes -6 and -7 are both read as the soft key.
        if (keyCode == -6 || keyCode == -7) {
            return 4096;
        }
        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (Exception exception) {
        }
        switch (action) {
            case Canvas.UP:
                return 1;
            case Canvas.DOWN:
                return 2;
            case Canvas.LEFT:
                return 4;
            case Canvas.RIGHT:
                return 8;
            case Canvas.FIRE:
                return 1048576;
            default:
                // An unmapped key gets a bit that no check names, so it still counts for
                // anyKeyPressed and anyKeyHeld.
                return 1 << 24;
        }
    }

    protected void keyPressed(int keyCode) {
        int bit = keyBit(keyCode);
        synchronized (Game.class) {
            heldBits |= bit;
            // Pressed bits gather between ticks, and the hold timer for the key restarts.
            pressedBits |= bit;
            for (int i = 0; i < 32; i++) {
                if ((bit >> i & 1) != 0) {
                    holdTicks[i] = 0;
                }
            }
        }
    }

    protected void keyReleased(int keyCode) {
        int bit = keyBit(keyCode);
        synchronized (Game.class) {
            heldBits &= ~bit;
            for (int i = 0; i < 32; i++) {
                // A release after fewer than Sprite.delayShort ticks of holding counts as a tap.
                if ((bit >> i & 1) != 0 && holdTicks[i] < Sprite.delayShort) {
                    tappedBits |= bit;
                }
            }
        }
    }

    static boolean isKeyHeld(int key) {
        return (heldBits & key) != 0;
    }

    static boolean isKeyDown(int key) {
        return (pressedBits & key) != 0;
    }

    static boolean isKeyTapped(int key) {
        return (tappedBits & key) != 0;
    }

    static boolean anyKeyPressed() {
        return pressedBits != 0;
    }

    static boolean anyKeyHeld() {
        return heldBits != 0;
    }

    static void resetKeyState() {
        heldBits = 0;
        pressedBits = 0;
        tappedBits = 0;
    }

    static int randomRange(int min, int max) {
        // Both ends are inclusive: 2, 3 yields 2 or 3.
        return min + random.nextInt(max - min + 1);
    }

    static int readBigEndian(byte[] data, int pos, int count) {
        int value = 0;
        for (int i = 0; i < count; i++) {
            // Unsigned big-endian: bytes 0x01, 0x04 give 260.
            value = value << 8 | data[pos + i] & 0xff;
        }
        return value;
    }

    static short makeShort(byte high, byte low) {
        // Signed: a high byte of 0xff and a low byte of 0xf0 give -16.
        return (short) (high << 8 | low & 0xff);
    }

    static void offsetRect(short[] box, int dx, int dy) {
        // Shifts a left, top, right, bottom box in place.
        box[0] += dx;
        box[1] += dy;
        box[2] += dx;
        box[3] += dy;
    }
}
