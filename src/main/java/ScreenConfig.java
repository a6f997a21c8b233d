/**
 * Keeps the view's pixel height in a static field that is not final.
 */
public final class ScreenConfig {
    /**
     * Height of the game's view in pixels. The view is 128 px wide.
     */
    static int screenHeight = 160;
}
