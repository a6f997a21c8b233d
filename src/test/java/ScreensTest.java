/*
 * JUnit tests that drive the game headlessly through GameRunner, pressing, releasing and tapping
 * keys and running ticks, then reading Game's and Sprite's static fields. Each test checks that
 * the state codes in Game.screenState move in the expected order, such as 40 then 1, 1 then 11,
 * and 32 then 40 or 2 then 0. All tests share one MIDlet and its static state, so each test first
 * resets with startGame or goTitle instead of depending on the one before it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The screens around play: intro, pause, message, stage results, game over, name entry and credits.
 */
public class ScreensTest {
    /**
     * Runs once for the whole class, so every test below shares the same MIDlet and Game statics.
     */
    @BeforeClass
    public static void startMidlet() throws Exception {
        GameRunner.start();
    }

    @Test
    public void introFreezesAllButEventsAndEffectsThenPlays() throws Exception {
        GameRunner.startGame();
        // Restarting level 0 puts it back in its intro, state 40, with a fresh 40-tick count.
        Game.startLevel(0);
        assertEquals(40, Game.screenState);
        Sprite player = Sprite.player;
        Sprite popup = Sprite.create(51, 6, player.x, player.y, true);
        int popupY = popup.y;
        int playerX = player.x;
        int right = GameRunner.key(Canvas.RIGHT);
        GameRunner.press(right);
        GameRunner.ticks(5);
        // The sprite made at the player rises during the intro while the held RIGHT key leaves
        // player.x alone.
        assertTrue(popup.y < popupY);
        assertEquals(playerX, player.x);
        // Together with the 5 ticks above this makes 40 ticks, after which the intro hands over to
        // play, state 1.
        GameRunner.ticks(35);
        assertEquals(1, Game.screenState);
        // RIGHT is still held from before the intro ended, so these two play ticks move the
        // player.
        GameRunner.ticks(2);
        GameRunner.release(right);
        assertTrue(player.x > playerX);
    }

    @Test
    public void pauseFreezesPlayUntilAKey() throws Exception {
        GameRunner.startGame();
        GameRunner.press(GameRunner.key(Canvas.RIGHT));
        GameRunner.ticks(3);
        GameRunner.release(GameRunner.key(Canvas.RIGHT));
        GameRunner.tap(-6);
        assertEquals(11, Game.screenState);
        Sprite player = Sprite.player;
        int x = player.x;
        int frames = Game.frameCounter;
        GameRunner.ticks(10);
        assertEquals(x, player.x);
        // An unchanged frameCounter shows the whole update loop is frozen, not just the player.
        assertEquals(frames, Game.frameCounter);
        GameRunner.tap(Canvas.KEY_NUM1);
        assertEquals(1, Game.screenState);
        GameRunner.ticks(1);
        assertTrue(player.x > x);
        // The phone pausing the MIDlet, or hiding the canvas, pauses too.
        GameRunner.game.hideNotify();
        assertEquals(11, Game.screenState);
        // Play is resumed first, so the next check shows that pauseApp on its own re-enters the
        // pause state.
        GameRunner.tap(Canvas.KEY_NUM1);
        Game.midlet.pauseApp();
        assertEquals(11, Game.screenState);
    }

    @Test
    public void messagePagesTurnOnKeysThenPlayGoesOn() {
        GameRunner.startGame();
        // Set here so the final assert proves that leaving the message clears it.
        Sprite.triggered = true;
        // The '|' splits the text into two pages, so the first tap turns the page and the second
        // returns to play.
        Game.wrapMessage("first page|second page");
        Game.changeState(16);
        // Ticks alone never advance a page.
        GameRunner.ticks(3);
        assertEquals(16, Game.screenState);
        GameRunner.tap(Canvas.KEY_NUM1);
        assertEquals(16, Game.screenState);
        GameRunner.tap(Canvas.KEY_NUM1);
        assertEquals(1, Game.screenState);
        assertFalse(Sprite.triggered);
    }

