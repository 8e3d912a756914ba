/*
 * Checks that the volume survives a quit: settings are opened, the volume is raised, and the game
 * is exited through the exit question before returning to the menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest {
    @Test
    public void volumeSetInSettingsIsKeptAfterQuitAndRestart() throws Exception {
        Phone.toMainMenu();
        assertEquals(SoundManager.defaultVolume, GameScreen.soundVolume);
        Phone.key(-2);
        Phone.key(-2);
        Phone.key(-5);
        Phone.waitFor("the settings page", () -> GameScreen.menuPage == 1);
        Phone.key(-4);
        Phone.key(-4);
        // Each right press adds 10: 50 + 2 x 10 = 70.
        assertEquals(70, GameScreen.soundVolume);
        Phone.key(-7);
        Phone.waitFor("back on the root page", Phone::inMainMenu);
        Phone.key(-7);
        Phone.waitFor("the exit question", () -> GameScreen.menuPage == 3);
        Phone.key(-5);
        Phone.waitFor("the game to end", () -> GameScreen.exitRequested && GameScreen.gameState == 2);

        // Resetting the in-memory value first proves that the 70 read back comes from storage.
        GameScreen.soundVolume = SoundManager.defaultVolume;
        Phone.toMainMenu();
        assertEquals(70, GameScreen.soundVolume);
    }
}
