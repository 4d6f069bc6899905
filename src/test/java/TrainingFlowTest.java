/*
 * Reaches mini-game 51 from the main menu and checks two paths out of it. One marks two cards,
 * lets the clock run out and follows the results, star rewards and closing message back to the
 * main menu. The other opens the pause menu, switches the sound, returns to the game, checks that
 * hiding and showing the canvas brings back the pause menu, and quits through the yes/no question.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The training flow from the main menu into a mini-game and back, and the pause menu. */
public class TrainingFlowTest extends GameTestBase {

    /** Main menu, training (categories), the last category, its third mini-game (51), instructions, load. */
    private static void intoMiniGame() throws InterruptedException {
        playFromMenu(51);
    }

    @Test
    public void playsAMiniGameThroughItsResultsBackToTheMenu() throws Exception {
        intoMiniGame();
        // Fire, right and fire mark two cards, which decides the round.
        press(FIRE);
        press(RIGHT);
        press(FIRE);
        assertTrue("two cards marked decide the round", reach(9, 0, 2000));
        assertTrue("the answer's overlay gives the game back", reach(51, 0, 3000));
        GameState.timeLeft = 0; // the session's time runs out
        assertTrue("the session's results", reach(10, 0, 3000));
        assertTrue("the star rewards", reach(87, FIRE, 8000));
        assertTrue("the closing message", reach(73, FIRE, 5000));
        assertTrue("back to the main menu", reach(2, SOFT_LEFT, 10000));
    }

    @Test
    public void pauseMenuSoundSettingsAndQuit() throws Exception {
        intoMiniGame();
        // While a mini-game runs, the left soft key shows 25, the pause command.
        assertEquals("the pause key shows", 25, GameState.leftSoftkey);
        press(SOFT_LEFT);
        assertTrue("the pause key opens the pause menu", reach(11, 0, 2000));
        press(FIRE);
        assertEquals("its sound settings", 85, GameState.state);
        boolean sound = GameState.soundEnabled;
        press(FIRE);
        assertEquals("the first row switches the sound", !sound, GameState.soundEnabled);
        press(SOFT_RIGHT);
        assertEquals("back to the pause menu", 11, GameState.state);
        press(SOFT_RIGHT);
        assertEquals("back to the game", 51, GameState.state);
        // The pause key shows again after coming back from the pause menu.
        assertEquals("the game gives its pause key back", 25, GameState.leftSoftkey);
        // Hidden and shown again, the game comes back paused (GameLogic.updateMenuState).
        ((GameState) Platform.canvas).hideNotify();
        ((GameState) Platform.canvas).showNotify();
        assertTrue(reach(11, 0, 2000));
        // Down to the pause menu's second row, which quits.
        press(DOWN);
        press(FIRE);
        assertEquals("quitting asks first", 68, GameState.state);
        // Up moves to yes, the first choice.
        press(UP);
        press(FIRE);
        assertTrue("yes leads back to the main menu", reach(2, 0, 10000));
    }
}
