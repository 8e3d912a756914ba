import java.io.ByteArrayInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

/** Music and vibration over MMAPI; every call is safe without sound. */
public class SoundManager {
    private static final String[] EXT = {".mid", ".amr", ".mp3", ".wav"};
    private static final String[] TYPE = {"audio/midi", "audio/amr", "audio/mpeg", "audio/x-wav"};
    static int defaultVolume = 50;
    /** Volume 0..100, applied by applyVolume. */
    static int volume = defaultVolume;
    /** The current track's player, null until created. */
    static Player player;
    /** The sound bank and each entry's content type. */
    static byte[][] sounds;
    private static String[] types;
    private static int current;

    /** Loads the bank and creates the player (m is not needed: sounds are resources). */
    static void init(MIDlet m) {
        createPlayer();
    }

    static void loadSounds() {
        load(NET_Lizard.soundPrefix);
    }

    /** Loads prefix+"0", prefix+"1", ... (first format found each), else "/mm.mid". */
    static void load(String prefix) {
        Vector d = new Vector(), t = new Vector();
        for (int i = 0;; i++) {
            int k = 0;
            byte[] b = null;
            for (; k < EXT.length && (b = GameUtil.resources.readBytes(prefix + i + EXT[k], -1)).length == 0; k++);
            if (k == EXT.length) {
                break;
            }
            d.addElement(b);
            t.addElement(TYPE[k]);
        }
        byte[] b;
        if (d.size() == 0 && (b = GameUtil.resources.readBytes("/mm.mid", -1)).length > 0) {
            d.addElement(b);
            t.addElement(TYPE[0]);
        }
        sounds = new byte[d.size()][];
        types = new String[sounds.length];
        d.copyInto(sounds);
        t.copyInto(types);
    }

    /** Creates (not starts) a looping player for the current track. */
    static void createPlayer() {
        try {
            if (sounds == null) {
                loadSounds();
            }
            if (sounds.length > 0) {
                player = Manager.createPlayer(new ByteArrayInputStream(sounds[current]), types[current]);
                player.realize();
                player.setLoopCount(-1);
                player.prefetch();
            }
        } catch (Throwable e) {
            player = null;
        }
    }

    /** Plays track n (modulo the bank size); a track already playing keeps on. */
    static void play(int n) {
        try {
            if (sounds == null || sounds.length == 0) {
                return;
            }
            n = GameUtil.abs(n) % sounds.length;
            if (player == null || n != current) {
                close();
                current = n;
                createPlayer();
            }
            applyVolume();
            player.start();
        } catch (Throwable e) {
        }
    }

    static void applyVolume() {
        try {
            ((VolumeControl) player.getControl("VolumeControl")).setLevel(volume);
        } catch (Throwable e) {
        }
    }

    static boolean isPlaying() {
        return player != null && player.getState() == Player.STARTED;
    }

    static void start() {
        try {
            player.start();
        } catch (Throwable e) {
        }
    }

    static void stop() {
        try {
            player.stop();
        } catch (Throwable e) {
        }
    }

    static void close() {
        try {
            player.close();
        } catch (Throwable e) {
        }
        player = null;
    }

    static void vibrate(int ms) {
        Display.getDisplay(NET_Lizard.instance).vibrate(ms);
    }
}
