/*
 * Drives one play-through of the first pack by key codes: a locked second level is refused, the
 * first level is solved colour by colour, its result is saved and unlocks the next, and HUD
 * buttons 1 and 3 step back and forward. Each check reads GameScreen's static fields, so the order
 * of keys matters.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ClassicPlayTest {
    @Test
    public void lockedLevelIsRefusedAndTheFirstIsWonWithKeysAndTheNextOneFollows() throws Exception {
        Phone.toLevelGrid();
        Phone.key(-4);
        Phone.key(-5);
        // The sleep gives the game time to act on fire before checking that it stayed on the level
        // grid.
        Thread.sleep(1000);
        assertEquals("level 2 is locked", 6, GameScreen.gameState);
        Phone.key(-3);
        Phone.startSelectedLevel();
        assertEquals(0, GameScreen.levelInPack);
        for (int c = 1; c <= Phone.colours(); c++) {
            Phone.drawWithKeys(c);
            assertTrue("colour " + c + " joined", GameScreen.chainSolved[c]);
        }
        Phone.waitFor("the result panel", () -> GameScreen.gameOver);
        assertTrue("best moves saved", GameScreen.bestMoves[0][0] > 0);
        assertTrue("next level unlocked", GameScreen.unlockedLevels[0] >= 2);
        Phone.key(-5);
        Phone.closeTextBoxes();
        Phone.waitFor("the next level", () -> GameScreen.levelInPack == 1 && !GameScreen.gameOver && GameScreen.gameState == 2);
        assertEquals(0, GameScreen.pairsJoined);
        Phone.tapHud(1, "the previous level", () -> GameScreen.levelInPack == 0);
        Phone.closeTextBoxes();
        Phone.tapHud(3, "the next level", () -> GameScreen.levelInPack == 1);
        Phone.closeTextBoxes();
        assertEquals("play, after the tutorial's last message", 2, GameScreen.gameState);
    }
}
