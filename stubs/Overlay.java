import javax.microedition.lcdui.Graphics;

/** Stand-in for a portal/advertising SDK's overlay screen (drawn over the game, takes keys first). Shows nothing. */
public class Overlay {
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
