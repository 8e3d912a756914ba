import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for a portal/advertising SDK's main entry: its external menu, link, extra menu entry
 * and blocking screens. It shows nothing and reports nothing to do.
 */
public class Input {
    static boolean pointerSupported;
    static long delay;

    static void init(Canvas c, TextFont f) {
    }

    static boolean isMenuEnabled() {
        return false;
    }

    static boolean shouldQuit() {
        return false;
    }

    static String getLink() {
        return null;
    }

    static boolean hasExtraEntry() {
        return false;
    }

    /** True would send the player back to the main menu. */
    static boolean update(boolean inMainMenu) {
        return false;
    }

    static boolean isBlocking() {
        return false;
    }

    static boolean isBusy() {
        return false;
    }

    static void reset() {
    }

    static boolean hasInput() {
        return false;
    }

    static void begin() {
    }

    static boolean handleKeyPressed(int key) {
        return false;
    }

    static boolean handleKeyReleased() {
        return false;
    }
}
