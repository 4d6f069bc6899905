import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sheet of frames and animations, also used as the text font (sheet 0). No art ships with the
 * project, so every sheet is a blank placeholder: frames of one plain size that draw nothing.
 * Text is laid out and drawn with the MIDP font.
 */
final class SpriteSheet {

    /** Plain width and height of every placeholder frame. */
    static final int FRAME_SIZE = 16;
    /** Plain number of frames (and of animations) of a placeholder sheet. */
    static final int FRAME_COUNT = 64;
    /** Plain number of frames in each animation. */
    static final int ANIM_LENGTH = 4;
    /** Gap in pixels between two text lines. */
    static final int LINE_GAP = 2;

    static final Font FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /** The frame made by the last build(). */
    static short[] buffer;
    /** Width of the text last passed to measure(String, int[]). */
    static int lastWidth;

    /** Blank image of the placeholder; null once the sheet is released. */
    Image image;
    int frameCount = FRAME_COUNT;
    /** Set by the dialog text code for one text draw; the font layout does not use it. */
    int spacing;
    int x;
    int y;
    int palette;
    int mode;
    boolean[] active = new boolean[FRAME_COUNT];
    private int savedX;
    private int savedY;
    private int savedPalette;

    SpriteSheet() {
        image = Image.createImage(FRAME_SIZE, FRAME_SIZE);
    }

    /** Draws one frame at x, y. A placeholder has no art, so nothing is drawn. */
    void drawFrame(Graphics g, int frame, int x, int y, int flags, int a, int b) {
    }

    /** Draws frame number frame of animation anim at x, y. */
    void drawAnimFrame(Graphics g, int anim, int frame, int x, int y, int a, int b) {
        drawFrame(g, anim * ANIM_LENGTH + frame, x, y, 0, a, b);
    }

    int frameCount(int anim) {
        return ANIM_LENGTH;
    }

    int width(int frame) {
        return FRAME_SIZE;
    }

    int height(int frame) {
        return FRAME_SIZE;
    }

    void setPalette(int p) {
        palette = p;
    }

    int getPalette() {
        return palette;
    }

    /** Writes x, y, width and height of a frame of animation anim into out[off..off + 3]. */
    void getFrameBounds(int anim, int frame, int flags, int[] out, int off, boolean first) {
        out[off] = 0;
        out[off + 1] = 0;
        out[off + 2] = FRAME_SIZE;
        out[off + 3] = FRAME_SIZE;
    }

    /**
     * The points of a frame as x, y pairs (len -1: all of them). A placeholder frame has one
     * point, its origin.
     */
    int[] getFrameData(int frame, int[] out, int off, int len) {
        if (len < 0)
            len = 2;
        if (out == null)
            out = new int[off + len];
        for (int i = 0; i < len; i++)
            out[off + i] = 0;
        return out;
    }

    boolean isActive(int anim) {
        return active[anim];
    }

    void activate(int anim, int frame, int loops, int time) {
        active[anim] = true;
    }

    void deactivate(int anim) {
        active[anim] = false;
    }

    void release() {
        image = null;
    }

    /** Frees the cached data of a loaded id. Placeholder sheets cache nothing, so there is nothing to free. */
    static void release(int id) {
    }

    int x() {
        return x;
    }

    int y() {
        return y;
    }

    void setX(int x) {
        this.x = x;
    }

    void saveFrame() {
        savedX = x;
        savedY = y;
        savedPalette = palette;
    }

    void restoreFrame() {
        x = savedX;
        y = savedY;
        palette = savedPalette;
    }

    void setMode(int mode) {
        this.mode = mode;
    }

    /** Ends a text draw: the spacing set for it is dropped. */
    void endText() {
        spacing = 0;
    }

    int lineHeight() {
        return FONT.getHeight();
    }

    int lineGap() {
        return LINE_GAP;
    }

    // ---- text ----

    /** Width of text, without the \digit palette markers. */
    static int textWidth(String text, int from, int to) {
        int w = 0;
        for (int i = from; i < to; i++) {
            char c = text.charAt(i);
            if (c == '\\' && i + 1 < to && Character.isDigit(text.charAt(i + 1))) {
                i++;
                continue;
            }
            w += FONT.charWidth(c);
        }
        return w;
    }

