import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TestSeriesTest extends GameTestBase {

    // The message whose command is 98 (BoardSetup.updateFade) goes on to the next round of the
    // series while the session that dialog 55 starts (inGame) runs.
    static boolean nextRound(int state) throws InterruptedException {
        // Lets the screen reached last finish its setup on the game's thread first.
        Thread.sleep(4 * GameState.FRAME_MS);
        GameState.inGame = true;
        GameLogic.showMessage(98, false);
        return reach(59, 0, 2000) && reach(state, FIRE, 5000);
    }

    @Test
    public void goesFromRoundToRoundToTheRating() throws Exception {
        startGame();
        assertTrue("the main menu", reach(2, FIRE, 30000));

        assertTrue("the message leads to the progress map", nextRound(67));
        assertEquals(1, GameState.levelIndex);
        assertEquals(1, GameState.currentLevel);
        assertTrue("after its blinking, a key on the map starts the loader", reach(0, FIRE, 5000));
        assertEquals(3, GameState.mode);
        long end = System.currentTimeMillis() + 10000;
        while (GameState.state == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        assertEquals("the loader goes on to the round's mini-game", GameState.levelStages[1], GameState.state);

        for (int round = 2; round <= 5; round++) {
            assertTrue(nextRound(67));
            assertEquals(round, GameState.levelIndex);
        }
        assertTrue("the round after the last leads to the final rating", nextRound(70));
        assertEquals(1, GameState.lifeCount);
        assertTrue("two keys on the rating lead to the closing message", reach(73, FIRE, 10000));
    }
}
