import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Mini-games 39, 49 and 52 and a session of 49, reached by keys from the main menu and played.
 * In name order: the locked card is tried before any test opens the cards (playFromMenu).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MiniGamesPlayedTest extends GameTestBase {

    static final int KEY_NUM0 = 48;

    /** A locked card (category 3, card 1) starts nothing, by fire or by the hidden left soft key. */
    @Test
    public void lockedCardStaysInTheList() throws Exception {
        toMainMenu();
        openMenuRow(5);
        assertTrue(reach(5, 0, 3000));
        while (GameState.selected != 3) {
            press(RIGHT);
        }
        press(FIRE);
        assertTrue(reach(4, 0, 3000));
        press(RIGHT);
        assertTrue("locked", GameState.saveData[578 + 5 * 3 + 1] != 2);
        press(FIRE);
        press(SOFT_LEFT);
        Thread.sleep(4 * GameState.FRAME_MS);
        assertEquals(4, GameState.state);
        press(SOFT_RIGHT);
        assertTrue(reach(5, 0, 3000));
        press(SOFT_RIGHT);
        assertTrue(reach(2, 0, 3000));
    }

    /** 39: after a round lost on a wrong first pick, the next round is won by its order. */
    @Test
    public void quadrants39AreWonAfterAWrongPick() throws Exception {
        playFromMenu(39);
        int wrong = GameState.order[0] == 0 ? 1 : 0;
        pickQuadrant(wrong);
        assertTrue(reach(9, 0, 3000));
        assertEquals(-1, GameState.result);
        assertTrue("the next round", reach(39, 0, 3000));
        Thread.sleep(4 * GameState.FRAME_MS);
        for (int k = 0; k < 4; k++) {
            pickQuadrant(GameState.order[k]);
        }
        assertTrue(reach(9, 0, 3000));
        assertEquals(1, GameState.result);
        quitToMainMenu();
    }

    /** 49: the card of the prize wins, and the shuffle moves the prize within a few rounds. */
    @Test
    public void shell49IsWonByTheCardOfThePrize() throws Exception {
        playFromMenu(49);
        boolean moved = false;
        for (int round = 0; round < 6 && !moved; round++) {
            moved = pickCard(true);
        }
        assertTrue("the prize ends under another card", moved);
        quitToMainMenu();
    }

    /** 52: the ball lands on a platform (and loses) only within 35 px of its middle; else it falls to the bottom. */
    @Test
    public void platformDrop52PassesOnlyThroughTheGaps() throws Exception {
        playFromMenu(52);
        int half = GameState.sprites[67].width(4) / 2;
        int expected = 1;
        for (int i = 0; i < GameState.cellCount; i++) {
            Cell cell = GameState.cells[i];
            if (GameState.ballX >= cell.x - 35 && GameState.ballX <= cell.x + 35 - half) {
                expected = -1;
            }
        }
        press(FIRE);
        assertTrue(reach(9, 0, 5000));
        assertEquals(expected, GameState.result);
        quitToMainMenu();
    }

    /**
     * A session of 49 played right, wrong, right until its clock runs out: the longest
     * streak (1) is short of the right answers (2), so every grade is the lowest and the rank is 6,
     * kept as the best rank of 49 (levelIndex; slotInfo lists the mini-games in order).
     */
    @Test
    public void sessionRanksByItsPlay() throws Exception {
        playFromMenu(49);
        pickCard(true);
        pickCard(false);
        pickCard(true);
        GameState.timeLeft = 0; // the session's time runs out
        assertTrue("the session's results", reach(10, 0, 3000));
        assertEquals(6, GameState.resultRank);
        assertEquals(6, GameState.saveData[1051 + 3 * GameState.levelIndex]);
        assertTrue("the star rewards", reach(87, FIRE, 8000));
        assertTrue("the closing message", reach(73, FIRE, 5000));
        assertTrue("back to the main menu", reach(2, SOFT_LEFT, 10000));
    }

    /**
     * Sessions of 39: one of only right answers ranks better than one with none and than one of
     * only wrong answers; its rank (1 or better) earns the game's first star, which the stars
     * screen (87) marks as new; a session that earns none shows no marker.
     */
    @Test
    public void sessionOfRightAnswersEarnsAStar() throws Exception {
        session39(0, 0);
        assertEquals("no answers, the lowest grade", 3, GameState.grade);
        int none = GameState.resultRank;
        toStarsAndBack(false);
        session39(0, 2);
        int wrong = GameState.resultRank;
        toStarsAndBack(false);
        session39(10, 0);
        int right = GameState.resultRank;
        assertTrue("right " + right + ", none " + none + ", wrong " + wrong, right <= 1 && right < none && right < wrong);
        assertEquals(1, GameState.earnedStars[GameState.levelIndex][0]);
        assertEquals(1, GameState.saveData[421 + 3 * GameState.levelIndex]);
        toStarsAndBack(true);
    }

    /** From a session's results to the stars screen (87): its new star's marker shows or not; then the main menu. */
    private static void toStarsAndBack(boolean marker) throws InterruptedException {
        assertTrue("the star rewards", reach(87, FIRE, 8000));
        assertEquals(marker, GameState.newStarEarned);
        if (marker) {
            assertEquals("at the star", 82 + 28 * GameState.menuIndex, GameState.menuSprite.x);
        }
        assertTrue("the closing message", reach(73, FIRE, 5000));
        assertTrue("back to the main menu", reach(2, SOFT_LEFT, 10000));
    }

    /** 49: once the shuffle is over, picks the card of the prize or another; true if the prize had moved. */
    private static boolean pickCard(boolean prize) throws InterruptedException {
        long end = System.currentTimeMillis() + 8000;
        while (GameState.cardState != 3 && System.currentTimeMillis() < end) {
            Thread.sleep(GameState.FRAME_MS);
        }
        assertEquals("the shuffle is over", 3, GameState.cardState);
        int card = 0;
        while ((GameState.cardValues[card] == GameState.winningCard) != prize) {
            card++;
        }
        boolean moved = GameState.cardValues[GameState.winningCard] != GameState.winningCard;
        press(KEY_NUM0 + 1 + card);
        assertTrue(reach(9, 0, 3000));
        assertEquals(prize ? 1 : -1, GameState.result);
        assertTrue("the next round", reach(49, 0, 3000));
        return moved;
    }
}
