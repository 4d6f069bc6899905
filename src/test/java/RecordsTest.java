import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RecordsTest extends GameTestBase {

    @Test
    public void recordsHubLeadsToTheRecordsAndTheirStatisticsPages() throws Exception {
        startGame();
        assertTrue(reach(3, FIRE, 20000));
        assertTrue(reach(2, FIRE, 20000));
        // The main menu's third row opens the records' hub: its first command (96) the records,
        // its second (31) the main menu.
        press(DOWN);
        press(DOWN);
        press(FIRE);
        assertTrue(reach(93, 0, 3000));
        press(FIRE);
        assertTrue(reach(90, 0, 3000));
        press(SOFT_RIGHT);
        assertTrue(reach(93, 0, 3000));
        press(DOWN);
        press(FIRE);
        assertTrue(reach(2, 0, 3000));
        press(DOWN);
        press(DOWN);
        press(FIRE);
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
    }
}
