/*
 * Drives the MIDlet from tests. start launches it headless and halts its loop; after that, ticks
 * runs single game steps drawn into an offscreen 128×160 image that rgb reads. Keys go straight to
 * the canvas handlers, reflection reaches Sprite's hidden fields, and find walks Game's active
 * list from activeHead through activeNext.
 */
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Starts the game as the phone does, GameMIDlet in MicroEmulator (headless), then stops its loop so a test can run
 * the same ticks one by one and press keys between them.
 */
final class GameRunner {
    static Game game;
    static Image screen;

    static void start() throws Exception {
        // The system class loader makes the MIDlet use the same Game class as the test, whose
        // statics are read on the next line.
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
        game = Game.midlet.game;
        screen = Image.createImage(128, 160);
        // Clearing running and waiting 300 ms gives the game thread time to leave its loop before
        // a test calls Game.tick itself.
        Game.running = false;
        Thread.sleep(300);
    }

    static void ticks(int count) {
        for (int i = 0; i < count; i++) {
            // Pointed at the offscreen image before every tick, so each tick's drawing lands where
            // rgb reads.
            Game.screenGraphics = screen.getGraphics();
            Game.tick();
        }
    }

    static int key(int action) {
        return game.getKeyCode(action);
    }

    static void press(int keyCode) {
        game.keyPressed(keyCode);
    }

    static void release(int keyCode) {
        game.keyReleased(keyCode);
    }

    /**
     * Presses and releases a key between two ticks, then runs one tick.
     */
    static void tap(int keyCode) {
        press(keyCode);
        release(keyCode);
        ticks(1);
    }

    /**
     * From the title's Start through the stage intro into play.
     */
    static void startGame() {
        Game.goTitle();
        tap(key(Canvas.FIRE));
        ticks(41);
    }

    static int kind(Sprite sprite) throws Exception {
        Field field = Sprite.class.getDeclaredField("kind");
        field.setAccessible(true);
        return field.getInt(sprite);
    }

    /**
     * A field of the sprite, or a static one with a null sprite.
     */
    static Object get(Sprite sprite, String name) throws Exception {
        Field field = Sprite.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(sprite);
    }

    static void set(Sprite sprite, String name, int value) throws Exception {
        Field field = Sprite.class.getDeclaredField(name);
        field.setAccessible(true);
        field.setInt(sprite, value);
    }

    static Sprite find(int kind, int sequence) throws Exception {
        // Returns the first match in list order; a negative sequence matches any sequence, and
        // null means none is active.
        for (int slot = Game.activeHead; slot >= 0; slot = Game.activeNext[slot]) {
            if (kind(Game.actors[slot]) == kind && (sequence < 0 || Game.actors[slot].sequence == sequence)) {
                return Game.actors[slot];
            }
        }
        return null;
    }

    static int rgb(int x, int y) {
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, x, y, 1, 1);
        return pixel[0] & 0xffffff;
    }
}
