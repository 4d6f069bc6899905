import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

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
        toMainMenu();
        openMenuRow(63);
        assertTrue("the quiz's row opens the quiz", reach(63, 0, 3000));
        Thread.sleep(4 * GameState.FRAME_MS);
        // The first key shows the question (step 1) or, drawn at random, the other prompt (step 2):
        // the draw is seeded so that the question comes.
        long start = System.currentTimeMillis() + 3000;
        while (!(GameState.dialogState == 2 && GameState.holdFrames > 2) && System.currentTimeMillis() < start) {
            Thread.sleep(GameState.FRAME_MS);
        }
        GameState.random = new Random(0);
        press(FIRE);
        assertEquals(GameState.stageTarget, GameState.stage);
        int question = GameState.questionId;
        assertTrue(question >= 117 && question <= 155 && question % 2 == 1);

        long end = System.currentTimeMillis() + 3000;
        while (GameState.stageTicks <= 10 && System.currentTimeMillis() < end) {
            Thread.sleep(GameState.FRAME_MS);
        }
        // Its two answer rows stand on the screen (y = 230 and 270), the cursor on the first.
        assertEquals(2, GameState.itemCount);
        assertEquals("the rows at x = 140 - scrollOffset = 140", 0, GameState.scrollOffset);
        assertEquals(GameState.defaultChoice, GameState.selected);
        // The right answer's row (answerKeys), by the up and down keys.
        int answer = GameState.answerKeys[question - 117];
        for (int i = 0; i < 10 && GameState.selected != answer; i++) {
            press(GameState.selected < answer ? DOWN : UP);
        }
        assertEquals("the answer is the row under the cursor", answer, GameState.pendingState);
        press(FIRE);
        assertTrue("the second key gives the answer", reach(64, 0, 3000));

        answerBox();
        assertEquals("the answer is judged", GameState.stageMid, GameState.stage);
        assertEquals(GameState.answerKeys[question - 117], GameState.pendingState);

        int quizzes = GameState.saveData[418];
        answerBox();
        assertTrue("the quiz's reward is shown by the mascot", reach(65, 0, 3000));
        assertEquals(quizzes + 1, GameState.saveData[418]);
        // The game of the quizzes' count (unlockRounds holds row * 5 + column) is unlocked.
        assertEquals("the reward's game is unlocked", 2, GameState.saveData[578 + quizzes + 1]);
        press(FIRE);
        assertTrue("a key after the greeting gives the closing message", reach(73, 0, 3000));
        assertTrue("back to the main menu", reach(2, SOFT_LEFT, 10000));
    }
}
