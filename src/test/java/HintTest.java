/*
 * Checks the drag router and the hint price on the first level, using colour 1's solution cells. A
 * drag from the dot straight to a far cell must leave a chain of neighbouring cells. A hint bought
 * with no points must change nothing.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** A drag that skips cells is routed round the dots; a hint is laid only when the points cover it. */
public class HintTest {
    static boolean solvedAny() {
        for (boolean b : GameScreen.chainSolved) {
            if (b) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void skippedCellsAreRoutedAndHintsNeedPoints() throws Exception {
        Phone.toFirstLevel();
        int[][] one = Phone.solution(1);
        // The second-to-last solution cell is the target, so the single drag skips the cells
        // between.
        int[] to = one[one.length - 2];
        Phone.pressDot(one[0], 1);
        Phone.screen.pointerDragged(Phone.cellX(to[0]), Phone.cellY(to[1]));
        Phone.frames();
        int n = GameScreen.pathLength[1];
        assertTrue("route filled in", n >= Math.abs(to[0] - one[0][0]) + Math.abs(to[1] - one[0][1]) + 1);
        for (int i = 1; i < n; i++) {
            int[] a = GameScreen.chainCells[1][i - 1], b = GameScreen.chainCells[1][i];
            assertEquals("neighbours", 1, Math.abs(a[0] - b[0]) + Math.abs(a[1] - b[1]));
            // Multiplying by zero for the last cell exempts the drag's end from the dot check;
            // every earlier cell must have tileTypes % 100 equal to 0.
            assertEquals("no dot in the way", 0, GameScreen.tileTypes[b[1]][b[0]] % 100 * (i < n - 1 ? 1 : 0));
        }
        Phone.screen.pointerReleased(Phone.cellX(to[0]), Phone.cellY(to[1]));
        Phone.tapHud(2, "the restarted board", () -> GameScreen.pathLength[1] == 0);

        Phone.tapHud(0, "the hint question", () -> GameScreen.gameState == 12);
        Phone.waitForTextBox("the hint question");
        Phone.key(-5);
        Phone.waitFor("play", () -> GameScreen.gameState == 2);
        assertFalse("no points, no hint", solvedAny());
        assertEquals(0, GameScreen.pointsSpent);

        // Raising a best score gives enough points: the same hint question now lays one pipe and
        // charges exactly hintCost.
        GameScreen.bestScores[1][0] = 1000;
        Phone.tapHud(0, "the hint question", () -> GameScreen.gameState == 12);
        Phone.waitForTextBox("the hint question");
        Phone.key(-5);
        Phone.waitFor("the hint: one pipe laid", HintTest::solvedAny);
        assertEquals("points spent", GameScreen.hintCost, GameScreen.pointsSpent);
    }
}
