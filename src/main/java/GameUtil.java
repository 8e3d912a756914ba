import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/** Resources, images, texts, record stores, random numbers and frame helpers. */
public class GameUtil {
    /** The resource and text object (its members are instance ones). */
    static GameUtil resources = new GameUtil();
    /** The string table once loaded; null before (no progress bar without texts). */
    static String[][] textData;
    static TextFont[] fontTable;
    /** sin(degree) * 65536 for 0..359. */
    static int[] sinTable = new int[360];
    private static Canvas screen;
    private static Random rnd = new Random();
    /** Record being read: values are taken from the end (last written, first read). */
    private static byte[] buf;
    private static int pos;
    /** Record being written. */
    private static ByteArrayOutputStream out;

    static {
        for (int i = 0; i < sinTable.length; i++) {
            sinTable[i] = (int) (Math.sin(Math.toRadians(i)) * 65536);
        }
    }

    /** Hidden names are not decoded: the codes joined by '_' name the resource. */
    static String decodeString(int[] codes) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < codes.length; i++) {
            if (i > 0) {
                b.append('_');
            }
            b.append(codes[i]);
        }
        return b.toString();
    }

    // ---- images

    private static String path(String resourceName, String ext) {
        if (!resourceName.startsWith("/")) {
            resourceName = "/" + resourceName;
        }
        return resourceName.endsWith(ext) ? resourceName : resourceName + ext;
    }

    static Image createImage(String name) throws Exception {
        return Image.createImage(path(name, ".png"));
    }

    /** The image or null. */
    static Image loadImage(String name) {
        try {
            return createImage(name);
        } catch (Exception e) {
            return null;
        }
    }

    static Image createImage(int w, int h) {
        return Image.createImage(w, h);
    }

    /** Region (sx, sy, sw, sh) turned by transform and scaled to dw x dh; smooth averages the covered pixels. */
    static Image scaleImage(Image src, int sx, int sy, int sw, int sh, int dw, int dh, int transform, boolean alpha, boolean smooth) {
        if (sx != 0 || sy != 0 || sw != src.getWidth() || sh != src.getHeight() || transform != 0) {
            src = Image.createImage(src, sx, sy, sw, sh, transform);
        }
        sw = src.getWidth();
        sh = src.getHeight();
        int[] s = new int[sw * sh], d = new int[dw * dh];
        src.getRGB(s, 0, sw, 0, 0, sw, sh);
        for (int y = 0; y < dh; y++) {
            int y0 = y * sh / dh, y1 = smooth ? Math.max(y0 + 1, (y + 1) * sh / dh) : y0 + 1;
            for (int x = 0; x < dw; x++) {
                int x0 = x * sw / dw, x1 = smooth ? Math.max(x0 + 1, (x + 1) * sw / dw) : x0 + 1;
                int a = 0, r = 0, g = 0, b = 0, n = (x1 - x0) * (y1 - y0);
                for (int j = y0; j < y1; j++) {
                    for (int i = x0; i < x1; i++) {
                        int c = s[j * sw + i];
                        a += c >>> 24;
                        r += c >> 16 & 255;
                        g += c >> 8 & 255;
                        b += c & 255;
                    }
                }
                d[y * dw + x] = a / n << 24 | r / n << 16 | g / n << 8 | b / n;
            }
        }
        return Image.createRGBImage(d, dw, dh, alpha);
    }

    /** Shade for devices without alpha: solid when dark enough, else every other line. */
    static void fillAlphaRect(Graphics g, int x, int y, int w, int h, int rgb, int alpha) {
        g.setColor(rgb);
        if (alpha > 191) {
            g.fillRect(x, y, w, h);
        } else if (alpha > 63) {
            for (int j = y; j < y + h; j += 2) {
                g.drawLine(x, j, x + w - 1, j);
            }
        }
    }

    // ---- numbers and frames

    /** lo..hi inclusive. */
    static int random(int lo, int hi) {
        Random r = NET_Lizard.instance != null ? NET_Lizard.instance.random : rnd;
        return lo + r.nextInt(hi - lo + 1);
    }

    static int abs(int v) {
        return v < 0 ? -v : v;
    }

    /** Keeps the screen and builds the font table (one font, fontTable[0]). */
    static void setup(GameScreen s, int w, int h) {
        screen = s;
        fontTable = new TextFont[] {font(w, h)};
    }

    /** Re-fits the font to the canvas as it is now. */
    static void refresh() {
        fontTable[0] = font(screen.getWidth(), screen.getHeight());
    }

    private static TextFont font(int w, int h) {
        int m = w < h ? w : h;
        return new TextFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
                m < 176 ? Font.SIZE_SMALL : m < 360 ? Font.SIZE_MEDIUM : Font.SIZE_LARGE));
    }

    static void repaintNow() {
        screen.repaint();
        screen.serviceRepaints();
    }

    static void sleepFrame(long ms) {
        try {
            Thread.sleep(ms);
        } catch (Exception e) {
        }
    }

    // ---- texts

    /** A label clipped to (rx, ry, rw, rh) at (x, y, anchor); too wide, it is left-aligned and, with scroll, slides to and fro. */
    static void drawText(Graphics g, TextFont f, String text, int rx, int ry, int rw, int rh, boolean scroll, int x, int y, int anchor) {
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect(rx, ry, rw, rh);
        int over = f.stringWidth(text) - rw;
        if (over > 0) {
            int t = scroll ? (int) (System.currentTimeMillis() / 40 % (over + 50)) - 25 : 0;
            x = rx - (t < 0 ? 0 : t > over ? over : t);
            anchor = anchor & ~(Graphics.HCENTER | Graphics.RIGHT) | Graphics.LEFT;
        }
        f.drawString(g, text, x, y, anchor);
        g.setClip(cx, cy, cw, ch);
    }

    /** The resource's bytes (at most len, -1 = all); empty when missing. */
    byte[] readBytes(String name, int len) {
        try {
            InputStream in = GameUtil.class.getResourceAsStream(path(name, ""));
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            byte[] b = new byte[1024];
            int n;
            while ((n = in.read(b, 0, len < 0 ? 1024 : Math.min(1024, len - o.size()))) > 0) {
                o.write(b, 0, n);
            }
            in.close();
            return o.toByteArray();
        } catch (Exception e) {
            return new byte[0];
        }
    }

    /** Size in bytes, 0 when missing. */
    int fileSize(String name) {
        return readBytes(name, -1).length;
    }

    /** UTF-8 text without a byte order mark; "" when missing. */
    private String text(String name) {
        try {
            String s = new String(readBytes(name, -1), "UTF-8");
            return s.startsWith("\uFEFF") ? s.substring(1) : s;
        } catch (Exception e) {
            return "";
        }
    }

    /** The two characters \n become a line break. */
    private static String unescape(String s) {
        for (int i; (i = s.indexOf("\\n")) >= 0;) {
            s = s.substring(0, i) + "\r\n" + s.substring(i + 2);
        }
        return s;
    }

    /** The string table: one string a line, sections split by lines "===". Null when missing. */
    String[][] loadStrings(String name) {
        String s = text(name);
        if (s.length() == 0) {
            return null;
        }
        Vector all = new Vector(), sec = new Vector();
        for (int i = 0, n = s.length(); i < n;) {
            int e = s.indexOf('\n', i);
            if (e < 0) {
                e = n;
            }
            String l = s.substring(i, e > i && s.charAt(e - 1) == '\r' ? e - 1 : e);
            i = e + 1;
            if (l.equals("===")) {
                all.addElement(sec);
                sec = new Vector();
            } else {
                sec.addElement(unescape(l));
            }
        }
        all.addElement(sec);
        String[][] r = new String[all.size()][];
        for (int k = 0; k < r.length; k++) {
            sec = (Vector) all.elementAt(k);
            sec.copyInto(r[k] = new String[sec.size()]);
        }
        return textData = r;
    }

    /** The text of resource "/"+key (UTF-8, \n escapes allowed), or the key itself when there is none. */
    String localize(String key) {
        String s = unescape(text(key)).trim();
        return s.length() > 0 ? s : key;
    }

    /**
     * Lines of at most maxWidth pixels, broken at spaces and at "\r\n" / "\n" (an empty line
     * stays). With cut, a word wider than a line is split; without, it overflows.
     */
    String[] wrap(String text, TextFont f, int maxWidth, boolean cut) {
        Vector v = new Vector();
        for (int s = 0, n = text.length(); s <= n;) {
            int e = text.indexOf('\n', s);
            if (e < 0) {
                e = n;
            }
            String p = text.substring(s, e > s && text.charAt(e - 1) == '\r' ? e - 1 : e);
            int len = p.length(), i = 0;
            do {
                int end = i, space = -1;
                while (end < len && f.stringWidth(p.substring(i, end + 1)) <= maxWidth) {
                    if (p.charAt(end++) == ' ') {
                        space = end - 1;
                    }
                }
                if (end < len) {
                    if (p.charAt(end) == ' ') {
                        space = end;
                    }
                    if (space > i) {
                        end = space;
                    } else if (!cut) {
                        end = p.indexOf(' ', i + 1) < 0 ? len : p.indexOf(' ', i + 1);
                    } else if (end == i) {
                        end++;
                    }
                }
                v.addElement(p.substring(i, end));
                for (i = end; i < len && p.charAt(i) == ' '; i++);
            } while (i < len);
            s = e + 1;
        }
        String[] r = new String[v.size()];
        v.copyInto(r);
        return r;
    }

    // ---- record stores: ints are 2 bytes (signed, big-endian), booleans 1 byte, arrays have no length

    /** Reads record store name; true when its record is exactly size bytes (else the caller sets defaults). */
    static boolean open(String name, int size) {
        buf = new byte[0];
        try {
            RecordStore rs = RecordStore.openRecordStore(name, false);
            buf = rs.getRecord(1);
            rs.closeRecordStore();
        } catch (Exception e) {
        }
        pos = buf.length;
        return pos > 0 && pos == size;
    }

    private static int num(int p, int n) {
        int v = buf[p];
        while (--n > 0) {
            v = v << 8 | buf[++p] & 255;
        }
        return v;
    }

    /** The int written last; words is how many 2-byte words it spans (encodeInt writes 1). */
    static int readInt(int words) {
        pos -= words << 1;
        return num(pos, words << 1);
    }

    static int[] readInts(int n) {
        int[] r = new int[n];
        pos -= n << 1;
        for (int i = 0; i < n; i++) {
            r[i] = num(pos + (i << 1), 2);
        }
        return r;
    }

    static boolean readBoolean() {
        return buf[--pos] != 0;
    }

    static boolean[] readBooleans(int n) {
        boolean[] r = new boolean[n];
        pos -= n;
        for (int i = 0; i < n; i++) {
            r[i] = buf[pos + i] != 0;
        }
        return r;
    }

    static void close() {
        buf = null;
        out = null;
    }

    static boolean exists(String name) {
        String[] s = RecordStore.listRecordStores();
        for (int i = 0; s != null && i < s.length; i++) {
            if (s[i].equals(name)) {
                return true;
            }
        }
        return false;
    }

    static void delete(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
    }

    static void beginWrite(int size) {
        out = new ByteArrayOutputStream(size);
    }

    static void write(byte[] b) {
        out.write(b, 0, b.length);
    }

    /** Stores what was written as the one record of store name. */
    static void commit(String name) {
        try {
            byte[] b = out.toByteArray();
            RecordStore rs = RecordStore.openRecordStore(name, true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(b, 0, b.length);
            } else {
                rs.setRecord(1, b, 0, b.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    static byte[] encodeInt(int v) {
        return new byte[] {(byte) (v >> 8), (byte) v};
    }

    static byte[] encodeInts(int[] a) {
        byte[] b = new byte[a.length << 1];
        for (int i = 0; i < a.length; i++) {
            b[i << 1] = (byte) (a[i] >> 8);
            b[(i << 1) + 1] = (byte) a[i];
        }
        return b;
    }

    static byte[] encodeBoolean(boolean v) {
        return new byte[] {(byte) (v ? 1 : 0)};
    }

    static byte[] encodeBooleans(boolean[] a) {
        byte[] b = new byte[a.length];
        for (int i = 0; i < a.length; i++) {
            b[i] = (byte) (a[i] ? 1 : 0);
        }
        return b;
    }

    /**
     * Best records per pack and level: for each pack a short level count, then per level the
     * time (long), moves and best score (ints) from GameScreen.timeRecords, bestMoves, bestScores.
     */
    static void saveRecords(String name) {
        try {
            beginWrite(256);
            DataOutputStream d = new DataOutputStream(out);
            for (int p = 0; p < GameScreen.timeRecords.length; p++) {
                int n = GameScreen.timeRecords[p].length;
                d.writeShort(n);
                for (int l = 0; l < n; l++) {
                    d.writeLong(GameScreen.timeRecords[p][l]);
                    d.writeInt(GameScreen.bestMoves[p][l]);
                    d.writeInt(GameScreen.bestScores[p][l]);
                }
            }
            commit(name);
        } catch (Exception e) {
        }
        close();
    }

    /** Reads what saveRecords wrote; packs and levels the game no longer has are skipped. */
    static void loadRecords(String name) {
        open(name, 0);
        try {
            DataInputStream d = new DataInputStream(new ByteArrayInputStream(buf));
            for (int p = 0; d.available() > 0; p++) {
                for (int l = 0, n = d.readShort(); l < n; l++) {
                    long t = d.readLong();
                    int m = d.readInt(), r = d.readInt();
                    if (p < GameScreen.timeRecords.length && l < GameScreen.timeRecords[p].length) {
                        GameScreen.timeRecords[p][l] = t;
                        GameScreen.bestMoves[p][l] = m;
                        GameScreen.bestScores[p][l] = r;
                    }
                }
            }
        } catch (Exception e) {
        }
        close();
    }
}
