import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** A font drawn with the MIDP system font (no font art ships). */
public class TextFont {
    final Font font;
    /** Extra gap between lines. */
    int lineSpacing;
    /** Empty space under the glyphs (the descent). */
    int bottomGap;

    TextFont(Font f) {
        font = f;
        lineSpacing = f.getHeight() >> 3;
        bottomGap = f.getHeight() - f.getBaselinePosition();
    }

    /** A bitmap font from art; none ships, so this always fails and callers fall back. */
    static TextFont load(String image, String metrics) throws Exception {
        throw new Exception("no font " + image);
    }

    int getHeight() {
        return font.getHeight();
    }

    int stringWidth(String s) {
        return font.stringWidth(s);
    }

    /**
     * Graphics.drawString with missing parts of the anchor filled in and VCENTER allowed. Like a
     * bitmap font, it draws in its own colour and leaves the caller's colour as it was.
     */
    void drawString(Graphics g, String s, int x, int y, int anchor) {
        if ((anchor & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) == 0) {
            anchor |= Graphics.LEFT;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
            y -= font.getHeight() >> 1;
        } else if ((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0) {
            anchor |= Graphics.TOP;
        }
        int c = g.getColor();
        g.setColor(0);
        g.setFont(font);
        g.drawString(s, x, y, anchor);
        g.setColor(c);
    }
}
