import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.microedition.lcdui.Display;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/** Test helper: runs the real MIDlet in MicroEmulator's headless host and plays it as a player does. */
final class Phone {
    private static Common emulator;
    static GameScreen screen;

    /** Starts the MIDlet (again, on the same record stores) and waits for its game screen. */
    static GameScreen start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        if (emulator == null) {
            Field f = Headless.class.getDeclaredField("emulator");
            f.setAccessible(true);
            emulator = (Common) f.get(new Headless());
            List<String> params = new ArrayList<String>(Arrays.asList("--rms", "memory", "--appclassloader", "system",
                    "--resizableDevice", "240", "320", "NET_Lizard"));
            emulator.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        }
        NET_Lizard old = NET_Lizard.instance;
        emulator.initMIDlet(true);
        waitFor("the MIDlet", () -> NET_Lizard.instance != old && Display.getDisplay(NET_Lizard.instance).getCurrent() instanceof GameScreen);
        screen = (GameScreen) Display.getDisplay(NET_Lizard.instance).getCurrent();
        return screen;
    }

    /** From a fresh start to the main menu: the "press a key" page, the sound question, then the menu. */
    static GameScreen toMainMenu() throws Exception {
        start();
        waitFor("the press-a-key page", () -> GameScreen.gameState == 8);
        key(53);
        waitFor("the sound question", () -> GameScreen.gameState == 3);
        key(-6);
        waitFor("the main menu", Phone::inMainMenu);
        return screen;
    }

    static boolean inMainMenu() {
        return GameScreen.gameState == 1 && GameScreen.levelData != null && GameScreen.currentLevel2 == 0;
    }

    interface Check { boolean ok() throws Exception; }

    static void waitFor(String what, Check c) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!c.ok()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    /** One key press and release, with a frame or two between them. */
    static void key(int code) throws Exception {
        screen.keyPressed(code);
        Thread.sleep(120);
        screen.keyReleased(code);
        Thread.sleep(120);
    }

    static void tap(int x, int y) throws Exception {
        screen.pointerPressed(x, y);
        Thread.sleep(120);
        screen.pointerReleased(x, y);
        Thread.sleep(120);
    }
}
