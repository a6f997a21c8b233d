/*
 * Plays the title and level one through the running game. Each test starts from a game begun at
 * the title's Start, then presses keys or places fish by hand. It checks motion, eating, scoring,
 * lives, spawning and the HUD pixels in the offscreen image. enemyKind and fishAt pick and put out
 * fish by the stats table, whose row is the kind minus 8.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The title and level 1, as a player starts and plays them.
 */
public class PlayTest {
    @BeforeClass
    public static void startMidlet() throws Exception {
        GameRunner.start();
    }

    @Before
    public void startGame() {
        GameRunner.startGame();
    }

    /**
     * The first enemy kind whose priority the test wants: -1 the smallest the player eats, else at least that.
     */
    private static int enemyKind(int minPriority) {
        // Scans kinds 8 to 32 in order, passing over behaviours 16, 20 and 22; a negative
        // minPriority asks for priority at or below threatLimits[0].
        for (int kind = 8; kind <= 32; kind++) {
            int priority = Sprite.stats[kind - 8][8];
            int behavior = Sprite.stats[kind - 8][14] + 7;
            if (behavior != 16 && behavior != 20 && behavior != 22
                    && (minPriority < 0 ? priority <= Sprite.threatLimits[0] : priority >= minPriority)) {
                return kind;
            }
        }
        // No kind meets the request, so the test fails here rather than use a wrong fish.
        throw new AssertionError("no such kind");
    }

    /**
     * A fish as a level's spawner puts it out: its priority from its stats row, counted by the spawner.
     */
    private static Sprite fishAt(int kind, int x, int y) throws Exception {
        Sprite fish = Sprite.create(kind, 0, x, y, false);
        fish.priority = Sprite.stats[kind - 8][8];
        GameRunner.set(fish, "spawnSlot", GameRunner.find(51, 0).actorId);
        return fish;
    }

    @Test
    public void titleRunsItsFishUnderTheMenu() throws Exception {
        Game.goTitle();
        GameRunner.ticks(20);
        assertEquals(0, Game.screenState);
        assertTrue(Game.attractMode);
        int playerX = Sprite.player.x;
        Sprite fish = null;
        for (int slot = Game.activeHead; slot >= 0 && fish == null; slot = Game.activeNext[slot]) {
            if (Sprite.isEnemy(GameRunner.kind(Game.actors[slot]))) {
                fish = Game.actors[slot];
            }
        }
        assertNotNull(fish);
        int fishX = fish.x;
        // Ten ticks must move the enemy while the player's x stays put.
        GameRunner.ticks(10);
        assertTrue(fish.x != fishX);
        assertEquals(playerX, Sprite.player.x);
    }

    @Test
    public void startLoadsLevelOneWithTheCameraOnThePlayer() {
        assertEquals(1, Game.screenState);
        assertEquals(0, Game.levelIndex);
        int right = GameRunner.key(Canvas.RIGHT);
        GameRunner.press(right);
        GameRunner.ticks(30);
        GameRunner.release(right);
        GameRunner.ticks(1);
        int px = Sprite.player.x >> 8;
        // The camera centres the player and is clamped to the map: with px 300 and a 1024 px map,
        // cameraX = min(236, 896) = 236; near the left edge it stops at 0.
        assertEquals(Math.max(0, Math.min(px - 64, Game.mapPixelWidths[0] - 128)), Game.cameraX);
        // Every placed actor that the view came near is alive, or gone for good.
        for (int i = 0; i < Game.actorDataOffsets.length; i++) {
            // Each placed actor's record holds its pixel x and y as 2-byte big-endian values at
            // offsets 10 and 12.
            int x = Game.readBigEndian(Game.levelBytes, Game.actorDataOffsets[i] + 10, 2);
            int y = Game.readBigEndian(Game.levelBytes, Game.actorDataOffsets[i] + 12, 2);
            // Only actors strictly inside the view rectangle are checked, and their flags must
            // have one of the bits in 0x410 set.
            if (x > Game.cameraX && x < Game.cameraX + 128 && y > Game.cameraY && y < Game.cameraY + 160) {
                assertTrue(i + " spawned", (Game.actorFlags[i] & 0x410) != 0);
            }
        }
    }

