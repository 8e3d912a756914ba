import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsThroughLogoTitleAndSoundQuestionToTheMainMenu() throws Exception {
        Phone.toMainMenu();
        assertNotNull("string table loaded", GameScreen.strings);
        assertTrue("sound answered yes", GameScreen.connected);
        assertTrue("menu items", GameScreen.levelData[0][2] > 0);
    }
}
