import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RecordsTest extends GameTestBase {

    @Test
    public void recordsHubLeadsToTheRecordsAndTheirStatisticsPages() throws Exception {
        toMainMenu();
        // The main menu's records row opens the records' hub: its first command (96) the records,
        // its second (31) the main menu.
        openMenuRow(93);
        assertTrue(reach(93, 0, 3000));
        press(FIRE);
        assertTrue(reach(90, 0, 3000));
        press(SOFT_RIGHT);
        assertTrue(reach(93, 0, 3000));
        press(DOWN);
        press(FIRE);
        assertTrue(reach(2, 0, 3000));
        openMenuRow(93);
        assertTrue(reach(93, 0, 3000));
        press(FIRE);
        assertTrue(reach(90, 0, 3000));
        // The second card opens the statistics on their second kind of page.
        press(RIGHT);
        press(FIRE);
        assertTrue(reach(88, 0, 3000));
        assertEquals(1, GameState.screenKind);
        // Back leads to the records; the first card's charts turn from the bar chart (page 6) to
        // the histories and back.
        press(SOFT_RIGHT);
        assertTrue(reach(90, 0, 3000));
        press(FIRE);
        assertTrue(reach(88, 0, 3000));
        press(RIGHT);
        assertEquals(0, GameState.pageIndex);
        press(LEFT);
        assertEquals(6, GameState.pageIndex);
        // The third card: the stat lines. With no favourite stored two lines have no value; up and
        // down scroll the lines round, but not past those, which the slide could not draw.
        press(SOFT_RIGHT);
        assertTrue(reach(90, 0, 3000));
        press(RIGHT);
        press(RIGHT);
        press(FIRE);
        assertTrue(reach(88, 0, 3000));
        assertEquals(2, GameState.screenKind);
        int top = GameState.subScreen;
        watchErrors();
        for (int i = 0; i < 12; i++) {
            press(UP);
        }
        int up = GameState.subScreen;
        for (int i = 0; i < 12; i++) {
            press(DOWN);
        }
        assertEquals("", errorsSeen());
        assertTrue("the lines scroll both ways", up < top && GameState.subScreen > top);
        press(SOFT_RIGHT);
        assertTrue(reach(90, 0, 3000));
        press(SOFT_RIGHT);
        assertTrue(reach(93, 0, 3000));
        press(DOWN);
        press(FIRE);
        assertTrue(reach(2, 0, 3000));
    }

    /** A session given no answer (15's rules are lost; its clock runs out) shows its results, then the main menu. */
    @Test
    public void sessionWithNoAnswerShowsItsResults() throws Exception {
        playFromMenu(15);
        watchErrors();
        GameState.timeLeft = 0; // the session's time runs out
        assertTrue("the session's results", reach(10, 0, 3000));
        Thread.sleep(10 * GameState.FRAME_MS);
        assertEquals("", errorsSeen());
        assertTrue("the star rewards", reach(87, FIRE, 8000));
        assertTrue("the closing message", reach(73, FIRE, 5000));
        assertTrue("back to the main menu", reach(2, SOFT_LEFT, 10000));
    }
}