    @Test
    public void aScriptPlaysItsPathsUnderTheLetterboxAndShowsItsMessage() throws Exception {
        GameRunner.startGame();
        Sprite player = Sprite.player;
        // Level 1's scene waits on the seabed, below the first view. The player, coming from the right, waits where
        // the scene's herring ends up, and does not catch it.
        player.x = 442 << 8;
        player.y = 220 << 8;
        GameRunner.ticks(2);
        // Standing at this spot starts the script within two ticks.
        assertTrue(Game.scriptActive);
        Sprite actor = null;
        // Walks the active list from activeHead through activeNext until a negative slot, keeping
        // the last actor whose regionSlot is 1.
        for (int slot = Game.activeHead; slot >= 0; slot = Game.activeNext[slot]) {
            if (Game.actors[slot].regionSlot == 1) {
                actor = Game.actors[slot];
            }
        }
        int actorX = actor.x;
        int right = GameRunner.key(Canvas.RIGHT);
        GameRunner.press(right);
        GameRunner.ticks(10);
        GameRunner.release(right);
        // Ten ticks of held RIGHT leave the player in place, so input is ignored while the script
        // runs.
        assertEquals(442 << 8, player.x);
        assertTrue(actor.x > actorX);
        // Positions are 8-bit fixed point, and the camera sits 64 px left of the focused actor; an
        // actor at 500 << 8 gives cameraX 436.
        assertEquals((Game.focusedActor.x >> 8) - 64, Game.cameraX);
        // Both the top and bottom letterbox bars read as black.
        assertEquals(0, GameRunner.rgb(64, 10));
        assertEquals(0, GameRunner.rgb(64, 150));
        // The loop is bounded so that a script which never shows its message fails the test
        // instead of hanging it.
        for (int i = 0; i < 40 && Game.screenState != 16; i++) {
            GameRunner.ticks(1);
        }
        assertEquals(16, Game.screenState);
        assertTrue(Game.stringTable[20].startsWith(Game.wrappedLines[0]));
        // One tap is sent for each wrapped line, which brings play back to state 1.
        for (int i = Game.wrappedLines.length; i > 0; i--) {
            GameRunner.tap(Canvas.KEY_NUM1);
        }
        assertEquals(1, Game.screenState);
        // Its next keys turn it to bite, then flip it back, and the last one removes it.
        GameRunner.ticks(7);
        assertEquals(2, actor.sequence);
        assertFalse(actor.hFlip);
        for (int i = 0; i < 100 && Game.scriptActive; i++) {
            GameRunner.ticks(1);
        }
        assertFalse(Game.scriptActive);
        // No tally row has kind 19, so the herring left uncaught.
        for (int i = 0; i < Game.collectedCount; i++) {
            assertTrue(Game.collectedItems[i][0] != 19);
        }
        assertTrue((Game.actorFlags[actor.spriteIndex] & 0x400) != 0);
        assertTrue(actor.actorId < 0);
    }

    /**
     * Meets the level goal, then runs up to 300 ticks for the stage-results screen, state 32.
     */
    private static void clearStage() {
        Sprite.progress = Sprite.levelGoal;
        for (int i = 0; i < 300 && Game.screenState != 32; i++) {
            GameRunner.ticks(1);
        }
        assertEquals(32, Game.screenState);
    }

    @Test
    public void stageResultsTallyTheCatchesThenTheNextLevelLoads() throws Exception {
        GameRunner.startGame();
        Sprite player = Sprite.player;
        for (int i = 0; i < 3; i++) {
            // Three fish are made on the player, one a tick, so each is caught on the tick after
            // it appears.
            Sprite fish = Sprite.create(8, 0, player.x, player.y, false);
            fish.priority = 0;
            GameRunner.set(fish, "spawnSlot", GameRunner.find(51, 0).actorId);
            GameRunner.ticks(1);
        }
        int total = Sprite.totalScore;
        clearStage();
        // All three catches land in one row of kind 8 holding count 3 and points 3 × stats[0][7];
        // if that stat were 10, the row would show 30 and totalScore would rise by 30.
        assertEquals(1, Game.collectedCount);
        assertEquals(8, Game.collectedItems[0][0]);
        assertEquals(3, Game.collectedItems[0][1]);
        assertEquals(3 * Sprite.stats[0][7], Game.collectedItems[0][2]);
        assertEquals(total + 3 * Sprite.stats[0][7], Sprite.totalScore);
        // Sprites netted, stunned, knocked back or in a school as the stage ends leave their pool slots to the next
        // level's placed actors free.
        Field[] carried = new Field[3];
        // The flags are private, so they are set through reflection.
        for (int i = 0; i < 3; i++) {
            carried[i] = Sprite.class.getDeclaredField(new String[] {"grabbed", "stunned", "knockedBack"}[i]);
            carried[i].setAccessible(true);
        }
        for (int i = 0; i < Game.actors.length; i++) {
            for (int j = 0; j < 3; j++) {
                carried[j].setBoolean(Game.actors[i], true);
            }
            // Every pooled actor, the player included, is given a parent here; after the next load
            // the player's parentIndex must be -1 again.
            GameRunner.set(Game.actors[i], "parentIndex", 0);
        }
        // The most kinds Sprite counts, 8 to 32, still leave the totals inside the view.
        for (int kind = 9; kind <= 32; kind++) {
            Game.countCollected(kind);
        }
        GameRunner.ticks(11);
        assertTrue(Game.lastTextBottom <= 160);
        GameRunner.tap(Canvas.KEY_NUM1);
        // A next level exists only when hubLevel is above 1; the key then opens level 1's intro
        // with an empty tally.
        if (Sprite.hubLevel > 1) {
            assertEquals(40, Game.screenState);
            assertEquals(1, Game.levelIndex);
            assertEquals(0, Game.collectedCount);
            for (int j = 0; j < 3; j++) {
                assertFalse(carried[j].getBoolean(Sprite.player));
            }
            assertEquals(Integer.valueOf(-1), GameRunner.get(Sprite.player, "parentIndex"));
            GameRunner.ticks(40);
        }
        // After the last level come the credits, then the title.
        Game.startLevel(Sprite.hubLevel - 1);
        // 40 ticks of intro plus one tick of play.
        GameRunner.ticks(41);
        clearStage();
        GameRunner.ticks(11);
        GameRunner.tap(Canvas.KEY_NUM1);
        // Leaving the last level's results goes to credits, state 2, and a key there returns to
        // the title, state 0.
        assertEquals(2, Game.screenState);
        GameRunner.tap(Canvas.KEY_NUM1);
        assertEquals(0, Game.screenState);
    }

