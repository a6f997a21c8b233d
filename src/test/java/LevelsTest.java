/*
 * Plays each of the five levels through the running game and checks what it brings: fish waves and
 * their behaviours, scrolling in three camera modes, mines, pearls and items, boss fights, and a
 * scripted scene. Every test resets lives and scores and enters its level through start. It then
 * moves sprites by hand or sets their private fields through GameRunner, and runs ticks until a
 * condition holds. Each wait has a tick limit, so a failure ends rather than hangs. The helpers
 * gather enemies, clear a spot of fish and play on to the results screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * What each level brings, played through Sprite's and Game's own code.
 */
public class LevelsTest {
    @BeforeClass
    public static void startMidlet() throws Exception {
        GameRunner.start();
    }

    /**
     * Starts the level as the title's Start does, then runs the intro.
     */
    private static void start(int index) {
        Game.goTitle();
        Sprite.lives = 3;
        Sprite.playerScore = 0;
        Sprite.totalScore = 0;
        Game.startLevel(index);
        // Forty ticks of intro must leave screenState at 1, the state every play check here
        // expects.
        GameRunner.ticks(40);
        assertEquals(1, Game.screenState);
    }

    private static boolean grabbed(Sprite sprite) throws Exception {
        return ((Boolean) GameRunner.get(sprite, "grabbed")).booleanValue();
    }

    /**
     * Plays on until the stage results, which the clear banner must come before.
     */
    private static void bannerThenResults() throws Exception {
        boolean banner = false;
        // Up to 3000 ticks until screenState reaches 32; a kind 38 sequence 1 sprite seen on any
        // of those ticks counts as the banner.
        for (int i = 0; i < 3000 && Game.screenState != 32; i++) {
            GameRunner.ticks(1);
            banner |= GameRunner.find(38, 1) != null;
        }
        assertTrue(banner);
        assertEquals(32, Game.screenState);
    }

    /**
     * Gathers the active sprites whose kind Sprite.isEnemy accepts, in list order, so a test can
     * walk them after the list has changed.
     */
    private static Vector enemies() throws Exception {
        Vector enemies = new Vector();
        for (int slot = Game.activeHead; slot >= 0; slot = Game.activeNext[slot]) {
            if (Sprite.isEnemy(GameRunner.kind(Game.actors[slot]))) {
                enemies.addElement(Game.actors[slot]);
            }
        }
        return enemies;
    }

