/*
 * Walks a whole test series: the loader in mode 5 leads to the instructions, then six rounds are
 * played from levelStages[0] to [5]. Each round's results lead to message 98 and then to the map
 * (67), where a key starts the loader in mode 3 for the next mini-game. After the last round,
 * message 98 leads to the rating (70) instead, and from there back to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TestSeriesTest extends GameTestBase {

    // Ends the round that is played: its session's time runs out (the rounds' mini-games take no
    // key), and a key on its results gives message 98, whose command goes on in the series.
    static void endRound(int next) throws InterruptedException {
        GameState.timeLeft = 0;
        assertTrue("the round's results", reach(10, 0, 3000));
        assertTrue("message 98", reach(59, FIRE, 8000));
        assertEquals(98, GameState.messageId);
        assertTrue(reach(next, FIRE, 5000));
    }

    @Test
    public void goesFromRoundToRoundToTheRating() throws Exception {
        toMainMenu();
        openMenuRow(0);
        assertTrue("the series' loader goes on to its instructions", reach(66, 0, 10000));
        assertEquals(5, GameState.mode);
        press(FIRE);
        assertTrue("its first round", reach(GameState.levelStages[0], 0, 10000));

        // Round 0 has already started, so rounds 1 to 5 bring the total to six; each finished
        // round advances levelIndex and currentLevel by one.
        for (int round = 1; round <= 5; round++) {
            endRound(67);
            assertEquals(round, GameState.levelIndex);
            assertEquals(round, GameState.currentLevel);
            assertTrue("after its blinking, a key on the map starts the loader", reach(0, FIRE, 5000));
            assertEquals(3, GameState.mode);
            assertTrue("the loader goes on to the round's mini-game", reach(GameState.levelStages[round], 0, 10000));
            Thread.sleep(4 * GameState.FRAME_MS);
            assertEquals("its session's clock starts anew", GameState.levelStages[round], GameState.state);
        }
        // Ending the sixth round leads to the rating rather than the map, with one life left.
        endRound(70);
        assertEquals(1, GameState.lifeCount);
        assertTrue("two keys on the rating lead to the closing message", reach(73, FIRE, 10000));
        assertTrue("back to the main menu", reach(2, SOFT_LEFT, 10000));
    }
}