    /**
     * Loses the last life to a big fish and runs the lost-life banner out.
     */
    private static void loseLastLife(int score) throws Exception {
        // The player has one life and the given score, and a big fish is placed on it; the loop
        // waits up to 200 ticks for the loss.
        GameRunner.startGame();
        Sprite.lives = 1;
        Sprite.playerScore = score;
        Sprite player = Sprite.player;
        Sprite.create(11, 0, player.x, player.y, false).priority = 8;
        for (int i = 0; i < 200 && !Game.exitPending; i++) {
            GameRunner.ticks(1);
        }
        assertTrue(Game.exitPending);
        // The bars close in 15 px a tick from each side.
        GameRunner.ticks(6);
        // Six ticks at 15 px a tick give 90.
        assertEquals(90, Game.fadeHeight);
        assertFalse(Game.exitPending);
    }

    @Test
    public void gameOverFadesOutThenAKeyGoesToTheTitle() throws Exception {
        // A best score of 1000 beats 10, so the game ends on game over, state 37, without name
        // entry.
        Game.bestScore = 1000;
        loseLastLife(10);
        assertEquals(37, Game.screenState);
        GameRunner.tap(Canvas.KEY_NUM1);
        assertEquals(0, Game.screenState);
    }

    @Test
    public void aBestScoreTakesANameAndIsKept() throws Exception {
        // A best of 0 loses to 500, so name entry opens, state 53, with "AAA" and the cursor at 0.
        Game.bestScore = 0;
        loseLastLife(500);
        assertEquals(53, Game.screenState);
        assertEquals("AAA", Game.nameBuffer);
        GameRunner.tap(GameRunner.key(Canvas.LEFT));
        // LEFT at the first slot keeps the cursor at 0 rather than wrapping.
        assertEquals(0, Game.cursorPos);
        GameRunner.tap(GameRunner.key(Canvas.DOWN));
        GameRunner.tap(GameRunner.key(Canvas.RIGHT));
        GameRunner.tap(GameRunner.key(Canvas.UP));
        GameRunner.tap(GameRunner.key(Canvas.RIGHT));
        GameRunner.tap(GameRunner.key(Canvas.RIGHT));
        // DOWN on 'A' wraps to 'Z', RIGHT moves to slot 1, UP turns 'A' into 'B', and two RIGHTs
        // stop at slot 2, the last slot.
        assertEquals(2, Game.cursorPos);
        assertEquals("ZBA", Game.nameBuffer);
        GameRunner.tap(GameRunner.key(Canvas.FIRE));
        assertEquals(0, Game.screenState);
        assertEquals(500, Game.bestScore);
        // Record 1 of the "best" store holds the name as UTF, followed by the score as an int.
        RecordStore store = RecordStore.openRecordStore("best", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        assertEquals("ZBA", in.readUTF());
        assertEquals(500, in.readInt());
        store.closeRecordStore();
    }

    @Test
    public void creditsScrollFromTheTitleUntilAKey() {
        Game.goTitle();
        // DOWN then FIRE on the title menu opens the credits, state 2.
        GameRunner.tap(GameRunner.key(Canvas.DOWN));
        GameRunner.tap(GameRunner.key(Canvas.FIRE));
        assertEquals(2, Game.screenState);
        GameRunner.ticks(1);
        int bottom = Game.lastTextBottom;
        GameRunner.ticks(1);
        // The credits text rises 2 px a tick.
        assertEquals(bottom - 2, Game.lastTextBottom);
        assertNotNull(Game.wrappedLines[0]);
        GameRunner.tap(Canvas.KEY_NUM1);
        assertEquals(0, Game.screenState);
    }
}
