import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** In name order: the star is earned before the data reset clears the progress. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest extends GameTestBase {

    /**
     * A star earned in a session (a rank of 1 or better) and the name that heads the menus are read
     * back from the store after a restart.
     */
    @Test
    public void anEarnedStarIsShownAfterARestart() throws Exception {
        session39(10, 0);
        assertTrue(GameState.resultRank <= 1);
        String name = GameState.enteredText;
        assertTrue(name.length() > 0);
        // A restart: the new JVM's buffers are empty until the MIDlet's start reads the store.
        GameState.earnedStars = new int[42][3];
        GameState.saveData = new byte[3000];
        GameState.enteredText = "";
        BoardSetup.syncStats(false);
        assertEquals(1, GameState.earnedStars[GameState.levelIndex][0]);
        assertEquals("the header's name", name, GameState.enteredText);
        assertTrue(reach(87, FIRE, 8000));
        assertTrue(reach(73, FIRE, 5000));
        assertTrue(reach(2, SOFT_LEFT, 10000));
    }

    @Test
    public void theProfileIsReadBackFromTheStoreAndTheDataResetClearsTheProgress() throws Exception {
        // The first profile is made on the way (toMainMenu); then the options' hub and the options.
        toMainMenu();
        openMenuRow(92);
        assertTrue(reach(92, 0, 3000));
        press(FIRE);
        assertTrue(reach(84, 0, 3000));
        // A restart: the new JVM's buffer is empty until the MIDlet's start reads the store.
        GameState.saveData = new byte[3000];
        BoardSetup.syncStats(false);
        assertEquals(1, GameState.saveData[1406]);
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
        // Confirmed: message 994 resets the progress, message 97 follows, then the main menu, which
        // asks for a new profile (967); once it is made, the main menu is the only state on the stack.
        press(FIRE);
        assertTrue(reach(68, 0, 3000));
        press(UP);
        long reset = System.currentTimeMillis();
        press(FIRE);
        closeMessage(994);
        closeMessage(97);
        assertTrue("a new profile is asked for", toMessage967());
        int game = 0;
        while (GameState.levelStages[game] != 39) {
            game++;
        }
        assertEquals("the star of the first test is gone", 0, GameState.earnedStars[game][0]);
        // The stored record holds a fresh start: no profile, no progress, no play time; the setting
        // is kept.
        GameState.saveData = new byte[3000];
        BoardSetup.syncStats(false);
        assertEquals(0, GameState.saveData[1406]);
        assertEquals(0, GameState.saveData[418]);
        assertEquals(70, GameState.saveData[102]);
        assertEquals(5, GameState.saveData[1045]);
        assertTrue(GameState.getPlayTime(GameState.saveData) <= System.currentTimeMillis() - reset);
        toMainMenu();
        assertEquals(0, GameState.stateStackTop);
        // The same session earns the star of the first test again.
        session39(10, 0);
        assertEquals(1, GameState.saveData[421 + 3 * game]);
    }

    /** Waits until message id shows whole (59), then closes it with fire. */
    private static void closeMessage(int id) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!(GameState.state == 59 && GameState.messageId == id && GameState.fadeState == 1)
                && System.currentTimeMillis() < end) {
            Thread.sleep(GameState.FRAME_MS);
        }
        assertEquals(id, GameState.messageId);
        press(FIRE);
    }
}
