import javax.microedition.lcdui.Graphics;

/** Stand-in for a portal/advertising SDK's notice banner painted over the game. Shows nothing. */
public class Notice {
    static boolean paint(Graphics g) {
        return false;
    }
}
