import java.util.Random;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: creates the game screen and starts it. */
public class NET_Lizard extends MIDlet {
    static NET_Lizard instance;
    /** Prefix of the numbered sound files ("/0.mid", "/1.amr", ...). */
    static String soundPrefix = "/";
    Random random = new Random();
    private GameScreen screen;

    public NET_Lizard() {
        instance = this;
    }

    protected void startApp() {
        if (screen == null) {
            screen = new GameScreen();
            screen.start();
        } else {
            Display.getDisplay(this).setCurrent(screen);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        SoundManager.close();
    }

    static void quit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }

    /** The string table is missing: tell the player (the game stops after this). */
    static void onLoadError() {
        Alert a = new Alert("Error", "Cannot load game data.", null, AlertType.ERROR);
        a.setTimeout(Alert.FOREVER);
        Display.getDisplay(instance).setCurrent(a);
    }
}
