import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends GameTestBase {

    @Test
    public void startsThroughTheTitleToTheMainMenu() throws Exception {
        startGame();
        assertTrue("after the boot logo the game asks for sound", reach(68, 0, 20000));
        press(FIRE);
        assertTrue("the answer leads to the title screen", reach(3, 0, 20000));
        assertTrue("a key on the title screen leads to the main menu", reach(2, FIRE, 20000));
    }
}
