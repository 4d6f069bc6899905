import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Mini-games 12, 13, 15, 17, 22, 23 and 24: each is loaded as the game loads one (17 and 22 from the main menu) and played with keys to its result. */
public class MiniGames1Test extends GameTestBase {

    /** 12: the strip and the left, right and action buttons; its rules are lost (its clock runs down). */
    @Test
    public void buttons() throws Exception {
        playFromMenu(12);
        assertNotNull(GameState.leftButton);
        assertNotNull(GameState.actionButton);
        clockRunsDown();
    }

    /** 13: the 5 x 3 block grid; its rules are lost (its clock runs down). */
    @Test
    public void blocks() throws Exception {
        playFromMenu(13);
        assertEquals(5, GameState.tileGrid.length);
        clockRunsDown();
    }

    /** 15: each piece's segment crosses the one before inside the board, and neighbours differ in kind. */
    @Test
    public void pieces() throws Exception {
        playFromMenu(15);
        int[][] p = GameState.rowStates;
        assertTrue(GameState.rowCount >= 3 && p.length == GameState.rowCount);
        for (int i = 1; i < p.length; i++) {
            assertTrue("kinds of " + (i - 1) + " and " + i, p[i][3] != p[i - 1][3]);
        }
        assertTrue("the last crossing lies on the board", GameState.crossPoint[0] > 0 && GameState.crossPoint[0] < 240
                && GameState.crossPoint[1] > 58 && GameState.crossPoint[1] < 290);
        clockRunsDown();
    }

    /** 17, the answer grid of 4, 6 or 7 options: select on the answer wins, on another option loses. */
    @Test
    public void answerGrid() throws Exception {
        playFromMenu(17);
        moveGridCursor(GameState.answer);
        answer(FIRE, 1, 17);
        moveGridCursor(GameState.answer == 0 ? 1 : 0);
        answer(FIRE, -1, 17);
        quitToMainMenu();
    }

    /** From option 0, moves 17's cursor along the top row to the target's column, then down (6 lies below 4). */
    private static void moveGridCursor(int target) throws InterruptedException {
        int width = GameState.optionCount < 7 ? 2 : 3;
        int column = target == 6 ? 1 : target % width;
        for (int i = 0; i < 6 && GameState.cursor != target; i++) {
            press(GameState.cursor % width < column ? RIGHT : DOWN);
        }
        assertEquals(target, GameState.cursor);
    }

    /**
     * 22, the wheel: a sequence of 3 or more of the six symbols, never one twice in a row, is shown;
     * picked back around the circle it wins, a wrong symbol loses.
     */
    @Test
    public void wheel() throws Exception {
        playFromMenu(22);
        int[] sequence = GameState.sequence;
        assertTrue(sequence.length >= 3);
        for (int i = 0; i < sequence.length; i++) {
            assertTrue(sequence[i] >= 0 && sequence[i] < 6 && (i == 0 || sequence[i] != sequence[i - 1]));
        }
        assertEquals("the sequence is shown", 2, GameState.phase);
        for (int i = 0; i < sequence.length; i++) {
            turnWheelTo(sequence[i]);
            if (i < sequence.length - 1) {
                press(FIRE);
            }
        }
        answer(FIRE, 1, 22);
        turnWheelTo(GameState.sequence[0] == 0 ? 1 : 0);
        answer(FIRE, -1, 22);
        quitToMainMenu();
    }

    /** Once the sequence has been shown, moves the pick around the circle to the symbol. */
    private static void turnWheelTo(int symbol) throws InterruptedException {
        long end = System.currentTimeMillis() + 6000;
        while (GameState.phase != 1 && System.currentTimeMillis() < end) {
            Thread.sleep(GameState.FRAME_MS);
        }
        assertEquals("the picks", 1, GameState.phase);
        for (int i = 0; i < 6 && GameState.cursor != symbol; i++) {
            press(RIGHT);
        }
        assertEquals(symbol, GameState.cursor);
    }

    /** 23: the clock runs down on screen; its rules are lost. */
    @Test
    public void clock() throws Exception {
        playFromMenu(23);
        clockRunsDown();
    }

    /** 24: a map of data file 5 is read into rows with one start row; its rules are lost (its clock runs down). */
    @Test
    public void map() throws Exception {
        playFromMenu(24);
        assertTrue(GameState.mapRows.length > 0);
        assertEquals(1, GameState.mapRows[GameState.startRow][4]);
        clockRunsDown();
    }
}
