import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Mini-games 25, 27, 29, 30, 31 and 38: each is loaded as the game loads one and played with keys to its result. */
public class MiniGames2Test extends GameTestBase {

    static final int GRID_CURSOR = 0, SELECTION = 1, ANSWER_INDEX = 2;

    /** Presses direction keys until the cursor reaches target (read anew after each press). */
    private static void moveTo(int target, int cursor) throws InterruptedException {
        int width = cursor == GRID_CURSOR ? 3 : 2;
        for (int i = 0; i < 20 && value(cursor) != target; i++) {
            int now = value(cursor);
            if (cursor != SELECTION && now / width != target / width) {
                press(now / width < target / width ? DOWN : UP);
            } else {
                press(now < target ? RIGHT : LEFT);
            }
        }
        assertEquals(target, value(cursor));
    }

    private static int value(int cursor) {
        return cursor == GRID_CURSOR ? GameState.gridCursor : cursor == SELECTION ? GameState.selection : GameState.answerIndex;
    }

    private static void assertResult(int result) throws InterruptedException {
        assertTrue("the round ends in the result overlay, not " + GameState.state, reach(9, 0, 3000));
        assertEquals(result, GameState.result);
    }

    /** 25, true or false: the left answer when the equation in puzzle holds, the right one when not. */
    @Test
    public void trueOrFalse() throws Exception {
        startMiniGame(25);
        int[] p = GameState.puzzle;
        int left = GameLogic.applyOperation(p[0], p[1], p[2]);
        int right = p[5] == 4 ? p[4] : GameLogic.applyOperation(p[4], p[5], p[6]);
        boolean holds = p[3] == 0 ? left == right : p[3] == 1 ? left > right : p[3] == 2 ? left < right : left != right;
        press(holds ? RIGHT : LEFT);
        press(holds ? LEFT : RIGHT);
        assertEquals(holds ? 0 : 1, GameState.choice);
        press(FIRE);
        assertResult(1);
    }

    /** 27, polygons: the shapes and their row markers are set up; the rules of the round are lost (its clock runs down). */
    @Test
    public void polygons() throws Exception {
        startMiniGame(27);
        assertTrue(GameState.shapes.length > 0);
        assertEquals(GameState.shapes.length * 2, GameState.centers.length);
        clockRunsDown();
    }

    /** 29, path race: 2 pieces from mirrored corners at level 0; the rules of the round are lost (its clock runs down). */
    @Test
    public void pathRace() throws Exception {
        startMiniGame(29);
        assertEquals(2, GameState.pieceCount);
        assertEquals(GameState.lengths[0] * 4, GameState.paths[0].length);
        clockRunsDown();
    }

    /** 30, remember the pattern: after the preview, marking exactly the pattern's cells wins. */
    @Test
    public void pattern() throws Exception {
        startMiniGame(30);
        assertEquals(9, GameState.gridSize);
        long end = System.currentTimeMillis() + 3000;
        while (GameState.phase != 1 && System.currentTimeMillis() < end) {
            Thread.sleep(GameState.FRAME_MS);
        }
        assertEquals("the preview ends", 1, GameState.phase);
        int[] pattern = GameState.pattern;
        for (int i = 0; i < pattern.length; i++) {
            if (pattern[i] == 1) {
                moveTo(i, GRID_CURSOR);
                press(FIRE);
            }
        }
        assertResult(1);
    }

    /** 31, pick three values: three choices with the target row's total win. */
    @Test
    public void sums() throws Exception {
        startMiniGame(31);
        int target = GameState.targetValues[0] + GameState.targetValues[1] + GameState.targetValues[2];
        int[] v = GameState.itemValues;
        int[] pick = null;
        for (int a = 0; a < v.length && pick == null; a++)
            for (int b = a + 1; b < v.length && pick == null; b++)
                for (int c = b + 1; c < v.length && pick == null; c++)
                    if (v[a] + v[b] + v[c] == target)
                        pick = new int[] {a, b, c};
        assertNotNull(pick);
        for (int i = 0; i < 3; i++) {
            moveTo(pick[i], SELECTION);
            press(FIRE);
        }
        assertResult(1);
    }

    /** 38: its board and rules are missing from the sources (its clock runs down). */
    @Test
    public void lostPuzzle() throws Exception {
        startMiniGame(38);
        clockRunsDown();
    }
}