    @Test
    public void levelOneWavesBringEveryBehaviorAndBubblesRise() throws Exception {
        start(0);
        // Growing to priority 1 lets the herring, puffer, jellyfish and eel waves come.
        Sprite.progress = Sprite.levelTable[0][1];
        // Three ticks let the player reach the priority that levelTable[0][1] progress buys, and
        // let the waves that wait on it spawn.
        GameRunner.ticks(3);
        assertEquals(1, Sprite.player.priority);
        Sprite herring = GameRunner.find(19, -1);
        // parentIndex holds the actor slot of the herring's leader, which must be a kind 51 sprite
        // in sequence 2.
        Sprite leader = Game.actors[((Integer) GameRunner.get(herring, "parentIndex")).intValue()];
        assertEquals(51, GameRunner.kind(leader));
        assertEquals(2, leader.sequence);
        // The eels wait in a kind 51 sequence 11 sprite for their delay.
        assertNotNull(GameRunner.find(51, 11));
        // No eel is out yet; it appears only after the delay in stats column 11 of its row (kind
        // 20 minus 8), and two extra ticks give margin.
        assertNull(GameRunner.find(20, -1));
        GameRunner.ticks(Sprite.stats[20 - 8][11] + 2);
        // Pairs of a kind and the behaviour value it must carry; only kind 8 differs, with
        // behaviour 9.
        int[][] behaviors = {{19, 19}, {8, 9}, {10, 10}, {11, 11}, {16, 16}, {22, 22}, {20, 20}};
        for (int i = 0; i < behaviors.length; i++) {
            Sprite fish = GameRunner.find(behaviors[i][0], -1);
            assertNotNull("kind " + behaviors[i][0], fish);
            assertEquals(Integer.valueOf(behaviors[i][1]), GameRunner.get(fish, "behavior"));
        }
        // Spawners put every fish into play, and so give each its size.
        Vector fish = enemies();
        for (int i = 0; i < fish.size(); i++) {
            Sprite one = (Sprite) fish.elementAt(i);
            // Stats column 8 of row kind minus 8 is the priority each fish must have.
            assertEquals(Sprite.stats[GameRunner.kind(one) - 8][8], one.priority);
        }
        boolean sparks = false;
        for (int slot = Game.activeHead; slot >= 0; slot = Game.activeNext[slot]) {
            int sequence = Game.actors[slot].sequence;
            // Any kind 41 sprite in sequence 0, 1, 3 or 4 counts.
            sparks |= GameRunner.kind(Game.actors[slot]) == 41 && (sequence < 2 || sequence == 3 || sequence == 4);
        }
        assertTrue(sparks);
        // With the other fish gone, a raging puffer that bites a fish on its way calms down after the bite, as after
        // its rage.
        Sprite puffer = GameRunner.find(16, -1);
        Sprite jellyfish = GameRunner.find(22, -1);
        // Every enemy but the two checked next is removed, so no other fish gets bitten first.
        for (int slot = Game.activeHead; slot >= 0; slot = Game.activeNext[slot]) {
            Sprite one = Game.actors[slot];
            if (one != jellyfish && one != puffer && Sprite.isEnemy(GameRunner.kind(one))) {
                Game.deleteSprite(slot);
            }
        }
        // Eighty pixels right of the player, 80 << 8 = 20480 in the 8-bit fixed point that all
        // positions use.
        puffer.x = Sprite.player.x + (80 << 8);
        puffer.y = Sprite.player.y;
        puffer.setSequence(3);
        Field enraged = Sprite.class.getDeclaredField("enraged");
        enraged.setAccessible(true);
        enraged.setBoolean(puffer, true);
        Sprite minnow = Sprite.create(8, 0, puffer.x, puffer.y, false);
        minnow.priority = Sprite.stats[0][8];
        // The spawner's slot lets the minnow count as put out by a wave, as spawned fish are.
        GameRunner.set(minnow, "spawnSlot", GameRunner.find(51, 0).actorId);
        for (int i = 0; i < 10 && minnow.actorId >= 0; i++) {
            // The minnow is kept 6 px from the puffer, on the side its flip picks, until the bite
            // removes it and sets actorId negative; ten tries at most.
            minnow.x = puffer.x + (puffer.hFlip ? 6 << 8 : -6 << 8);
            minnow.y = puffer.y;
            GameRunner.ticks(1);
        }
        // The puffer must be in sequence 2 right after the bite, and its enraged flag must clear
        // within 200 ticks.
        assertEquals(2, puffer.sequence);
        for (int i = 0; i < 200 && enraged.getBoolean(puffer); i++) {
            GameRunner.ticks(1);
        }
        assertFalse(enraged.getBoolean(puffer));
        // A jellyfish that picks a new point in the view turns only when it heads against its facing.
        boolean turned = false;
        for (int i = 0; i < 30; i++) {
            // Each try resets the jellyfish unflipped and 30 px right of the player, with
            // cycleTick 0 and count 100, and then runs one tick.
            jellyfish.setSequence(0);
            jellyfish.hFlip = false;
            jellyfish.x = Sprite.player.x + (30 << 8);
            jellyfish.y = Sprite.player.y;
            GameRunner.set(jellyfish, "cycleTick", 0);
            GameRunner.set(jellyfish, "count", 100);
            GameRunner.ticks(1);
            int velX = ((Integer) GameRunner.get(jellyfish, "velX")).intValue();
            // A positive velX must go with sequence 1, and a zero or negative velX with any other
            // sequence.
            assertEquals(velX > 0, jellyfish.sequence == 1);
            turned |= velX > 0;
        }
        // At least one of the thirty picks must have headed right, so the turn itself was seen.
        assertTrue(turned);
    }

