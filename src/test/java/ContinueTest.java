/*
 * Pauses a running level, leaves it through the pause menu's leave item and its confirmation, then
 * checks from the main menu that the continue store exists. Confirming the reset on the settings
 * page must then remove both stores.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Leaving a level for the main menu saves the continue point; reset progress removes it. */
public class ContinueTest {
    @Test
    public void mainMenuFromPlaySavesTheContinuePointAndResetRemovesIt() throws Exception {
        Phone.toFirstLevel();
        Phone.key(-7);
        Phone.waitFor("the pause menu", () -> GameScreen.paused && GameScreen.gameState == 1);
        // Four down presses reach the item that asks to leave the level.
        for (int i = 0; i < 4; i++) {
            Phone.key(-2);
        }
        Phone.key(-5);
        Phone.waitFor("the leave question", () -> GameScreen.menuPage != 0);
        Phone.key(-5);
        Phone.waitFor("the main menu", Phone::inMainMenu);
        assertTrue("continue point saved", GameUtil.exists("NLFLOW2_con"));

        // Two downs and fire open settings from the main menu, as in MenuTest.
        Phone.key(-2);
        Phone.key(-2);
        Phone.key(-5);
        Phone.waitFor("settings", () -> GameScreen.menuPage == 1);
        for (int i = 0; i < 4; i++) {
            Phone.key(-2);
        }
        Phone.key(-5);
        Phone.waitFor("the reset question", () -> GameScreen.menuPage != 1);
        Phone.key(-5);
        Phone.waitFor("settings again", () -> GameScreen.menuPage == 1);
        assertFalse("continue point removed", GameUtil.exists("NLFLOW2_con"));
        assertFalse("records removed", GameUtil.exists("NLFLOW2_rec"));
    }
}
