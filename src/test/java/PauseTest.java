/*
 * Starts a pipe on the first level, then opens the pause menu three ways: with soft key -7, with
 * '#' (35) and by hiding the canvas. It checks that resume keeps the board and that restart clears
 * it.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PauseTest {
    /**
     * The pause menu counts as open only when paused, gameState is 1 and a menu table exists.
     */
    static boolean paused() {
        return GameScreen.paused && GameScreen.gameState == 1 && GameScreen.menuTable != null;
    }

    @Test
    public void pauseMenuResumesAndRestartsAndOpensWhenHidden() throws Exception {
        Phone.toFirstLevel();
        int[][] one = Phone.solution(1);
        Phone.cursorTo(one[0][0], one[0][1]);
        Phone.key(-5);
        Phone.cursorTo(one[1][0], one[1][1]);
        assertEquals(2, GameScreen.pathLength[1]);

        Phone.key(-7);
        Phone.waitFor("the pause menu", PauseTest::paused);
        Phone.key(-5);
        Phone.waitFor("play resumed", () -> GameScreen.gameState == 2 && !GameScreen.paused);
        assertEquals("same board", 2, GameScreen.pathLength[1]);

        Phone.key(35);
        Phone.waitFor("the pause menu", PauseTest::paused);
        // One down moves from Resume to Restart.
        Phone.key(-2);
        Phone.key(-5);
        Phone.waitFor("the restart question", () -> GameScreen.menuPage != 0);
        Phone.key(-5);
        Phone.waitFor("the restarted level", () -> GameScreen.gameState == 2 && GameScreen.pathLength[1] == 0);

        Phone.screen.hideNotify();
        Phone.waitFor("the pause menu after hiding", PauseTest::paused);
        Phone.screen.showNotify();
        // Waits a few frames so that a showNotify which resumed play would be seen.
        Thread.sleep(300);
        assertTrue("still paused when shown", paused());
        Phone.key(-1); // back up from Restart, the item last chosen, to Resume
        Phone.key(-5);
        Phone.waitFor("play resumed", () -> GameScreen.gameState == 2 && !GameScreen.paused);
    }
}
