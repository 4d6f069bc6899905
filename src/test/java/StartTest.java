/*
 * Boots a fresh game through the sound question (68), the title screen (3) and the profile prompt
 * to the main menu. It then stops the canvas and paints the main menu once into an offscreen 240
 * by 320 image.
 */
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest extends GameTestBase {

    @Test
    public void startsThroughTheTitleToTheMainMenu() throws Exception {
        startGame();
        assertTrue("after the boot logo the game asks for sound", reach(68, 0, 20000));
        press(FIRE);
        assertTrue("the answer leads to the title screen", reach(3, 0, 20000));
        press(FIRE);
        assertTrue("on a fresh save a key on the title screen leads to message 967", toMessage967());
        toMainMenu();

        // The main menu's paint draws its texts (each "null", as no text resource exists).
        ((GameState) Platform.canvas).stop();
        Thread.sleep(4 * GameState.FRAME_MS);
        // The image is first filled with a flat grey, so any pixel of another colour was drawn by
        // the menu's paint.
        Image screen = Image.createImage(240, 320);
        GameState.graphics = screen.getGraphics();
        GameState.graphics.setColor(0x303030);
        GameState.graphics.fillRect(0, 0, 240, 320);
        GameLogic.paintCanvas();
        int[] pixels = new int[240 * 320];
        screen.getRGB(pixels, 0, 240, 0, 0, 240, 320);
        int drawn = 0;
        for (int i = 0; i < pixels.length; i++) {
            // The mask drops the alpha byte that getRGB returns, so only the colour is compared.
            if ((pixels[i] & 0xffffff) != 0x303030) {
                drawn++;
            }
        }
        assertTrue("the main menu draws its texts", drawn > 0);
    }
}
