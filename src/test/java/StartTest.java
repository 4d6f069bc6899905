import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends GameTestBase {

    @Test
    public void startsThroughTheTitleToTheMainMenu() throws Exception {
        startGame();
        assertTrue("the logo asks for sound, and the answer leads to the title screen", reach(3, FIRE, 20000));
        assertTrue("a key on the title screen leads to the main menu", reach(2, FIRE, 20000));
    }
}
