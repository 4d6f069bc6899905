import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OptionsTest extends GameTestBase {

    @Test
    public void optionsMenuOpensSoundSettingsAboutPagesAndGoesBack() throws Exception {
        toMainMenu();
        // The options' hub (92), its first entry the options.
        openMenuRow(92);
        assertTrue(reach(92, 0, 3000));
        press(FIRE);
        assertTrue(reach(84, 0, 3000));
        // First item (202): the sound settings; select toggles music (201), then sound (917).
        press(FIRE);
        assertTrue(reach(89, 0, 3000));
        boolean music = GameState.musicEnabled;
        boolean sound = GameState.soundEnabled;
        press(FIRE);
        press(DOWN);
        press(FIRE);
        assertEquals(!music, GameState.musicEnabled);
        assertEquals(!sound, GameState.soundEnabled);
        press(SOFT_RIGHT);
        assertTrue(reach(84, 0, 3000));
        // The last item (39) opens the about pages.
        press(DOWN);
        press(DOWN);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        assertTrue(reach(75, 0, 3000));
        // Back from the about pages leads to the options, back from them to their hub (92).
        press(SOFT_RIGHT);
        assertTrue(reach(84, 0, 3000));
        press(SOFT_RIGHT);
        assertTrue(reach(92, 0, 3000));
        // The hub's second entry opens the help over it, which goes back to it; the first the options.
        press(DOWN);
        watchErrors();
        press(FIRE);
        assertTrue(reach(58, 0, 3000));
        Thread.sleep(4 * GameState.FRAME_MS);
        assertTrue("the help page is drawn", GameState.pageLines > 0);
        assertEquals("", errorsSeen());
        press(SOFT_RIGHT);
        assertTrue(reach(92, 0, 3000));
        press(FIRE);
        assertTrue(reach(84, 0, 3000));
        press(SOFT_RIGHT);
        assertTrue(reach(92, 0, 3000));
        press(SOFT_RIGHT);
        assertTrue(reach(2, 0, 3000));
    }
}
