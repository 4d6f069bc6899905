import javax.microedition.lcdui.Graphics;

/**
 * The cutscene player of screens 76 and 78. No cutscene data ships with the project, so none ever
 * plays: the player is done from the start, and the screen's overlay and soft keys are drawn.
 */
final class Cutscene {

    static final int PLAYING = 0;
    static final int DONE = 1;

    static int state = DONE;

    static int getState() {
        return state;
    }

    /** Paints the cutscene; with nothing playing the screen is left black. */
    static void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
    }
}