    @Test
    public void heldKeysAccelerateToTheCapThenDampAndATapKicks() throws Exception {
        Sprite player = Sprite.player;
        int right = GameRunner.key(Canvas.RIGHT);
        GameRunner.press(right);
        int[] steps = new int[12];
        for (int i = 0; i < steps.length; i++) {
            int x = player.x;
            GameRunner.ticks(1);
            steps[i] = player.x - x;
        }
        // The first tick moves baseStep, later ticks more, and by the twelfth the step is capped
        // at 2048, 8 px a tick.
        assertEquals(Sprite.baseStep, steps[0]);
        assertTrue(steps[1] > steps[0]);
        assertEquals(2048, steps[11]);
        GameRunner.release(right);
        int x = player.x;
        GameRunner.ticks(1);
        // Once released, the first tick loses 256: 2048 - 256 = 1792.
        assertEquals(2048 - 256, player.x - x);
        GameRunner.ticks(20);
        x = player.x;
        GameRunner.ticks(1);
        // After twenty more ticks the player no longer drifts.
        assertEquals(0, player.x - x);
        // A quick tap kicks at once, above the speed cap, and the map's edge stops the player.
        GameRunner.tap(GameRunner.key(Canvas.LEFT));
        // Measured from the resting x, the tap moves kickSpeed less one baseDamp within its single
        // tick.
        assertEquals(-Sprite.kickSpeed + Sprite.baseDamp, player.x - x);
        // No fish is left to take the player at the edge meanwhile.
        for (int slot = Game.activeHead; slot >= 0; slot = Game.activeNext[slot]) {
            if (Sprite.isEnemy(GameRunner.kind(Game.actors[slot]))) {
                Game.deleteSprite(slot);
            }
        }
        // Starting 1 px from the left edge (256 in fixed point), five ticks of held left must stop
        // at exactly 0.
        player.x = 256;
        GameRunner.press(GameRunner.key(Canvas.LEFT));
        GameRunner.ticks(5);
        GameRunner.release(GameRunner.key(Canvas.LEFT));
        assertEquals(0, player.x);
    }

    @Test
    public void aKickWhileBoostedFadesAndHeldKeysSteerAgain() {
        Sprite player = Sprite.player;
        Sprite boost = Sprite.create(42, 0, player.x, player.y, false);
        GameRunner.ticks(1);
        // The boost is used up on contact within one tick.
        assertEquals(-1, boost.actorId);
        int x = player.x;
        GameRunner.tap(GameRunner.key(Canvas.RIGHT));
        // Boosted, the tap moves the full kickSpeed in its tick, unlike the plain kick above,
        // which loses baseDamp.
        assertEquals(Sprite.kickSpeed, player.x - x);
        int y = player.y;
        GameRunner.press(GameRunner.key(Canvas.UP));
        GameRunner.ticks(2);
        GameRunner.release(GameRunner.key(Canvas.UP));
        // Two ticks of held up must still move the player up after the kick.
        assertTrue(player.y < y);
    }

    @Test
    public void dashDrainsStaminaAndItsWavePushesFishAside() throws Exception {
        Sprite player = Sprite.player;
        // The fish starts 16 px below the player (4096 = 16 << 8).
        Sprite fish = fishAt(enemyKind(-1), player.x, player.y + 4096);
        int fishY = fish.y;
        // The 5 key is passed as a raw key code, not through getKeyCode.
        GameRunner.press(Canvas.KEY_NUM5);
        GameRunner.ticks(1);
        assertNotNull(GameRunner.find(41, 11));
        GameRunner.ticks(10);
        // Eleven ticks of dash must take more than 8 from full stamina and push the fish down.
        assertTrue(Sprite.stamina < Sprite.maxStamina - 8);
        assertTrue(fish.y > fishY);
        GameRunner.release(Canvas.KEY_NUM5);
        GameRunner.ticks(2);
        assertNull(GameRunner.find(41, 11));
        int stamina = Sprite.stamina;
        GameRunner.ticks(3);
        // Once the dash ends, stamina comes back by 1 a tick.
        assertEquals(stamina + 3, Sprite.stamina);
    }

    @Test
    public void spawnersPutOutTheirTemplateFishWhenTriggered() throws Exception {
        GameRunner.ticks(5);
        int waves = 0;
        for (int i = 0; i < Game.actorDataOffsets.length; i++) {
            int pos = Game.actorDataOffsets[i];
            // Spawner records are those with kind byte 51 at offset 2 and sequence byte 0 at
            // offset 3; the index of their template record is at offset 22.
            if (Game.levelBytes[pos + 2] != 51 || Game.levelBytes[pos + 3] != 0) {
                continue;
            }
            int template = Game.readBigEndian(Game.levelBytes, pos + 22, 2);
            int kind = Game.levelBytes[Game.actorDataOffsets[template] + 2];
            // Only templates whose stats column 6 is 0 are checked: a fish of that kind must be
            // active, with its column 8 priority.
            if (Sprite.stats[kind - 8][6] == 0) {
                Sprite fish = GameRunner.find(kind, -1);
                assertNotNull(fish);
                assertEquals(Sprite.stats[kind - 8][8], fish.priority);
                waves++;
            }
        }
        assertTrue(waves > 0);
    }

