/*
 * Boots the MIDlet to its main menu and checks what the start-up left behind.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsThroughLogoTitleAndSoundQuestionToTheMainMenu() throws Exception {
        Phone.toMainMenu();
        assertNotNull("string table loaded", GameScreen.strings);
        // This holds because toMainMenu answers the sound question with key -6.
        assertTrue("sound answered yes", GameScreen.soundOn);
        assertTrue("menu items", GameScreen.menuTable[0][2] > 0);
    }
}
