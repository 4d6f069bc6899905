import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.microemu.app.Headless;

/** Starts the real MIDlet once in MicroEmulator, headless, and drives it with keys as a player does. */
public abstract class GameTestBase {

    // MIDP key codes of MicroEmulator's default device.
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private static boolean started;

    static synchronized void startGame() throws InterruptedException {
        if (!started) {
            started = true;
            Thread emulator = new Thread() {
                public void run() {
                    Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory",
                            "--resizableDevice", "240", "320", "GloftBRC4"});
                }
            };
            emulator.setDaemon(true);
            emulator.start();
        }
        long end = System.currentTimeMillis() + 20000;
        while (Platform.canvas == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    /** Presses and releases a key, holding it for two frames. */
    static void press(int keyCode) throws InterruptedException {
        GameState canvas = (GameState) Platform.canvas;
        canvas.keyPressed(keyCode);
        waitFrames(2);
        canvas.keyReleased(keyCode);
        waitFrames(2);
    }

    /** Waits until the game has run n more frames (the frame under way counts as the first). */
    static void waitFrames(int n) throws InterruptedException {
        int last = GameState.clock;
        long end = System.currentTimeMillis() + 5000;
        while (n > 0 && System.currentTimeMillis() < end) {
            Thread.sleep(5);
            if (GameState.clock != last) {
                last = GameState.clock;
                n--;
            }
        }
    }

    /**
     * From the start to the main menu (2) as a player gets there: the sound question and the title,
     * and on a fresh save the first profile that message 967 asks for (name, mode, birth date, then
     * back from the options and their hub). In the main menu already, it stays there; at message
     * 967, it goes on from there; in a mini-game that an earlier test left, it quits the game.
     */
    static void toMainMenu() throws InterruptedException {
        startGame();
        if (isIn(2)) {
            return;
        }
        for (int i = 0; i < GameState.levelStages.length; i++) {
            if (GameState.state == GameState.levelStages[i] || GameState.state == 9) {
                quitToMainMenu();
                return;
            }
        }
        if (GameState.state != 59) {
            assertTrue("the title", reach(3, FIRE, 30000));
            press(FIRE);
        }
        if (toMessage967()) {
            press(FIRE);
            assertTrue("the name entry", reach(60, 0, 3000));
            press(FIRE);
            press(SOFT_LEFT);
            assertTrue("the mode", reach(61, 0, 3000));
            press(FIRE);
            assertTrue("the birth date", reach(62, 0, 3000));
            press(SOFT_LEFT);
            assertTrue("the options", reach(84, 0, 3000));
            press(SOFT_RIGHT);
            assertTrue("their hub", reach(92, 0, 3000));
            press(SOFT_RIGHT);
        }
        assertTrue("the main menu", reach(2, 0, 10000));
        waitFrames(4);
        assertEquals("a profile asks no more", 2, GameState.state);
    }

    /** After the title, waits for the menus: true once message 967 shows whole, false in the main menu with a profile. */
    static boolean toMessage967() throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            if (GameState.state == 59 && GameState.messageId == 967 && GameState.fadeState == 1) {
                return true;
            }
            if (GameState.state == 2 && GameState.saveData[1406] == 1) {
                return false;
            }
            Thread.sleep(GameState.FRAME_MS);
        }
        throw new AssertionError("neither message 967 nor the main menu");
    }

    /** In the main menu, moves the cursor to the row that opens target (menuStates) and selects it. */
    static void openMenuRow(int target) throws InterruptedException {
        int row = 0;
        while (GameState.menuStates[row] != target) {
            row++;
        }
        for (int i = 0; i < 10 && GameState.selected != row; i++) {
            press(GameState.selected < row ? DOWN : UP);
        }
        assertEquals(row, GameState.selected);
        press(FIRE);
    }

    /**
     * To the mini-game of state, by keys as a player: the main menu, training (the categories, 5),
     * the mini-game's category, its card (4), the instructions (66), the loader. A locked card is
     * first opened as the options let a player (unlockCards).
     */
    static void playFromMenu(int state) throws InterruptedException {
        toMainMenu();
        int index = 0;
        while (GameState.levelStages[index] != state) {
            index++;
        }
        int category = 0;
        while (GameState.levelData[category][GameState.levelData[category].length - 1] < index) {
            category++;
        }
        if (GameState.saveData[578 + 5 * category + index - GameState.levelData[category][0]] != 2) {
            unlockCards();
        }
        openMenuRow(5);
        assertTrue("the categories", reach(5, 0, 3000));
        for (int i = 0; i < 7 && GameState.selected != category; i++) {
            press(RIGHT);
        }
        press(FIRE);
        assertTrue("the category's mini-games", reach(4, 0, 3000));
        int card = index - GameState.levelData[category][0];
        for (int i = 0; i < 4 && GameState.selected != card; i++) {
            press(RIGHT);
        }
        press(FIRE);
        assertTrue("the instructions", reach(66, 0, 3000));
        press(FIRE);
        assertTrue("the loader enters state " + state, reach(state, 0, 10000));
        // The first frames run the state's update once (a pending new round is built there).
        waitFrames(4);
    }

    /**
     * From the main menu, opens every card as the options let a player: their row 205 (options hub
     * 92, options 84) marks all cards open, ends the first run (save byte 418) and turns hard and
     * cheat mode on; a second press turns the modes off again. Back to the main menu.
     */
    static void unlockCards() throws InterruptedException {
        openMenuRow(92);
        assertTrue("the options hub", reach(92, 0, 3000));
        press(FIRE);
        assertTrue("the options", reach(84, 0, 3000));
        for (int i = 0; i < 5 && (GameState.itemsCopy[GameState.selected] & 0xFFFFFFF) != 205; i++) {
            press(DOWN);
        }
        press(FIRE);
        press(FIRE);
        press(SOFT_RIGHT);
        assertTrue("back to the options hub", reach(92, 0, 3000));
        press(SOFT_RIGHT);
        assertTrue("back to the main menu", reach(2, 0, 3000));
    }

    /** From a mini-game back to the main menu: the pause menu, its quit row, yes. */
    static void quitToMainMenu() throws InterruptedException {
        // After a round, the result overlay first gives way to its mini-game (GameLogic.updateFeedback):
        // the game is out of it on two frames running (see isIn).
        long end = System.currentTimeMillis() + 5000;
        for (int out = 0; out < 2 && System.currentTimeMillis() < end; ) {
            out = GameState.state == 9 ? 0 : out + 1;
            waitFrames(1);
        }
        assertEquals("the pause key shows", 25, GameState.leftSoftkey);
        press(SOFT_LEFT);
        assertTrue("the pause menu", reach(11, 0, 2000));
        press(DOWN);
        press(FIRE);
        assertEquals("quitting asks first", 68, GameState.state);
        press(UP);
        press(FIRE);
        assertTrue("yes leads back to the main menu", reach(2, 0, 10000));
    }

    /** 39: moves the 2 x 2 cursor to the quadrant and picks it. */
    static void pickQuadrant(int target) throws InterruptedException {
        for (int i = 0; i < 4 && GameState.answerIndex != target; i++) {
            if (GameState.answerIndex / 2 != target / 2) {
                press(GameState.answerIndex < target ? DOWN : UP);
            } else {
                press(GameState.answerIndex < target ? RIGHT : LEFT);
            }
        }
        assertEquals(target, GameState.answerIndex);
        press(FIRE);
    }

    /**
     * A session of 39 from the main menu: rounds answered right (the quadrants in their order), then
     * rounds answered wrong (a wrong first pick), then its time runs out. Ends at its results (10).
     */
    static void session39(int right, int wrong) throws InterruptedException {
        playFromMenu(39);
        for (int round = 0; round < right + wrong; round++) {
            if (round < right) {
                for (int k = 0; k < 4; k++) {
                    pickQuadrant(GameState.order[k]);
                }
            } else {
                pickQuadrant(GameState.order[0] == 0 ? 1 : 0);
            }
            assertTrue(reach(9, 0, 3000));
            assertEquals(round < right ? 1 : -1, GameState.result);
            assertTrue("the next round", reach(39, 0, 3000));
            waitFrames(4);
        }
        GameState.timeLeft = 0; // the session's time runs out
        assertTrue("the session's results", reach(10, 0, 3000));
    }

    /** A mini-game whose rules are lost runs its session clock down; no key answers it. */
    static void clockRunsDown() throws InterruptedException {
        long before = GameState.timeLeft;
        int state = GameState.state;
        press(FIRE);
        waitFrames(6);
        assertTrue("the clock runs", GameState.timeLeft < before);
        assertEquals(state, GameState.state);
    }

    /**
     * Presses the key that gives the answer the keys before set up: the round ends in the result
     * overlay (9) with result, counted in the score; then the mini-game of state builds its next round.
     */
    static void answer(int keyCode, int result, int state) throws InterruptedException {
        int right = GameState.correctCount;
        int wrong = GameState.wrongCount;
        press(keyCode);
        assertTrue("the round ends in the result overlay, not " + GameState.state, reach(9, 0, 3000));
        assertEquals(result, GameState.result);
        assertEquals("right answers", right + (result == 1 ? 1 : 0), GameState.correctCount);
        assertEquals("wrong answers", wrong + (result == 1 ? 0 : 1), GameState.wrongCount);
        assertTrue("the next round", reach(state, 0, 3000));
        waitFrames(3);
    }

    /** Waits until the game is in the state, pressing the key now and then; true if it got there. */
    static boolean reach(int state, int keyCode, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (isIn(state)) {
                return true;
            } else if (keyCode != 0) {
                press(keyCode);
            } else {
                Thread.sleep(GameState.FRAME_MS);
            }
        }
        return false;
    }

    /**
     * True if the game is in the state, read again a frame later: that lets the frame that entered
     * it finish (a key pressed next acts on it) and passes over the moment an overlay's paint makes
     * the state below it current (BoardSetup.paintScreenBelow).
     */
    static boolean isIn(int state) throws InterruptedException {
        if (GameState.state != state) {
            return false;
        }
        waitFrames(1);
        return GameState.state == state;
    }

    private static PrintStream err;
    private static ByteArrayOutputStream errors;

    /** From now on keeps what the game prints to System.err (the stack trace of an exception it meets). */
    static void watchErrors() {
        err = System.err;
        errors = new ByteArrayOutputStream();
        System.setErr(new PrintStream(errors, true));
    }

    /** What the game printed to System.err since watchErrors(); System.err is given back. */
    static String errorsSeen() {
        System.setErr(err);
        return errors.toString();
    }
}
