import static org.junit.Assert.assertTrue;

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
        // each page drops a key pressed while it loads
        while (GameScreen.gameState == 8) {
            key(53);
        }
        waitFor("the sound question", () -> GameScreen.gameState == 3);
        while (GameScreen.gameState == 3) {
            key(-6);
        }
        waitFor("the main menu", Phone::inMainMenu);
        return screen;
    }

    static boolean inMainMenu() {
        return GameScreen.gameState == 1 && GameScreen.menuTable != null && GameScreen.menuPage == 0;
    }

    /** Play, then the first level of the first board size; the tutorial's text boxes are closed. */
    static void toFirstLevel() throws Exception {
        toLevelGrid();
        startSelectedLevel();
    }

    /** Play: level select, with the grid of levels focused on the first one. */
    static void toLevelGrid() throws Exception {
        toMainMenu();
        key(-5);
        waitFor("level select", () -> GameScreen.gameState == 6);
        Thread.sleep(500);
        key(-5);
        Thread.sleep(300);
    }

    static void startSelectedLevel() throws Exception {
        key(-5);
        waitFor("play", () -> GameScreen.gameState == 2 || GameScreen.gameState == 12);
        closeTextBoxes();
    }

    /** Closes the tutorial's text boxes and icon legend until none has shown for a second (20 s at most). */
    static void closeTextBoxes() throws Exception {
        long quiet = System.currentTimeMillis(), end = quiet + 20000;
        for (; System.currentTimeMillis() - quiet < 1000; Thread.sleep(50)) {
            if (GameScreen.gameState == 12 || GameScreen.legendOpen) {
                assertTrue("a text box keeps showing", System.currentTimeMillis() < end);
                key(-5);
                quiet = System.currentTimeMillis();
            }
        }
    }

    /** The cells of colour c in solution order, from the level as the game parsed it: {x, y}. */
    static int[][] solution(int c) {
        int n = 0;
        int[][] cells = new int[GameScreen.boardRows * GameScreen.boardRows][];
        for (int y = 0; y < GameScreen.boardRows; y++) {
            for (int x = 0; x < GameScreen.boardRows; x++) {
                if (GameScreen.boardTiles[y][x] == c) {
                    cells[GameScreen.boardMarks[y][x]] = new int[] {x, y};
                    n++;
                }
            }
        }
        return Arrays.copyOf(cells, n);
    }

    static int colours() {
        int max = 0;
        for (int[] row : GameScreen.boardTiles) {
            for (int c : row) {
                max = Math.max(max, c);
            }
        }
        return max;
    }

    /** Moves the board cursor with the arrow keys, closing any text box that pops up. */
    static void cursorTo(int x, int y) throws Exception {
        for (int n = 0; GameScreen.cursorCellX != x || GameScreen.cursorCellY != y; n++) {
            assertTrue("cursor stuck at " + GameScreen.cursorCellX + "," + GameScreen.cursorCellY, n < 30);
            if (GameScreen.gameState == 12 || GameScreen.legendOpen) {
                closeTextBoxes();
            }
            key(GameScreen.cursorCellX < x ? -4 : GameScreen.cursorCellX > x ? -3 : GameScreen.cursorCellY < y ? -2 : -1);
        }
    }

    /** Draws colour c's solution pipe: fire on its first dot, then the arrows along the path. */
    static void drawWithKeys(int c) throws Exception {
        int[][] path = solution(c);
        cursorTo(path[0][0], path[0][1]);
        key(-5);
        for (int i = 1; i < path.length; i++) {
            cursorTo(path[i][0], path[i][1]);
        }
    }

    /** Presses on colour c's first dot, drags through its solution cells and lets go on the other dot. */
    static void drawWithDrag(int c) throws Exception {
        int[][] path = solution(c);
        closeTextBoxes();
        pressDot(path[0], c);
        for (int i = 1; i < path.length; i++) {
            screen.pointerDragged(cellX(path[i][0]), cellY(path[i][1]));
            frames();
        }
        screen.pointerReleased(cellX(path[path.length - 1][0]), cellY(path[path.length - 1][1]));
        frames();
    }

    /**
     * Presses on a dot of colour c until the board has taken up that colour: a press that comes
     * while a frame is drawn is cleared with that frame's pointer flags before play sees it.
     */
    static void pressDot(int[] cell, int c) throws Exception {
        int n = 0;
        do {
            screen.pointerPressed(cellX(cell[0]), cellY(cell[1]));
            frames();
        } while (GameScreen.activeColor != c && ++n < 5);
    }

    /**
     * Waits for the play loop to run two frames, so that it has seen the last key or pointer event
     * (a frame that opens a sound player can take seconds); none is waited for while the loop is
     * left or held by a text box.
     */
    static void frames() throws Exception {
        long end = System.currentTimeMillis() + 15000;
        for (int i = 0; i < 2 && playing(); i++) {
            long last = GameScreen.frameEnd;
            while (GameScreen.frameEnd == last && playing() && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
        }
    }

    static boolean playing() {
        return GameScreen.inPlay && GameScreen.gameState != 12;
    }

    /** Screen x and y of the centre of a board cell. */
    static int cellX(int x) {
        return GameScreen.boardX + x * GameScreen.tileWidth + GameScreen.tileWidth / 2;
    }

    static int cellY(int y) {
        return GameScreen.boardY + y * GameScreen.cellHeight + GameScreen.cellHeight / 2;
    }

    /**
     * Taps HUD button i (0 hint, 1 previous, 2 restart, 3 next, 4 menu) in the bar under the board
     * until it has done what it should; a tap can be dropped as a press can (see pressDot).
     */
    static void tapHud(int i, String what, Check done) throws Exception {
        for (int n = 0; n < 4 && !done.ok(); n++) {
            tap(i * screen.getWidth() / 5 + screen.getWidth() / 10, screen.getHeight() - 6);
            for (long end = System.currentTimeMillis() + 2000; !done.ok() && System.currentTimeMillis() < end;) {
                Thread.sleep(20);
            }
        }
        waitFor(what, done);
    }

    /**
     * Waits for a text box (gameState 12) and then for its loop to count two frames in frameTick:
     * a key pressed before that loop runs is cleared as the box opens.
     */
    static void waitForTextBox(String what) throws Exception {
        waitFor(what, () -> GameScreen.gameState == 12);
        for (int i = 0; i < 2; i++) {
            int last = GameScreen.frameTick;
            waitFor(what + " to run", () -> GameScreen.frameTick != last);
        }
    }

    interface Check { boolean ok() throws Exception; }

    static void waitFor(String what, Check c) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!c.ok()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    /**
     * One key press and release, with a frame or two between them, then until a loop has let go
     * of the key (a text box closes only after its key's flash) and, in play, has run its frames.
     */
    static void key(int code) throws Exception {
        screen.keyPressed(code);
        Thread.sleep(120);
        screen.keyReleased(code);
        Thread.sleep(120);
        for (long end = System.currentTimeMillis() + 5000; GameScreen.currentKey == code && System.currentTimeMillis() < end;) {
            Thread.sleep(10);
        }
        frames();
    }

    /** A tap in play. */
    static void tap(int x, int y) throws Exception {
        screen.pointerPressed(x, y);
        frames();
        screen.pointerReleased(x, y);
        frames();
    }
}
