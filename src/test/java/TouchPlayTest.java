/*
 * Wins the first level by touch alone, with a restart tap from the HUD in between.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TouchPlayTest {
    @Test
    public void firstLevelIsWonByDraggingPipesAndTheHudButtonsReact() throws Exception {
        Phone.toFirstLevel();
        Phone.drawWithDrag(1);
        assertTrue(GameScreen.chainSolved[1]);
        // Button 2 is restart; the tap is repeated until colour 1's path is back to zero.
        Phone.tapHud(2, "the restarted board", () -> GameScreen.pathLength[1] == 0);
        // Every colour, including colour 1, is drawn again on the cleared board.
        for (int c = 1; c <= Phone.colours(); c++) {
            Phone.drawWithDrag(c);
            assertTrue("colour " + c + " joined", GameScreen.chainSolved[c]);
        }
        Phone.waitFor("the result panel", () -> GameScreen.gameOver);
    }
}