    /**
     * Sends each fish within 24 px of x, y (fixed point) past the view's far side, where its wave takes it back, and
     * tells whether an item other than the one given is still that close.
     */
    private static boolean crowded(int x, int y, Sprite item) throws Exception {
        boolean crowded = false;
        for (int slot = Game.activeHead; slot >= 0; slot = Game.activeNext[slot]) {
            Sprite other = Game.actors[slot];
            int kind = GameRunner.kind(other);
            // Distance is checked per axis in fixed point, so the 24 px box is a square, not a
            // circle.
            if (other != item && Math.abs(other.x - x) < 24 << 8 && Math.abs(other.y - y) < 24 << 8) {
                if (Sprite.isEnemy(kind)) {
                    // cameraX + 300 << 8 shifts the whole sum, since + binds tighter than <<; with
                    // cameraX 100 the fish goes to 400 px, 102400 in fixed point.
                    other.x = Game.cameraX + 300 << 8;
                }
                // Only kinds 42 to 47 count as items here; kind 37 and the enemies never make the
                // spot crowded.
                crowded |= kind >= 42 && kind <= 47;
            }
        }
        return crowded;
    }

    @Test
    public void levelTwoScrollsItemsAndMinesWorkAndTheMapEdgeEndsIt() throws Exception {
        start(1);
        Sprite player = Sprite.player;
        // Level two starts with the camera locked in mode 0 and scrolling right. One tick moves
        // cameraX 3 px and carries the player 768, the same 3 px in fixed point.
        assertTrue(Game.cameraLocked);
        assertEquals(0, Game.cameraMode);
        int cameraX = Game.cameraX;
        int x = player.x;
        GameRunner.ticks(1);
        assertEquals(cameraX + 3, Game.cameraX);
        assertEquals(x + 768, player.x);
        // A pearl that a mine drops in view (sequence 6 or 7) still lies there 15 ticks later, and the player
        // who then reaches it gains its score and progress; taken when the player can catch and the spot is clear.
        boolean pearlCaught = false;
        for (int tick = 0; tick < 1000 && !pearlCaught; tick++) {
            GameRunner.ticks(1);
            Sprite pearl = null;
            for (int slot = Game.activeHead; slot >= 0; slot = Game.activeNext[slot]) {
                Sprite one = Game.actors[slot];
                // A candidate pearl is a kind 37 sprite in sequence 6 or above, with age 0, whose
                // pixel x lies inside the 128 px view.
                if (GameRunner.kind(one) == 37 && one.sequence >= 6 && GameRunner.get(one, "age").equals(Integer.valueOf(0))
                        && one.x >> 8 >= Game.cameraX && one.x >> 8 < Game.cameraX + 128) {
                    pearl = one;
                }
            }
            if (pearl == null) {
                continue;
            }
            int sequence = pearl.sequence;
            // Fifteen ticks later the same sprite must still be active, still kind 37 and in the
            // same sequence.
            GameRunner.ticks(15);
            assertTrue(pearl.actorId >= 0 && GameRunner.kind(pearl) == 37 && pearl.sequence == sequence);
            // A grabbed player, a player in sequence 0 or a spot with an item nearby waits for the
            // next pearl; the crowded check also moves fish off the spot.
            if (grabbed(player) || player.sequence == 0 || crowded(pearl.x, pearl.y, pearl)) {
                continue;
            }
            // Sequence 6 picks column 0 and anything else column 1 of mineTable row 0; score comes
            // from column 2 plus that and progress from column 7 plus that.
            int column = sequence == 6 ? 0 : 1;
            int score = Sprite.playerScore;
            int progress = Sprite.progress;
            int row = player.y;
            player.x = pearl.x;
            player.y = pearl.y;
            GameRunner.ticks(1);
            assertTrue(pearl.actorId < 0);
            // hitCounts[37] multiplies this catch's score: with a table value of 50 and a count of
            // 2, the score must rise by 100.
            int caught = ((byte[]) GameRunner.get(null, "hitCounts"))[37];
            assertEquals(score + Sprite.mineTable[0][2 + column] * caught, Sprite.playerScore);
            assertEquals(progress + Sprite.mineTable[0][7 + column], Sprite.progress);
            // Back to the player's row, clear of the mine that blasts there.
            player.y = row;
            pearlCaught = true;
        }
        assertTrue(pearlCaught);
        // Each item as its spawner sends it up, in any order, put where the player catches it; then an
        // active mine, in view; homing last, as it hops from fish to fish until none is in view. Each waits
        // until the player can catch and be hurt and the spot is clear of other fish and items.
        int[] kinds = {42, 45, 44, 46, 47, 37, 43};
        // done marks each kind in kinds as checked and left counts the rest; at most one item is
        // taken per tick, because of the break at the end.
        boolean[] done = new boolean[kinds.length];
        int left = kinds.length;
        for (int tick = 0; tick < 1000 && left > 0; tick++) {
            GameRunner.ticks(1);
            for (int i = 0; i < kinds.length; i++) {
                // For kind 37 only a mine in sequence 1 is taken; every other kind is looked up in
                // sequence 0.
                Sprite item = GameRunner.find(kinds[i], kinds[i] == 37 ? 1 : 0);
                // The i >= 5 test holds the mine and homing back. With seven kinds, i = 5 waits
                // until left is at most 2 and i = 6 until it is 1, so they come after the five
                // items, in that order.
                if (done[i] || item == null || i >= 5 && left > kinds.length - i || Sprite.homing || grabbed(player)
                        || player.sequence == 0 || kinds[i] == 37 && item.x >> 8 < Game.cameraX) {
                    continue;
                }
                Vector fish = enemies();
                Sprite target = null;
                // target is the first enemy that is not grabbed, or null when every enemy is.
                for (int j = 0; j < fish.size() && target == null; j++) {
                    target = grabbed((Sprite) fish.elementAt(j)) ? null : (Sprite) fish.elementAt(j);
                }
                // The area net (45) goes 40 px ahead of the player, the mine's spot is the mine
                // itself, and every other item lands on the player.
                int spotX = kinds[i] == 37 ? item.x : player.x + (kinds[i] == 45 ? 40 << 8 : 0);
                int spotY = kinds[i] == 37 ? item.y : player.y;
                // Kinds 43 to 45 need a free fish to act on, so without one the item waits.
                if (crowded(spotX, spotY, item) || kinds[i] >= 43 && kinds[i] <= 45 && target == null) {
                    continue;
                }
                int score = Sprite.playerScore;
                int lives = Sprite.lives;
                if (kinds[i] == 45) {
                    // The area net nets a fish that touches it, here 40 px ahead of the player.
                    target.x = spotX;
                    target.y = spotY;
                } else if (kinds[i] == 43) {
                    // Homing needs a fish in view, else it ends at once; this one is clear of the mines.
                    target.x = Game.cameraX + 110 << 8;
                    target.y = 100 << 8;
                } else if (kinds[i] == 37) {
                    player.x = spotX;
                    player.y = spotY;
                }
                item.x = spotX;
                item.y = spotY;
                GameRunner.ticks(1);
                switch (kinds[i]) {
                    case 42:
                        // The boost's effect is read from accelStep, which must be twice fastStep.
                        assertEquals(Integer.valueOf(Sprite.fastStep * 2), GameRunner.get(null, "accelStep"));
                        break;
                    case 45:
                        assertTrue(grabbed(target));
                        break;
                    case 44:
                        // Every enemy gathered before the tick must now be either removed or
                        // netted.
                        for (int j = 0; j < fish.size(); j++) {
                            Sprite netted = (Sprite) fish.elementAt(j);
                            assertTrue(netted.actorId < 0 || grabbed(netted));
                        }
                        break;
                    case 46:
                        // Times the pearls caught in this combo, the player's own included.
                        int pearls = ((byte[]) GameRunner.get(null, "hitCounts"))[46];
                        assertEquals(score + Sprite.itemTable[4][2] * pearls, Sprite.playerScore);
                        break;
                    case 47:
                        assertEquals(lives + 1, Sprite.lives);
                        break;
                    case 43:
                        assertTrue(Sprite.homing);
                        break;
                    default:
                        // The default case is the mine (37): touching it costs one life.
                        assertEquals(lives - 1, Sprite.lives);
                        break;
                }
                // All but the area net and the mine must be removed once used.
                assertTrue("kind " + kinds[i], kinds[i] == 45 || kinds[i] == 37 || item.actorId < 0);
                done[i] = true;
                left--;
                break;
            }
        }
        assertEquals(0, left);
        bannerThenResults();
        // The results come with the camera at the map's right edge, its pixel width minus the 128
        // px view.
        assertEquals(Game.mapPixelWidths[0] - 128, Game.cameraX);
    }

