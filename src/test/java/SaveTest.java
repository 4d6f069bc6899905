import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SaveTest extends GameTestBase {

    @Test
    public void theProfileIsReadBackFromTheStoreAndTheDataResetClearsTheProgress() throws Exception {
        toMainMenu();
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
        GameState.saveData[1045] = 5; // a setting that the reset carries over
        // Options item 204, declined: the options come back whole and answer the keys.
        press(DOWN);
        press(DOWN);
        press(FIRE);
        assertTrue(reach(68, 0, 3000));
        press(DOWN);
        press(FIRE);
        assertTrue(reach(84, 0, 3000));
        assertEquals(5, GameState.itemCount);
        press(DOWN);
        press(DOWN);
        assertEquals(2, GameState.selected);
        // Confirmed: message 994 resets the progress, message 97 follows, then the main menu, the
        // only state on the stack.
        press(FIRE);
        assertTrue(reach(68, 0, 3000));
        press(UP);
        long reset = System.currentTimeMillis();
        press(FIRE);
        assertTrue(reach(59, 0, 3000));
        assertEquals(994, GameState.messageId);
        assertTrue(reach(2, FIRE, 5000));
        assertEquals(97, GameState.messageId);
        assertEquals(0, GameState.stateStackTop);
        // The stored record holds a fresh start: no profile, no progress, no play time; the setting
        // is kept.
        GameState.saveData = new byte[3000];
        BoardSetup.syncStats(false);
        assertEquals(0, GameState.saveData[1406]);
        assertEquals(0, GameState.saveData[418]);
        assertEquals(70, GameState.saveData[102]);
        assertEquals(5, GameState.saveData[1045]);
        assertTrue(GameState.getPlayTime(GameState.saveData) <= System.currentTimeMillis() - reset);
    }
}
