import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
        Thread.sleep(2 * GameState.FRAME_MS);
        canvas.keyReleased(keyCode);
        Thread.sleep(2 * GameState.FRAME_MS);
    }

    /** From the start, or from a menu, to the main menu (2) as a player gets there. */
    static void toMainMenu() throws InterruptedException {
        startGame();
        assertTrue("the main menu", reach(2, FIRE, 30000));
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
     * From the main menu to the mini-game of state, by keys as a player: training (the categories,
     * 5), the mini-game's category, its card (4), the instructions (66), the loader. A locked card
     * is first opened as the options let a player (unlockCards).
     */
    static void playFromMenu(int state) throws InterruptedException {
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
        Thread.sleep(4 * GameState.FRAME_MS);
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
        // After a round, the result overlay first gives way to its mini-game (GameLogic.updateFeedback).
        long end = System.currentTimeMillis() + 5000;
        while (GameState.state == 9 && System.currentTimeMillis() < end) {
            Thread.sleep(GameState.FRAME_MS);
        }
        BoardSetup.openPauseMenu(); // the pause request, as GameLogic.updateMenuState makes it
        assertTrue("the pause menu", reach(11, 0, 2000));
        press(DOWN);
        press(FIRE);
        assertEquals("quitting asks first", 68, GameState.state);
        press(UP);
        press(FIRE);
        assertTrue("yes leads back to the main menu", reach(2, 0, 10000));
    }

    private static boolean atTitle;

    /**
     * Starts the mini-game of state as the instructions screen does (BoardSetup.checkQuit): the
     * category's session has begun (state 4's ActionControl.resetLevelState), levelIndex names the
     * mini-game, and the loader in mode 3 loads its sheets and enters levelStages[levelIndex].
     */
    static void startMiniGame(int state) throws InterruptedException {
        startGame();
        if (!atTitle) {
            assertTrue("the title", reach(3, FIRE, 30000));
            atTitle = true;
        }
        // After an earlier test, the result overlay first gives way to its mini-game (GameLogic.updateFeedback).
        long end = System.currentTimeMillis() + 5000;
        while (GameState.state == 9 && System.currentTimeMillis() < end) {
            Thread.sleep(GameState.FRAME_MS);
        }
        int index = 0;
        while (GameState.levelStages[index] != state) {
            index++;
        }
        ActionControl.resetLevelState();
        // As BoardSetup.initLevelState does when a mini-game is chosen (confirmChoice).
        GameState.result = 0;
        GameState.levelIndex = index;
        GameState.mode = 3;
        BoardSetup.queueAction(0);
        assertTrue("the loader enters state " + state, reach(state, 0, 10000));
        Thread.sleep(4 * GameState.FRAME_MS);
    }

    /** A mini-game whose rules are lost runs its session clock down; no key answers it. */
    static void clockRunsDown() throws InterruptedException {
        long before = GameState.timeLeft;
        int state = GameState.state;
        press(FIRE);
        Thread.sleep(6 * GameState.FRAME_MS);
        assertTrue("the clock runs", GameState.timeLeft < before);
        assertEquals(state, GameState.state);
    }

    /** Waits until the game is in the state, pressing the key now and then; true if it got there. */
    static boolean reach(int state, int keyCode, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (GameState.state != state && System.currentTimeMillis() < end) {
            if (keyCode != 0) {
                press(keyCode);
            } else {
                Thread.sleep(GameState.FRAME_MS);
            }
        }
        return GameState.state == state;
    }
}