    @Test
    public void levelThreeHoldsTheCameraWhileTheCrabIsHitUntilDefeated() throws Exception {
        start(2);
        // Level three uses camera mode 1 and starts at the map's bottom, its height minus the 160
        // px view, moving up 3 px a tick.
        assertEquals(1, Game.cameraMode);
        int cameraY = Game.cameraY;
        assertEquals(Game.mapPixelHeights[0] - 160, cameraY);
        GameRunner.ticks(1);
        assertEquals(cameraY - 3, Game.cameraY);
        // A life lost while the view scrolls: the player, launched again, comes back inside the moving view.
        Sprite player = Sprite.player;
        int lives = Sprite.lives;
        Sprite shark = Sprite.create(26, 0, player.x, player.y, false);
        shark.priority = Sprite.stats[26 - 8][8];
        GameRunner.set(shark, "spawnSlot", GameRunner.find(51, 0).actorId);
        // Up to 100 ticks until a life goes; the shark is put back every tick because it moves.
        for (int i = 0; i < 100 && Sprite.lives == lives; i++) {
            // Its mouth, ahead of it, on the player.
            shark.x = player.x + (shark.hFlip ? -16 << 8 : 16 << 8);
            shark.y = player.y;
            GameRunner.ticks(1);
        }
        assertEquals(lives - 1, Sprite.lives);
        // The shark is removed so it cannot take the relaunched player again.
        Game.deleteSprite(shark.actorId);
        // Waits while the player is in sequence 0 or the static launching flag is set, 200 ticks
        // at most.
        for (int i = 0; i < 200 && (player.sequence == 0 || GameRunner.get(null, "launching").equals(Boolean.TRUE)); i++) {
            GameRunner.ticks(1);
        }
        assertTrue(player.sequence != 0 && GameRunner.get(null, "launching").equals(Boolean.FALSE));
        // Converted to view pixels, x must lie in 0..127 and y in 0..159.
        int viewX = (player.x >> 8) - Game.cameraX;
        int viewY = (player.y >> 8) - Game.cameraY;
        assertTrue(viewX >= 0 && viewX < 128 && viewY >= 0 && viewY < 160);
        // Up to 400 ticks until usingBuffer turns on; by then Sprite.boss must be a kind 33
        // sprite.
        for (int i = 0; i < 400 && !Game.usingBuffer; i++) {
            GameRunner.ticks(1);
        }
        assertTrue(Game.usingBuffer);
        Sprite boss = Sprite.boss;
        assertEquals(33, GameRunner.kind(boss));
        cameraY = Game.cameraY;
        // A boss that swims 120 px past the view's right edge comes back facing the view from just outside it.
        for (int i = 0; i < 10; i++) {
            // Each round flips the boss, gives it velX 512 (2 px a tick) and sets it 250 px right
            // of cameraX, well beyond the 128 px view.
            boss.hFlip = true;
            GameRunner.set(boss, "velX", 512);
            boss.x = Game.cameraX + 250 << 8;
            GameRunner.ticks(1);
            int x = boss.x >> 8;
            // After one tick the boss must lie between 130 px left of cameraX and 258 px right of
            // it, and be flipped exactly when it sits left of cameraX.
            assertTrue(x >= Game.cameraX - 130 && x <= Game.cameraX + 258 && boss.hFlip == x < Game.cameraX);
        }
        int score = Sprite.playerScore;
        // While the boss is in view the player keeps its mouth on it, else waits in the middle: each
        // time the boss can be hit, a hit counts down.
        int hits = Sprite.bossHits;
        int counted = 0;
        for (int i = 0; i < 3000 && !Sprite.bossDefeated; i++) {
            // The boss counts as in view when its pixel x is from cameraX to cameraX + 128
            // inclusive; otherwise the player holds the view's centre, 64 and 80 px in.
            boolean inView = boss.x >> 8 >= Game.cameraX && boss.x >> 8 <= Game.cameraX + 128;
            Sprite.player.x = inView ? boss.x : Game.cameraX + 64 << 8;
            Sprite.player.y = inView ? boss.y : Game.cameraY + 80 << 8;
            GameRunner.ticks(1);
            // A change to a value of 0 or more is a counted hit and must be one less than before.
            // The defeating hit, which comes after 0, is left out by the >= 0 test.
            if (Sprite.bossHits != hits && Sprite.bossHits >= 0) {
                assertEquals(hits - 1, Sprite.bossHits);
                hits = Sprite.bossHits;
                counted++;
            }
        }
        // The hits count down to 0, then one more defeats it.
        assertEquals(Sprite.bossLives[0], counted);
        assertTrue(Sprite.bossDefeated);
        assertEquals(-1, boss.actorId);
        assertEquals(Boolean.TRUE, GameRunner.get(null, "showBossScore"));
        // The score must have gained at least 1000, plus the boss's stats column 7 reward for each
        // counted hit.
        assertTrue(Sprite.playerScore >= score + 1000 + counted * Sprite.stats[33 - 8][7]);
        // cameraY, taken once the boss had arrived, must not have moved during the fight.
        assertEquals(cameraY, Game.cameraY);
        // Charging off, the boss went past the view and the marker pointed at it.
        assertNotNull(Sprite.bossMarker);
        // Once the stage is cleared, the score popups alone float up, a step a popup a tick.
        GameRunner.ticks(2);
        int popups = 0;
        for (int slot = Game.activeHead; slot >= 0; slot = Game.activeNext[slot]) {
            // Kind 51 sequence 6 sprites are the score popups counted here.
            if (GameRunner.kind(Game.actors[slot]) == 51 && Game.actors[slot].sequence == 6) {
                popups++;
            }
        }
        // floatTicks is a static byte; it must still be under its cap of 20 for the next step to
        // show.
        byte floated = ((Byte) GameRunner.get(null, "floatTicks")).byteValue();
        assertTrue(popups > 0 && floated < 20);
        GameRunner.ticks(1);
        // One tick adds one per popup, capped at 20: with floatTicks 5 and 3 popups it becomes 8.
        assertEquals(Math.min(20, floated + popups), ((Byte) GameRunner.get(null, "floatTicks")).byteValue());
    }