    void measure(String text, int[] size) {
        lastWidth = textWidth(text, 0, text.length());
        if (size != null) {
            size[0] = lastWidth;
            size[1] = FONT.getHeight();
        }
    }

    /**
     * Breaks text into lines no wider than width, at spaces and at '\n'. Returns the line count
     * in [0], then the start and end offset of each line.
     */
    int[] layoutText(String text, int width, boolean keepSpaces) {
        int[] lines = new int[1 + 2 * (text.length() + 1)];
        int n = 0;
        int start = 0;
        int len = text.length();
        while (start <= len) {
            int end = start;
            int lastBreak = -1;
            while (end < len && text.charAt(end) != '\n') {
                if (text.charAt(end) == ' ')
                    lastBreak = end;
                if (textWidth(text, start, end + 1) > width && end > start) {
                    if (lastBreak > start)
                        end = lastBreak;
                    break;
                }
                end++;
            }
            lines[1 + 2 * n] = start;
            lines[2 + 2 * n] = end;
            n++;
            if (end >= len)
                break;
            // The break character (space or newline) is not carried to the next line.
            start = (text.charAt(end) == ' ' || text.charAt(end) == '\n') ? end + 1 : end;
        }
        lines[0] = n;
        int[] result = new int[1 + 2 * n];
        System.arraycopy(lines, 0, result, 0, result.length);
        return result;
    }

    /**
     * Draws count lines of a layout from line first on, at x, y with a Graphics anchor; maxChars
     * -1 draws every character.
     */
    void drawTextLines(Graphics g, String text, int[] layout, int x, int y, int first, int count,
            int anchor, int maxChars, boolean clip) {
        int step = lineHeight() + LINE_GAP;
        int shown = Math.min(count, layout[0] - first);
        if ((anchor & Graphics.VCENTER) != 0)
            y -= (shown * step - LINE_GAP) / 2;
        else if ((anchor & Graphics.BOTTOM) != 0)
            y -= shown * step - LINE_GAP;
        for (int i = 0; i < shown; i++) {
            int line = first + i;
            int end = layout[2 + 2 * line];
            if (maxChars >= 0 && end > maxChars)
                end = maxChars;
            if (end < layout[1 + 2 * line])
                break;
            drawString(g, text.substring(layout[1 + 2 * line], end), x, y + i * step,
                    anchor & (Graphics.HCENTER | Graphics.RIGHT));
        }
    }

    /** Draws one line of text at x, y; anchor is a Graphics anchor (LEFT, HCENTER, RIGHT, VCENTER). */
    void drawString(Graphics g, String text, int x, int y, int anchor) {
        int w = textWidth(text, 0, text.length());
        if ((anchor & Graphics.HCENTER) != 0)
            x -= w / 2;
        else if ((anchor & Graphics.RIGHT) != 0)
            x -= w;
        if ((anchor & Graphics.VCENTER) != 0)
            y -= FONT.getHeight() / 2;
        g.setFont(FONT);
        g.setColor(Assets.colors[palette & 0x0f]);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // "\N" switches to palette N for the rest of the line.
            if (c == '\\' && i + 1 < text.length() && Character.isDigit(text.charAt(i + 1))) {
                g.setColor(Assets.colors[text.charAt(++i) - '0']);
                continue;
            }
            g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
            x += FONT.charWidth(c);
        }
    }

    /** Draws a short label at the sheet's own position. */
    void drawLabel(Graphics g, String text) {
        drawString(g, text, x, y, Graphics.HCENTER);
    }

    /**
     * Builds the frame of a text at the sheet's position: x, y, width, height, palette, alpha,
     * then the characters, in 600 shorts (the size of the layers' text buffers, which copy it
     * whole). It is also kept in buffer.
     */
    short[] build(String text, short alpha, boolean wrap) {
        int len = text == null ? 0 : Math.min(text.length(), 600 - 6);
        short[] frame = new short[600];
        frame[0] = (short) x;
        frame[1] = (short) y;
        frame[2] = (short) (text == null ? 0 : textWidth(text, 0, len));
        frame[3] = (short) FONT.getHeight();
        frame[4] = (short) palette;
        frame[5] = alpha;
        for (int i = 0; i < len; i++)
            frame[6 + i] = (short) text.charAt(i);
        buffer = frame;
        return frame;
    }
}
