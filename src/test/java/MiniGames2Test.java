import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Mini-games 25, 27, 29, 30, 31 and 38: each is loaded as the game loads one (27, 29 and 38 from the main menu) and played with keys to its result. */
public class MiniGames2Test extends GameTestBase {

    static final int GRID_CURSOR = 0, SELECTION = 1, ANSWER_INDEX = 2, PATH = 3, CARD = 4;
    static final int KEY_NUM1 = 49;

    /** Presses direction keys until the cursor reaches target (read anew after each press). */
    private static void moveTo(int target, int cursor) throws InterruptedException {
        int width = cursor == GRID_CURSOR ? 3 : 2;
        for (int i = 0; i < 20 && value(cursor) != target; i++) {
            int now = value(cursor);
            if ((cursor == GRID_CURSOR || cursor == ANSWER_INDEX) && now / width != target / width) {
                press(now / width < target / width ? DOWN : UP);
            } else {
                press(now < target ? RIGHT : LEFT);
            }
        }
        assertEquals(target, value(cursor));
    }

    private static int value(int cursor) {
        return cursor == GRID_CURSOR ? GameState.gridCursor : cursor == SELECTION ? GameState.selection
                : cursor == PATH ? GameState.selectedPath : cursor == CARD ? GameState.cursor : GameState.answerIndex;
    }

    private static void assertResult(int result) throws InterruptedException {
        assertTrue("the round ends in the result overlay, not " + GameState.state, reach(9, 0, 3000));
        assertEquals(result, GameState.result);
    }

    /** 25, true or false: the left answer when the equation in puzzle holds, the right one when not. */
    @Test
    public void trueOrFalse() throws Exception {
        playFromMenu(25);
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

    /** 27, colouring the map: neighbours in different colours win, in one colour lose. */
    @Test
    public void polygons() throws Exception {
        playFromMenu(27);
        colourAll(true, 1);
        colourAll(false, -1);
        // The session runs out: its results, the stars and the closing message lead to the main menu.
        watchErrors();
        GameState.timeLeft = 0;
        assertTrue(reach(10, 0, 3000));
        assertTrue(reach(87, FIRE, 8000));
        assertTrue(reach(73, FIRE, 5000));
        assertTrue(reach(2, SOFT_LEFT, 10000));
        assertEquals("", errorsSeen());
    }

    /** Gives polygon after polygon (right moves on) the colours 1, 2, ... in turn, or all colour 1; the last one decides. */
    private static void colourAll(boolean distinct, int result) throws InterruptedException {
        int last = GameState.shapes.length - 1;
        for (int i = 0; i < last; i++) {
            press(KEY_NUM1 + (distinct ? i % GameState.columns : 0));
            press(RIGHT);
        }
        answer(KEY_NUM1 + (distinct ? last % GameState.columns : 0), result, 27);
    }

    /** 29, path race: selecting the path that wins the round (setupRound) wins, another path loses. */
    @Test
    public void pathRace() throws Exception {
        playFromMenu(29);
        assertTrue("no tie", GameState.winner >= 0);
        moveTo(GameState.winner, PATH);
        answer(FIRE, 1, 29);
        moveTo(GameState.winner == 0 ? 1 : 0, PATH);
        answer(FIRE, -1, 29);
        quitToMainMenu();
    }

    /** 30, remember the pattern: after the preview, marking exactly the pattern's cells wins. */
    @Test
    public void pattern() throws Exception {
        playFromMenu(30);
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
        playFromMenu(31);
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

    /** 38, find the target card: no other card has the target's symbol; picking it wins, another card loses. */
    @Test
    public void targetCard() throws Exception {
        playFromMenu(38);
        for (int k = 0; k < GameState.count; k++) {
            assertTrue(k == GameState.uniqueCard || GameState.cardSymbols[k] != GameState.cardSymbols[GameState.uniqueCard]);
        }
        moveTo(GameState.uniqueCard, CARD);
        answer(FIRE, 1, 38);
        moveTo(GameState.uniqueCard == 0 ? 1 : 0, CARD);
        answer(FIRE, -1, 38);
        quitToMainMenu();
    }
}
