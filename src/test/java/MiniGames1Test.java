import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Mini-games 12, 13, 15, 17, 22, 23 and 24: each is loaded as the game loads one and played with keys to its result. */
public class MiniGames1Test extends GameTestBase {

    private static boolean atTitle;

    /**
     * Starts the mini-game of state as the instructions screen does (BoardSetup.checkQuit): the
     * category's session has begun (state 4's ActionControl.resetLevelState), levelIndex names the
     * mini-game, and the loader in mode 3 loads its sheets and enters levelStages[levelIndex].
     */
    private static void start(int state) throws InterruptedException {
        startGame();
        if (!atTitle) {
            assertTrue("the title", reach(3, FIRE, 30000));
            atTitle = true;
        }
        int index = 0;
        while (GameState.levelStages[index] != state) {
            index++;
        }
        ActionControl.resetLevelState();
        // As BoardSetup.initLevelState does when a mini-game is chosen (confirmChoice).
        GameState.result = 0;
        GameState.levelIndex = index;
        GameState.mode = 3;
        BoardSetup.queueAction(0);
        assertTrue("the loader enters state " + state, reach(state, 0, 10000));
        Thread.sleep(4 * GameState.FRAME_MS);
    }

    private static void assertResult(int result) throws InterruptedException {
        assertTrue("the round ends in the result overlay, not " + GameState.state, reach(9, 0, 3000));
        assertEquals(result, GameState.result);
    }


    /** 12: the strip and the left, right and action buttons; its rules are lost (its clock runs down). */
    @Test
    public void buttons() throws Exception {
        start(12);
        assertNotNull(GameState.leftButton);
        assertNotNull(GameState.actionButton);
        clockRunsDown();
    }

    /** 13: the 5 x 3 block grid; its rules are lost (its clock runs down). */
    @Test
    public void blocks() throws Exception {
        start(13);
        assertEquals(5, GameState.tileGrid.length);
        clockRunsDown();
    }

    /** 15: each piece's segment crosses the one before inside the board, and neighbours differ in kind. */
    @Test
    public void pieces() throws Exception {
        start(15);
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
        start(17);
        clockRunsDown();
    }

    /** 22, the wheel: after the sequence has played, repeating it with the keys 1-6 wins; a wrong symbol loses. */
    @Test
    public void wheel() throws Exception {
        start(22);
        assertTrue("the sequence plays", GameState.phase == 2 && GameState.sequence.length >= 3);
        waitForRepeat();
        int[] sequence = GameState.sequence;
        for (int i = 0; i < sequence.length; i++) {
            press(Canvas.KEY_NUM1 + sequence[i]);
        }
        assertResult(1);

        start(22);
        waitForRepeat();
        press(Canvas.KEY_NUM1 + (GameState.sequence[0] + 1) % 6);
        assertResult(-1);
    }

    /** Waits while the wheel's sequence plays (600 ms a symbol); then the player's turn (phase 3) has come. */
    private static void waitForRepeat() throws InterruptedException {
        long end = System.currentTimeMillis() + 1000 + 700 * GameState.sequence.length;
        while (GameState.phase == 2 && System.currentTimeMillis() < end) {
            Thread.sleep(GameState.FRAME_MS);
        }
        assertEquals(3, GameState.phase);
    }

    /** 23: the clock runs down on screen; its rules are lost. */
    @Test
    public void clock() throws Exception {
        start(23);
        clockRunsDown();
    }

    /** 24: a map of data file 5 is read into rows with one start row; its rules are lost (its clock runs down). */
    @Test
    public void map() throws Exception {
        start(24);
        assertTrue(GameState.mapRows.length > 0);
        assertEquals(1, GameState.mapRows[GameState.startRow][4]);
        clockRunsDown();
    }
}
