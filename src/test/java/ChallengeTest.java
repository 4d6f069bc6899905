import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ChallengeTest extends GameTestBase {

    @Test
    public void startsAtTheFirstQuestionWithShuffledChoices() throws Exception {
        startGame();
        assertTrue("the main menu", reach(2, FIRE, 30000));

        // The hub's command 640 sets game mode 3 (BoardSetup.updateInGame); start dialog 55,
        // confirmed, then opens the challenge (BoardSetup.handleDialogChoice).
        GameState.gameMode = 3;
        BoardSetup.queueAction(69);
        GameState.inGame = true;
        GameState.gamePhase = 2;
        BoardSetup.resetLevel();
        assertTrue(reach(69, 0, 3000));
        Thread.sleep(10 * GameState.FRAME_MS);

        assertEquals(10, GameState.lifeCount);
        assertEquals("the choice list (drawState mode 10) at round 0", 10, GameState.screenMode);
        assertEquals(0, GameState.round);
        assertEquals("the first of the nine questions", GameState.questionOrder[0], GameState.textSet);
        boolean[] seen = new boolean[50];
        for (int i = 0; i < 9; i++) {
            assertTrue(!seen[GameState.questionOrder[i]]);
            seen[GameState.questionOrder[i]] = true;
        }
        boolean[] option = new boolean[5];
        for (int i = 0; i < 5; i++) {
            option[GameState.optionOrder[i]] = true;
        }
        for (int i = 0; i < 5; i++) {
            assertTrue("the five choices in some order", option[i]);
        }
        assertEquals("the choice list is painted through to the speaker", -153, GameState.pointerY);
    }
}
