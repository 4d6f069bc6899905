import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QuizTest extends GameTestBase {

    // Waits until the mascot's box shows its whole text (runFrame), then presses fire.
    static void answerBox() throws InterruptedException {
        long end = System.currentTimeMillis() + 3000;
        while (!(GameState.dialogState == 2 && GameState.holdFrames > 2) && System.currentTimeMillis() < end) {
            Thread.sleep(GameState.FRAME_MS);
        }
        press(FIRE);
    }

    @Test
    public void questionAnswerFeedbackAndReward() throws Exception {
        startGame();
        assertTrue("the main menu", reach(2, FIRE, 30000));

        // The first key shows the question (step 1) or, at random, the other prompt (step 2).
        int tries = 0;
        do {
            assertTrue(tries++ < 20);
            BoardSetup.queueAction(63);
            long end = System.currentTimeMillis() + 3000;
            while (!(GameState.state == 63 && GameState.stage == 0) && System.currentTimeMillis() < end) {
                Thread.sleep(GameState.FRAME_MS);
            }
            assertEquals(63, GameState.state);
            answerBox();
        } while (GameState.stage != GameState.stageTarget);
        int question = GameState.questionId;
        assertTrue(question >= 117 && question <= 155 && question % 2 == 1);

        long end = System.currentTimeMillis() + 3000;
        while (GameState.stageTicks <= 10 && System.currentTimeMillis() < end) {
            Thread.sleep(GameState.FRAME_MS);
        }
        assertEquals("the answer is the row under the cursor", GameState.selected, GameState.pendingState);
        press(FIRE);
        assertTrue("the second key gives the answer", reach(64, 0, 3000));

        answerBox();
        assertEquals("the answer is judged", GameState.stageMid, GameState.stage);
        assertEquals(GameState.answerKeys[question - 117], GameState.pendingState);

        int quizzes = GameState.saveData[418];
        answerBox();
        assertTrue("the quiz's reward is shown by the mascot", reach(65, 0, 3000));
        assertEquals(quizzes + 1, GameState.saveData[418]);
        assertEquals("the reward's game is unlocked", 2, GameState.saveData[578 + 1]);
        press(FIRE);
        assertTrue("a key after the greeting gives the closing message", reach(73, 0, 3000));
    }
}
