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
