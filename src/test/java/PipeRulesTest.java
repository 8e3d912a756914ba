import static org.junit.Assert.*;

import org.junit.Test;

/** The level file as the board holds it, and cutting pipes with fire and by drawing across them. */
public class PipeRulesTest {
    @Test
    public void levelIsParsedAndPipesAreCutByFireAndByCrossing() throws Exception {
        Phone.toFirstLevel();
        byte[] file = GameUtil.resources.readBytes("lev5", -1);
        for (int i = 0; i < 25; i++) {
            int x = i % 5, y = i / 5, colour = file[i * 2], step = file[i * 2 + 1];
            assertEquals(colour, GameScreen.boardTiles[y][x]);
            assertEquals(step, GameScreen.boardMarks[y][x]);
            boolean end = step == 0 || step == Phone.solution(colour).length - 1;
            assertEquals("dot at " + x + "," + y, end ? colour : 0, GameScreen.tileTypes[y][x]);
        }

        Phone.drawWithKeys(1);
        assertTrue(GameScreen.chainSolved[1]);
        int[][] one = Phone.solution(1);
        Phone.cursorTo(one[2][0], one[2][1]);
        Phone.key(-5);
        assertEquals("cut after the third cell", 3, GameScreen.pathLength[1]);
        assertFalse(GameScreen.chainSolved[1]);
        Phone.key(-5);
        // the shipped first level has colour 3's last dot beside colour 1's second cell
        int[][] three = Phone.solution(3);
        int[] dot = three[three.length - 1];
        assertEquals(1, Math.abs(dot[0] - one[1][0]) + Math.abs(dot[1] - one[1][1]));
        Phone.cursorTo(dot[0], dot[1]);
        Phone.key(-5);
        Phone.cursorTo(one[1][0], one[1][1]);
        assertEquals("colour 1 cut back to its dot where it is crossed", 0, GameScreen.pathLength[1]);
        assertEquals(2, GameScreen.pathLength[3]);
    }
}