    @Test
    public void biggerFishEatSmallerOnes() throws Exception {
        Sprite player = Sprite.player;
        // Both fish share a spot 60 px above or below the player: above when the player is below y
        // 80 px, else below.
        int y = player.y > 80 << 8 ? player.y - (60 << 8) : player.y + (60 << 8);
        Sprite small = fishAt(enemyKind(-1), player.x, y);
        Sprite big = fishAt(enemyKind(Sprite.threatLimits[0] + 1), player.x, y);
        GameRunner.ticks(1);
        assertEquals(-1, small.actorId);
        // In one tick the big fish eats the small one and enters sequence 2.
        assertEquals(2, big.sequence);
    }

    @Test
    public void catchesScoreGrowAndComboUp() throws Exception {
        Sprite player = Sprite.player;
        int kind = enemyKind(-1);
        fishAt(kind, player.x, player.y);
        GameRunner.ticks(1);
        int reward = Sprite.stats[kind - 8][7];
        assertEquals(reward, Sprite.playerScore);
        assertEquals(Sprite.stats[kind - 8][13], Sprite.progress);
        assertNotNull(GameRunner.find(51, 6));
        fishAt(kind, player.x, player.y);
        GameRunner.ticks(1);
        assertEquals(2, Sprite.comboCount);
        // The second catch, at combo 2, adds the reward times 2, so the total is 1 + 2 = 3
        // rewards.
        assertEquals(reward * 3, Sprite.playerScore);
        // Passing the first threshold moves the player to the next priority's animations.
        Sprite.progress = Sprite.levelTable[0][1] - 1;
        fishAt(kind, player.x, player.y);
        // Progress starts one below levelTable[0][1], so this catch crosses it; two ticks later
        // the player is priority 1, in sequences 7 to 12.
        GameRunner.ticks(2);
        assertEquals(1, player.priority);
        assertTrue(player.sequence >= 7 && player.sequence <= 12);
    }

    @Test
    public void aBiggerFishTakesALifeAndThePlayerComesBack() throws Exception {
        Sprite player = Sprite.player;
        int lives = Sprite.lives;
        fishAt(enemyKind(Sprite.threatLimits[0] + 1), player.x, player.y);
        GameRunner.ticks(1);
        assertEquals(lives - 1, Sprite.lives);
        // Once taken, the player stays in sequence 0 until it comes back in sequence 1, within 200
        // ticks.
        assertEquals(0, player.sequence);
        for (int i = 0; i < 200 && player.sequence == 0; i++) {
            GameRunner.ticks(1);
        }
        assertEquals(1, player.sequence);
        // The launch brings it back into the map from above, blinking: drawn one tick in three.
        int top = player.y;
        GameRunner.ticks(10);
        // The relaunch moves the player down over ten ticks.
        assertTrue(player.y > top);
        int drawn = 0;
        for (int i = 0; i < 6; i++) {
            GameRunner.ticks(1);
            drawn += playerDrawn() ? 1 : 0;
        }
        assertEquals(2, drawn);
    }

    private static boolean playerDrawn() {
        // The player counts as drawn when any pixel in rows 14 to 149 matches the top-left pixel
        // of spriteCache[0][0]; those rows skip the strips the HUD test reads at y 2 to 11 and
        // 154.
        int color = sheetColor(0);
        for (int y = 14; y < 150; y++) {
            for (int x = 0; x < 128; x++) {
                if (GameRunner.rgb(x, y) == color) {
                    return true;
                }
            }
        }
        return false;
    }

    private static int sheetColor(int kind) {
        int[] pixel = new int[1];
        Game.spriteCache[kind][0].getRGB(pixel, 0, 1, 0, 0, 1, 1);
        // Alpha is masked off so the value compares with what rgb returns.
        return pixel[0] & 0xffffff;
    }

    @Test
    public void hudShowsScoreLivesStaminaAndGrowth() {
        // At half the goal's progress, x 83 on row 154 must show 0x40ff40 and x 120 must not.
        Sprite.progress = Sprite.levelGoal / 2;
        Sprite.playerScore = 120;
        GameRunner.ticks(1);
        assertEquals(0x40c0ff, GameRunner.rgb(3, 154));
        assertEquals(0x40ff40, GameRunner.rgb(83, 154));
        assertTrue(GameRunner.rgb(120, 154) != 0x40ff40);
        assertEquals(0xffff00, GameRunner.rgb(106, 7));
        int white = 0;
        for (int x = 2; x < 40; x++) {
            for (int y = 2; y < 12; y++) {
                // A pixel counts when its red, green and blue each have both top bits set, so each
                // is 192 or more; the top-left box must hold over 10 such pixels.
                white += (GameRunner.rgb(x, y) & 0xc0c0c0) == 0xc0c0c0 ? 1 : 0;
            }
        }
        assertTrue(white > 10);
    }
}
