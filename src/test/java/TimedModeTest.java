/*
 * Plays a timed run: opens it from the main menu, solves one level by keys and then cuts the clock
 * short to reach the end.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TimedModeTest {
    @Test
    public void oneMinuteRunCountsSolvedLevelsAndKeepsTheBest() throws Exception {
        Phone.toMainMenu();
        // Down, then fire on the main menu, opens menu page 2.
        Phone.key(-2);
        Phone.key(-5);
        Phone.waitFor("the timed page", () -> GameScreen.menuPage == 2);
        Phone.key(-2);
        Phone.key(-5);
        Phone.waitFor("timed play", () -> GameScreen.gameMode == 1 && GameScreen.gameState == 2);
        Phone.closeTextBoxes();
        int first = GameScreen.levelInPack;
        long clock = GameScreen.timeLeftMs;
        assertTrue("at most a minute", clock <= 61000);
        for (int c = 1; c <= Phone.colours(); c++) {
            Phone.drawWithKeys(c);
        }
        // Joining every colour counts one solved level and loads a different level.
        Phone.waitFor("the next random level", () -> GameScreen.timedLevelsSolved == 1 && GameScreen.levelInPack != first);
        assertTrue("the clock runs down", GameScreen.timeLeftMs < clock);

        // Dropping the clock to one second brings time-up well inside waitFor's 20-second limit.
        GameScreen.timeLeftMs = 1000;
        Phone.waitFor("time up", () -> GameScreen.gameOver);
        assertEquals("best of the 1 minute run", 1, GameScreen.timedBests[0]);
    }
}
