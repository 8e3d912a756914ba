import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for a portal/advertising SDK's own message box, rate prompt and texts (texts[9][0]
 * prefixes an address it could not open). Shows nothing; state 1 would mean its box is open.
 */
public class NavKeys {
    static String[][] texts;
    static int selection;
    static int state;

    static void init(Canvas c, TextFont f) {
    }

    static void reset() {
    }

    static void reset(int x, int y) {
    }

    static void setTarget(Object target) {
    }

    static void setImage(Image image) {
    }

    static void showMessage(Object title, String text) {
    }
}
