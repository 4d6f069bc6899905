import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: on start it creates the canvas (GameState), shows it and starts the frame loop. */
public class GloftBRC4 extends MIDlet {

    static GloftBRC4 instance;

    private GameState canvas;

    protected void startApp() {
        instance = this;
        if (canvas == null) {
            GameState.midlet = this;
            // The save buffer from the record store (a fresh one when the store is empty).
            BoardSetup.syncStats(false);
            GameState.initSession();
            canvas = new GameState();
        }
        Display.getDisplay(this).setCurrent(canvas);
        canvas.start();
    }

    protected void pauseApp() {
        canvas.stop();
    }

    protected void destroyApp(boolean unconditional) {
        if (canvas != null) {
            canvas.stop();
        }
    }
}
