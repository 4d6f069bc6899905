import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SaveTest extends GameTestBase {

    @Test
    public void theProfileIsReadBackFromTheStoreAndKeptByTheDataReset() throws Exception {
        startGame();
        assertTrue(reach(3, FIRE, 20000));
        assertTrue(reach(2, FIRE, 20000));
        // The mode chosen (handleModeSelect) opens the birth date; the day up and confirm saves it.
        BoardSetup.setScreen(62);
        assertTrue(reach(62, 0, 3000));
        press(RIGHT);
        press(SOFT_LEFT);
        assertTrue(reach(84, 0, 3000));
        // A restart: the new JVM's buffer is empty until the MIDlet's start reads the store.
        GameState.saveData = new byte[3000];
        BoardSetup.syncStats(false);
        assertEquals(1, GameState.saveData[1406]);
        assertEquals(2, GameState.saveData[1034]);
        // Options item 204 confirmed: message 994 resets the progress, message 97 follows, then the menu.
        press(DOWN);
        press(DOWN);
        press(FIRE);
        assertTrue(reach(68, 0, 3000));
        press(UP);
        press(FIRE);
        assertTrue(reach(59, 0, 3000));
        assertEquals(994, GameState.messageId);
        assertTrue(reach(2, FIRE, 5000));
        assertEquals(97, GameState.messageId);
        GameState.saveData = new byte[3000];
        BoardSetup.syncStats(false);
        assertEquals(1, GameState.saveData[1406]);
        assertEquals(70, GameState.saveData[102]);
    }
}
