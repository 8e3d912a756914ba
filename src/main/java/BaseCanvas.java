import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Full-screen canvas base: alpha fills and key code mapping. */
public abstract class BaseCanvas extends Canvas {
    static BaseCanvas canvas;

    protected BaseCanvas() {
        canvas = this;
        setFullScreenMode(true);
    }

    /** Blends rgb over the rectangle at alpha 0..255 (an ARGB tile drawn down the rectangle). */
    static void fillTranslucentRect(Graphics g, int x, int y, int w, int h, int rgb, int alpha) {
        if (w <= 0 || h <= 0) {
            return;
        }
        int n = h < 16 ? h : 16;
        int[] px = new int[w * n];
        int c = (alpha & 0xFF) << 24 | rgb & 0xFFFFFF;
        for (int i = px.length - 1; i >= 0; i--) {
            px[i] = c;
        }
        Image tile = Image.createRGBImage(px, w, n, true);
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect(x, y, w, h);
        for (int j = 0; j < h; j += n) {
            g.drawImage(tile, x, y + j, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(cx, cy, cw, ch);
    }

    /**
     * Device codes to the game's: -1 up, -2 down, -3 left, -4 right, -5 fire, -6/-7 soft keys;
     * digits, '#' and '*' stay. Other codes go through the game action (may throw).
     */
    static int mapKeyCode(int k) {
        if (k >= -7 && k <= -1 || k >= KEY_NUM0 && k <= KEY_NUM9 || k == KEY_POUND || k == KEY_STAR) {
            return k;
        }
        switch (canvas.getGameAction(k)) {
            case UP: return -1;
            case DOWN: return -2;
            case LEFT: return -3;
            case RIGHT: return -4;
            case FIRE: return -5;
        }
        return k;
    }
}
