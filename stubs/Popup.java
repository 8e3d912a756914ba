import javax.microedition.lcdui.Graphics;

/** Stand-in for a portal/advertising SDK's popup layer (painted and given keys after the game's overlay). Shows nothing. */
public class Popup {
    static boolean handleKeyPressed(int key) {
        return false;
    }

    static boolean handleKeyReleased() {
        return false;
    }

    static boolean paint(Graphics g) {
        return false;
    }
}
