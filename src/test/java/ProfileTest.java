import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ProfileTest extends GameTestBase {

    @Test
    public void nameModeAndBirthDateAreEnteredAndCanBeEditedFromTheOptions() throws Exception {
        startGame();
        assertTrue(reach(3, FIRE, 30000));
        press(FIRE);
        // A fresh save has no profile: message 967 asks for one; closed, it opens the name entry.
        assertTrue(toMessage967());
        press(FIRE);
        assertTrue(reach(60, 0, 3000));
        press(SOFT_RIGHT);
        assertEquals("without a profile there is no way back", 60, GameState.state);
        press(SOFT_LEFT);
        assertEquals("an empty name is not taken", 60, GameState.state);
        press(FIRE);
        press(RIGHT);
        press(FIRE);
        press(DOWN);
        press(FIRE);
        assertEquals("ABL", GameState.enteredText);
        press(SOFT_LEFT);
        assertTrue(reach(61, 0, 3000));
        assertEquals('A', GameState.saveData[1022]);
        assertEquals('L', GameState.saveData[1024]);
        assertEquals(-1, GameState.saveData[1025]);
        press(RIGHT);
        press(FIRE);
        assertTrue(reach(62, 0, 3000));
        assertEquals(1, GameState.saveData[1029]);
        // 01.01.1980: the year down by one, the day down past 1 wraps to the month's last day.
        press(DOWN);
        press(DOWN);
        press(LEFT);
        press(UP);
        press(UP);
        press(LEFT);
        assertEquals(31, GameState.dateValues[0]);
        assertEquals(1979, GameState.dateValues[2]);
        press(SOFT_LEFT);
        assertTrue(reach(84, 0, 3000));
        assertEquals(1, GameState.saveData[1406]);
        assertEquals(3, GameState.saveData[1033]);
        assertEquals(1, GameState.saveData[1034]);
        // With a profile the options' second item (203) asks to edit it; yes leads to the name entry,
        // and back from there to the options, as often as the player likes.
        int depth = GameState.stateStackTop;
        for (int i = 0; i < 2; i++) {
            for (int k = 0; k < 5 && GameState.selected != 1; k++) {
                press(GameState.selected < 1 ? DOWN : UP);
            }
            press(FIRE);
            assertTrue(reach(68, 0, 3000));
            press(UP);
            press(FIRE);
            assertTrue(reach(60, 0, 3000));
            press(SOFT_RIGHT);
            assertTrue("back from the name entry now goes to the options", reach(84, 0, 3000));
        }
        assertEquals(depth, GameState.stateStackTop);
        press(SOFT_RIGHT);
        assertTrue(reach(92, 0, 3000));
        press(SOFT_RIGHT);
        assertTrue(reach(2, 0, 3000));
        // The back keys slid the menus out (-280); the main menu slides back in within a second.
        waitFrames(1000 / GameState.FRAME_MS);
        assertEquals("the main menu's rows stand on the screen", 0, GameState.scrollOffset);
        waitFrames(4);
        assertEquals(0, GameState.scrollOffset);
        assertEquals("with a profile the main menu stays", 2, GameState.state);
    }
}