    @Test
    public void aBossTimerThatRunsOutWithTheBossAliveEndsTheStage() throws Exception {
        start(2);
        for (int i = 0; i < 400 && !Game.usingBuffer; i++) {
            GameRunner.ticks(1);
        }
        Sprite boss = Sprite.boss;
        assertTrue(boss.actorId >= 0);
        // The timer (kind 51 sequence 10) is about to run out.
        GameRunner.set(null, "bossHp", 1);
        // The stage must end through the banner and the results, with the boss removed, though no
        // hit was made.
        bannerThenResults();
        assertEquals(-1, boss.actorId);
    }

    @Test
    public void levelFourScrollsDownToAnAnglerThatAttacksAPlayerLevelWithIt() throws Exception {
        start(3);
        // Level four uses camera mode 2 and scrolls down, cameraY rising 3 px a tick.
        assertEquals(2, Game.cameraMode);
        int cameraY = Game.cameraY;
        GameRunner.ticks(1);
        assertEquals(cameraY + 3, Game.cameraY);
        Sprite boss = null;
        for (int i = 0; i < 600 && boss == null; i++) {
            GameRunner.ticks(1);
            Sprite b = Sprite.boss;
            // The boss is taken only once usingBuffer is on and it is in sequence 0 with its pixel
            // x between 20 and 108.
            if (Game.usingBuffer && b != null && b.sequence == 0 && b.x >> 8 > 20 && b.x >> 8 < 108) {
                boss = b;
            }
        }
        assertEquals(34, GameRunner.kind(boss));
        // Behind it and level with it, within its reach, once it is not busy biting a fish.
        for (int i = 0; i < 300 && boss.sequence != 8; i++) {
            // The player goes 50 px left of the boss when the boss is flipped, else 50 px right,
            // on its row, until the boss enters sequence 8.
            Sprite.player.x = boss.x + (boss.hFlip ? -50 << 8 : 50 << 8);
            Sprite.player.y = boss.y;
            GameRunner.ticks(1);
        }
        assertEquals(8, boss.sequence);
        assertEquals(Boolean.TRUE, GameRunner.get(null, "bossAttacking"));
        // Hit while it attacks, it stops attacking: the player's mouth kept on it counts one hit, and no other in the
        // 8 ticks after it.
        int hits = Sprite.bossHits;
        // The player sits on the boss each tick until bossHits changes.
        for (int i = 0; i < 300 && Sprite.bossHits == hits; i++) {
            Sprite.player.x = boss.x;
            Sprite.player.y = boss.y;
            GameRunner.ticks(1);
        }
        assertEquals(Boolean.FALSE, GameRunner.get(null, "bossAttacking"));
        for (int i = 0; i < 8; i++) {
            Sprite.player.x = boss.x;
            Sprite.player.y = boss.y;
            GameRunner.ticks(1);
        }
        assertEquals(hits - 1, Sprite.bossHits);
        // Each item kind rises into the view the boss holds. The player, kept out of the boss's reach,
        // catches each but the net trap, which would net it, and ends free; the boss, given hits to
        // spare, stays.
        Sprite player = Sprite.player;
        // A large bossHits keeps the boss from being defeated by stray hits while the items are
        // taken.
        Sprite.bossHits = 100;
        boolean[] seen = new boolean[6];
        int left = 6;
        // Runs until all six kinds are seen and the player is not grabbed, 600 ticks at most.
        for (int i = 0; i < 600 && (left > 0 || grabbed(player)); i++) {
            GameRunner.ticks(1);
            if (Sprite.homing || grabbed(player) || player.sequence == 0) {
                continue;
            }
            player.x = Game.cameraX + 64 << 8;
            // The player waits mid-view at x 64: at y 20 when the boss is in the lower half of the
            // view, else at y 140.
            player.y = boss.y >> 8 > Game.cameraY + 80 ? Game.cameraY + 20 << 8 : Game.cameraY + 140 << 8;
            for (int slot = Game.activeHead; slot >= 0; slot = Game.activeNext[slot]) {
                Sprite item = Game.actors[slot];
                int kind = GameRunner.kind(item);
                // An item counts once per kind, and only in sequence 0, inside the view vertically
                // and more than 50 px above or below the boss.
                if (kind >= 42 && kind <= 47 && !seen[kind - 42] && item.sequence == 0 && item.y >> 8 >= Game.cameraY
                        && item.y >> 8 < Game.cameraY + 160 && Math.abs(item.y - boss.y) > 50 << 8) {
                    if (kind != 45) {
                        // Eight pixels to one side of the item, chosen by the player's flip, and
                        // on its row.
                        player.x = item.x + (player.hFlip ? -8 << 8 : 8 << 8);
                        player.y = item.y;
                        GameRunner.ticks(1);
                    }
                    // The net trap, kind 45, counts on sight without being touched; the others
                    // count only once removed, else the loop tries again later.
                    if (kind == 45 || item.actorId < 0) {
                        seen[kind - 42] = true;
                        left--;
                    }
                    break;
                }
            }
        }
        assertEquals(0, left);
    }

