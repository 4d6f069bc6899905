/*
 * Plays six mini-games through GameTestBase, sharing one running emulator. Each test reaches its
 * mini-game with playFromMenu, which first returns to the main menu and quits any mini-game an
 * earlier test left open. It then drives the game with key presses chosen from GameState's public
 * fields and waits with reach for the result overlay (9). Test 47 only checks that its clock runs
 * down, through clockRunsDown.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Mini-games 40, 45, 46, 47, 48 and 51: reached from the main menu by keys, played with keys to their result (9). */
public class MiniGames3Test extends GameTestBase {

    /**
     * MIDP key code of the 0 key; KEY_NUM0 + n is digit key n, so node 3 presses 51.
     */
    static final int KEY_NUM0 = 48;

    @Test
    public void graph40IsWonByUsingEveryLink() throws Exception {
        playFromMenu(40);
        // The graph (data file /5, chunk 2) is a square: nodes 0-1-2-3-0 on the keys 0 to 3.
        for (int node = 0; node < 4; node++) {
            press(KEY_NUM0 + node);
        }
        // Keys 0 to 3 use three links, so the round must still be running; only key 0, closing the
        // square back to node 0, ends it.
        assertEquals("three links used, one left", 40, GameState.state);
        press(KEY_NUM0);
        assertTrue(reach(9, 0, 3000));
        assertEquals(1, GameState.result);
    }

    @Test
    public void path45EndsOnTheLastCellAndComparesTheTotal() throws Exception {
        playFromMenu(45);
        long end = System.currentTimeMillis() + 5000;
        // Waits up to 5 seconds for the phase to leave 0 before walking the grid.
        while (GameState.phase == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        // Right and down in turn walk a 3 x 3 grid from cell 0 to cell 8.
        for (int i = 0; i < 12 && GameState.nextCell != GameState.cellValues.length - 1 && GameState.state == 45; i++) {
            // Even i presses RIGHT and odd i presses DOWN, so the walk goes 0, 1, 4, 5, 8; it
            // stops early at the last cell or when the state leaves 45.
            press(i % 2 == 0 ? RIGHT : DOWN);
        }
        assertTrue(reach(9, 0, 3000));
        int last = GameState.cellValues.length - 1;
        // Expects a win only when the walk ended on the last cell with a total equal to that
        // cell's value, and a loss otherwise.
        assertEquals(GameState.currentCell == last && GameState.total == GameState.cellValues[last] ? 1 : -1, GameState.result);
    }

    @Test
    public void hex46IsWonWithOneTileLeft() throws Exception {
        playFromMenu(46);
        // Read before any move: tiles at [2][4] and [3][2] decide which finishing moves are
        // needed.
        boolean third = GameState.grid[2][4] != 0;
        boolean below = GameState.grid[3][2] != 0;
        // A diagonal with no cell that way leaves the cursor: up-left and down-left from column 0
        // of an even row, up-right and down-right from its column 5.
        int[][] edges = {{12, 1}, {12, 7}, {17, 3}, {17, 9}};
        for (int i = 0; i < edges.length; i++) {
            while (GameState.cursor != edges[i][0]) {
                press(GameState.cursor < edges[i][0] ? RIGHT : LEFT);
            }
            // Each digit key points off the board from that edge cell, so the cursor must stay
            // put.
            press(KEY_NUM0 + edges[i][1]);
            assertEquals("key " + edges[i][1], edges[i][0], GameState.cursor);
        }
        while (GameState.cursor != 13) {
            press(GameState.cursor < 13 ? RIGHT : LEFT);
        }
        press(FIRE);
        press(RIGHT);
        assertEquals("13 jumps over 14 to 15", 0, GameState.grid[2][2]);
        // With a tile at [2][4], two more jumps follow; with one only at [3][2], key 7 takes it;
        // with neither, one tile is already left.
        if (third) {
            press(FIRE);
            press(RIGHT);
            press(FIRE);
            press(LEFT);
        } else if (below) {
            press(KEY_NUM0 + 7);
        }
        assertTrue(reach(9, 0, 3000));
        assertEquals(1, GameState.result);
    }

    @Test
    public void game47RunsItsClock() throws Exception {
        playFromMenu(47);
        clockRunsDown();
    }

    @Test
    public void bars48IsWonByTheShownKind() throws Exception {
        playFromMenu(48);
        long end = System.currentTimeMillis() + 6000;
        while (GameState.phase != 2 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals("the choice", 2, GameState.phase);
        int answer = 0;
        // Finds the column showing pickKind; for colOrder {2, 0, 1} and pickKind 1, answer is 2,
        // so RIGHT is pressed twice from column 0.
        while (GameState.colOrder[answer] != GameState.pickKind) {
            answer++;
        }
        for (int i = 0; i < answer; i++) {
            press(RIGHT);
        }
        press(FIRE);
        assertTrue(reach(9, 0, 3000));
        assertEquals(1, GameState.result);
    }

    @Test
    public void pair51IsWonByMarkingTheTwoCardsOfPatternZero() throws Exception {
        playFromMenu(51);
        // Four cards lie 2 wide, other counts 3 wide; with width 3, card 5 is row 1, column 2.
        int width = GameState.cols * GameState.rows == 4 ? 2 : 3;
        for (int card = 0; card < GameState.positions.length; card++) {
            // Only the cards of pattern 0, positions[card][1], are marked.
            if (GameState.positions[card][1] != 0) {
                continue;
            }
            while (GameState.cursor / width != card / width) {
                press(GameState.cursor < card ? DOWN : UP);
            }
            while (GameState.cursor != card) {
                press(GameState.cursor < card ? RIGHT : LEFT);
            }
            press(FIRE);
        }
        assertTrue(reach(9, 0, 3000));
        assertEquals(1, GameState.result);
    }
}
