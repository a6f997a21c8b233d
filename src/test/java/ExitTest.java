/*
 * Checks that on the title menu, one press of up and then fire leaves the emulator running a
 * MIDlet other than the game's.
 */
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ExitTest {
    @Test
    public void exitOnTheTitleMenuEndsTheMidlet() throws Exception {
        GameRunner.start();
        Game.goTitle();
        GameRunner.tap(GameRunner.key(Canvas.UP));
        GameRunner.tap(GameRunner.key(Canvas.FIRE));
        assertTrue(org.microemu.MIDletBridge.getCurrentMIDlet() != Game.midlet);
    }
}
