/*
 * Creates the game once, on the first startApp, and runs it on its own thread; pausing and
 * destroying only pass on to Game's static state.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet {
    Game game;

    protected void startApp() {
        if (game == null) {
            Game.midlet = this;
            game = new Game();
            Display.getDisplay(this).setCurrent(game);
            new Thread(game).start();
        }
    }

    protected void pauseApp() {
        Game.pause();
    }

    protected void destroyApp(boolean unconditional) {
        Game.running = false;
    }
}