    @Test
    public void levelFivePlacesTheOrcasPartsBesideItThenShowsAKrakenScene() throws Exception {
        start(4);
        assertNull(Sprite.boss);
        // Near the lair, the boss and its parts spawn as one batch.
        Sprite.player.x = 520 << 8;
        // Moving the player to x 520 px is enough for one tick to spawn the boss and its parts.
        GameRunner.ticks(1);
        Sprite boss = Sprite.boss;
        assertEquals(36, GameRunner.kind(boss));
        for (int i = 0; i < 2; i++) {
            assertEquals(49, GameRunner.kind(Sprite.slotSprites[i]));
            // Parts 0 and 1 lie 25 and 50 px right of the boss: 25 * (i + 1) is multiplied before
            // the shift, so i = 1 gives 50 << 8 = 12800.
            assertEquals(boss.x + (25 * (i + 1) << 8), Sprite.slotSprites[i].x);
            assertEquals(boss.y, Sprite.slotSprites[i].y);
        }
        // Slot 2 stays empty, and the kind 50 root sprite sits 250 px right of the boss on its
        // row.
        assertNull(Sprite.slotSprites[2]);
        assertEquals(50, GameRunner.kind(Sprite.rootSprite));
        assertEquals(boss.x + (250 << 8), Sprite.rootSprite.x);
        assertEquals(boss.y, Sprite.rootSprite.y);
        // The camera rides the scene's actor while a kraken rises beside the boss, speaks, and is removed.
        assertTrue(Game.scriptActive);
        int x = boss.x;
        boolean kraken = false;
        for (int i = 0; i < 300 && Game.scriptActive; i++) {
            // In screen state 16 the loop taps fire instead, which also runs one tick, and checks
            // nothing that round.
            if (Game.screenState == 16) {
                GameRunner.tap(GameRunner.key(Canvas.FIRE));
                continue;
            }
            GameRunner.ticks(1);
            kraken |= GameRunner.find(35, -1) != null;
            if (Game.scriptActive) {
                // While the script runs, the camera keeps the focused actor at the view's centre:
                // cameraX is its pixel x minus 64.
                assertEquals((Game.focusedActor.x >> 8) - 64, Game.cameraX);
            }
        }
        assertTrue(kraken);
        assertFalse(Game.scriptActive);
        assertNull(GameRunner.find(35, -1));
        // The script must leave the boss's x where it was.
        assertEquals(x, boss.x);
        // The root sprite lies on the map, where the view reaches it.
        Sprite.player.x = Sprite.rootSprite.x;
        GameRunner.ticks(1);
        // After one tick with the player on it, the root's pixel x must be left of cameraX + 128.
        assertTrue(Sprite.rootSprite.x >> 8 < Game.cameraX + 128);
    }
}
