import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Mini-games 12, 13, 15, 17, 22, 23 and 24: each is loaded as the game loads one and played with keys to its result. */
public class MiniGames1Test extends GameTestBase {

    /** 12: the strip and the left, right and action buttons; its rules are lost (its clock runs down). */
    @Test
    public void buttons() throws Exception {
        startMiniGame(12);
        assertNotNull(GameState.leftButton);
        assertNotNull(GameState.actionButton);
        clockRunsDown();
    }

    /** 13: the 5 x 3 block grid; its rules are lost (its clock runs down). */
    @Test
    public void blocks() throws Exception {
        startMiniGame(13);
        assertEquals(5, GameState.tileGrid.length);
        clockRunsDown();
    }

    /** 15: each piece's segment crosses the one before inside the board, and neighbours differ in kind. */
    @Test
    public void pieces() throws Exception {
        startMiniGame(15);
        int[][] p = GameState.rowStates;
        assertTrue(GameState.rowCount >= 3 && p.length == GameState.rowCount);
        for (int i = 1; i < p.length; i++) {
            assertTrue("kinds of " + (i - 1) + " and " + i, p[i][3] != p[i - 1][3]);
        }
        assertTrue("the last crossing lies on the board", GameState.crossPoint[0] > 0 && GameState.crossPoint[0] < 240
                && GameState.crossPoint[1] > 58 && GameState.crossPoint[1] < 290);
        clockRunsDown();
    }

    /** 17: its board and rules are missing from the sources (its clock runs down). */
    @Test
    public void lostGame() throws Exception {
        startMiniGame(17);
        clockRunsDown();
    }

    /** 22, the wheel: a sequence of 3 or more of the six symbols, never one twice in a row; its rules are lost (its clock runs down). */
    @Test
    public void wheel() throws Exception {
        startMiniGame(22);
        int[] sequence = GameState.sequence;
        assertTrue(sequence.length >= 3);
        for (int i = 0; i < sequence.length; i++) {
            assertTrue(sequence[i] >= 0 && sequence[i] < 6 && (i == 0 || sequence[i] != sequence[i - 1]));
        }
        clockRunsDown();
    }

    /** 23: the clock runs down on screen; its rules are lost. */
    @Test
    public void clock() throws Exception {
        startMiniGame(23);
        clockRunsDown();
    }

    /** 24: a map of data file 5 is read into rows with one start row; its rules are lost (its clock runs down). */
    @Test
    public void map() throws Exception {
        startMiniGame(24);
        assertTrue(GameState.mapRows.length > 0);
        assertEquals(1, GameState.mapRows[GameState.startRow][4]);
        clockRunsDown();
    }
}
