/*
 * Walks the main menu by key codes: three downs reach Help (menuCursor 3), soft key -6 leaves its
 * text, and the next item is the info screen.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Help and info text screens, and the info screen's key code that opens every level. */
public class MenuPagesTest {
    @Test
    public void helpOpensAndClosesAndInfoTakesTheUnlockCode() throws Exception {
        Phone.toMainMenu();
        for (int i = 0; i < 3; i++) {
            Phone.key(-2);
        }
        Phone.key(-5);
        Phone.waitForTextBox("the help text");
        Phone.key(-2);
        Phone.key(-6);
        Phone.waitFor("the menu again", Phone::inMainMenu);
        assertEquals("back on Help", 3, GameScreen.menuCursor);

        Phone.key(-2);
        Phone.key(-5);
        Phone.waitForTextBox("the info screen");
        // Code 35 is the '#' key; alone it closes the info screen without opening the levels.
        Phone.key(35);
        Phone.waitFor("the menu again", Phone::inMainMenu);
        assertFalse(GameScreen.allLevelsOpen);
        Phone.key(-5);
        Phone.waitForTextBox("the info screen");
        // The digit key codes for 2, 0, 0, 5, typed on the info screen, open every level.
        for (int k : new int[] {50, 48, 48, 53}) {
            Phone.key(k);
        }
        Phone.waitFor("the menu again", Phone::inMainMenu);
        assertTrue("all levels open after # 2 x x 5", GameScreen.allLevelsOpen);
    }
}
