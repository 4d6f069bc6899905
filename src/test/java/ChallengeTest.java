/*
 * Drives the running game with key presses and checks the challenge mode through GameState's
 * static fields: a "no" in the start dialog, a pause and resume in the middle of a question, and a
 * full nine-round run through the result, score count-up and save slots. startChallenge is the
 * shared path from the main menu to the first question, which the second and third tests use. Each
 * test waits on reach with a timeout, so a screen that never opens fails the test instead of
 * hanging.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ChallengeTest extends GameTestBase {

    /** From the main menu: the hub (93), its third row (command 640), yes in start dialog 55. */
    static void startChallenge() throws InterruptedException {
        toMainMenu();
        openMenuRow(93);
        assertTrue("the hub", reach(93, 0, 3000));
        press(DOWN);
        press(DOWN);
        press(FIRE);
        assertTrue("row 640 asks whether to start", reach(68, 0, 2000));
        assertEquals(55, GameState.dialogId);
        // The cursor starts on "no", so UP moves it to "yes" before FIRE.
        press(UP);
        press(FIRE);
        assertTrue("yes opens the challenge", reach(69, 0, 3000));
        // Waiting four frames lets the challenge set up its list and soft keys before they are
        // read.
        Thread.sleep(4 * GameState.FRAME_MS);
        assertEquals("the choice list", 10, GameState.screenMode);
        assertEquals("the pause key", 25, GameState.leftSoftkey);
    }

    /** "No" in the start dialog gives the hub back, whose rows answer again. */
    @Test
    public void noInTheStartDialogGivesTheHubBack() throws Exception {
        toMainMenu();
        openMenuRow(93);
        assertTrue(reach(93, 0, 3000));
        // Doing this twice shows that the hub answers again after a "no", not just once.
        for (int i = 0; i < 2; i++) {
            press(DOWN);
            press(DOWN);
            press(FIRE);
            assertTrue("row 640 asks whether to start", reach(68, 0, 2000));
            press(FIRE); // the cursor starts on "no"
            assertTrue(reach(93, 0, 2000));
        }
        // Back from the dialog the cursor is on the first row again, since FIRE opens the records.
        press(FIRE);
        assertTrue("the first row opens the records", reach(90, 0, 3000));
        press(SOFT_RIGHT);
        assertTrue(reach(93, 0, 3000));
        press(DOWN);
        press(FIRE);
        assertTrue(reach(2, 0, 3000));
    }

    @Test
    public void thePauseMenuGivesTheQuestionBackAsItWas() throws Exception {
        startChallenge();
        // The first FIRE picks an answer and the second confirms it, which moves to round 1.
        press(FIRE);
        press(FIRE);
        assertEquals("the second question", 1, GameState.round);
        assertEquals(GameState.questionOrder[1], GameState.textSet);
        // UP and then five DOWNs end on row 4 of five, because the cursor stops at the last row.
        // With three rows shown the scroll is 4 - 3 + 1 = 2.
        press(UP);
        for (int i = 0; i < 5; i++) {
            press(DOWN);
        }
        assertEquals("the cursor stops at the last of the five rows", 4, GameState.cursor);
        assertEquals("the three rows shown follow it", 2, GameState.listScroll);

        press(SOFT_LEFT);
        assertTrue("the pause key opens the pause menu", reach(11, 0, 2000));
        press(SOFT_RIGHT);
        assertTrue("back gives the challenge back", reach(69, 0, 2000));
        Thread.sleep(4 * GameState.FRAME_MS);
        assertEquals(1, GameState.round);
        assertEquals(4, GameState.cursor);
        assertEquals(2, GameState.listScroll);
        // The cursor was on row 0 in round 0, so the answer counted there is the one of type
        // optionOrder[0].
        assertEquals("the first answer is kept", 1, GameState.pendingData[GameState.optionOrder[0]]);
        assertEquals(25, GameState.leftSoftkey);
        quitToMainMenu();
    }

    @Test
    public void nineAnswersLeadToTheResultTheScoreAndTheSaveSlots() throws Exception {
        startChallenge();
        int level = ActionControl.playerLevel();
        for (int round = 0; round < 9; round++) {
            assertEquals(round, GameState.round);
            assertEquals("the round's question", GameState.questionOrder[round], GameState.textSet);
            // Each time the option of type 2, wherever the shuffle put it.
            while (GameState.optionOrder[GameState.cursor] != 2) {
                press(DOWN);
            }
            press(FIRE);
            assertEquals("the chosen row", 12, GameState.screenMode);
            press(FIRE);
        }
        assertEquals("the result slot", 11, GameState.screenMode);
        // All nine answers were of type 2, so type 2 is the option chosen most.
        assertEquals("the option chosen most", 2, GameState.currentSlot);
        assertEquals("no soft keys", -1, GameState.leftSoftkey);

        press(FIRE);
        assertEquals("the score count-up", 15, GameState.screenMode);
        // A 20-second limit makes a stalled count-up fail the assertion below instead of looping
        // forever.
        long end = System.currentTimeMillis() + 20000;
        while (GameState.countPhase < 3 && System.currentTimeMillis() < end) {
            Thread.sleep(GameState.FRAME_MS);
        }
        assertTrue("the count-up ends", GameState.countPhase >= 3);
        assertEquals("the bonus raises the level counted up to", level + GameState.bonus, ActionControl.playerLevel());
        // The score shown is ten times the level, so level 7 would show 70.
        assertEquals(ActionControl.playerLevel() * 10, GameState.displayedScore);

        press(FIRE);
        assertEquals("the save slots", 16, GameState.screenMode);
        assertEquals("today's entry holds the result slot", 2, GameState.saveData[1664]);
        assertEquals(1, GameState.saveData[1684]);
        assertEquals(java.util.Calendar.getInstance().get(java.util.Calendar.YEAR), GameState.readShort(GameState.saveData, 1632));

        press(FIRE);
        assertTrue("the mascot's comment", reach(74, 0, 2000));
        assertTrue("the closing message", reach(73, FIRE, 10000));
        assertTrue("back in the main menu", reach(2, SOFT_LEFT, 10000));
    }
}
