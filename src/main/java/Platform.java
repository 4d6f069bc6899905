import javax.microedition.lcdui.Canvas;

/** What the device offers. */
final class Platform {

    /** The game's canvas, set when the MIDlet creates it. */
    static Canvas canvas;

    /** Whether the canvas gets pointer (touch) events. */
    static boolean hasPointer() {
        return canvas != null && canvas.hasPointerEvents();
    }
}
