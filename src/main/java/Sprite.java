import java.io.InputStream;

/**
 * An animated object on a sheet: it plays one animation of the sheet at x, y, once, a number of
 * times or forever. The static side keeps the loaded level pack and a small service state.
 */
final class Sprite {

    /** Time in ms that each frame of an animation is shown. */
    static final int FRAME_TIME = 100;

    SpriteSheet sheet;
    int x;
    int y;
    /** The current animation, -1 for none. */
    int animation = -1;
    /** The frame inside the current animation. */
    int frame;
    /** Written by the dialog code (the speaker's base frame); the placeholder sheet does not use it. */
    int frameBase;
    private int loops;
    private int loopCount;
    private int time;
    private boolean finished = true;

    Sprite(SpriteSheet sheet, int x, int y) {
        this.sheet = sheet;
        this.x = x;
        this.y = y;
    }

    void setSprite(SpriteSheet sheet) {
        this.sheet = sheet;
    }

    /** Stops the animation and goes back to its start. */
    void reset() {
        animation = -1;
        frame = 0;
        time = 0;
        finished = true;
    }

    /** Starts animation anim from its first frame, as often as the last one asked. */
    void reset(int anim) {
        setAnimation(anim, loopCount);
    }

    /** Starts the current animation again from its first frame. */
    void start() {
        setAnimation(animation, loopCount);
    }

    /** Starts animation anim, played loops times (-1: forever); -1 as anim shows nothing. */
    void setAnimation(int anim, int loops) {
        animation = anim;
        this.loops = loops;
        loopCount = loops;
        frame = 0;
        time = 0;
        finished = anim < 0;
    }

    /** Advances the animation by ms milliseconds. */
    void update(int ms) {
        if (finished)
            return;
        time += ms;
        while (time >= FRAME_TIME) {
            time -= FRAME_TIME;
            if (frame + 1 < sheet.frameCount(animation)) {
                frame++;
            } else if (loops > 0 && --loops == 0) {
                // The last frame stays shown once the animation has played its count.
                finished = true;
                return;
            } else {
                frame = 0;
            }
        }
    }

    boolean isFinished() {
        return finished;
    }

    /** True while the animation runs. */
    boolean isActive() {
        return !finished;
    }

    /** True while the pointer is held on the sprite's frame. */
    boolean isPressed() {
        return GameState.pointerActive
                && GameState.pointerX >= x && GameState.pointerX < x + sheet.width(frame)
                && GameState.pointerY >= y && GameState.pointerY < y + sheet.height(frame);
    }

    void draw() {
        if (animation >= 0)
            sheet.drawAnimFrame(GameState.graphics, animation, frame, x, y, 0, 0);
    }

    // ---- static side ----

    /** The level whose pack is loaded, -1 for none. */
    static int loadedLevel = -1;
    /** The bytes of the loaded level pack. */
    static byte[] levelPack;
    /** The service state: set by resetState, read by currentState. */
    static int state;
    /** The phase set by setPhase. */
    static int phase;
    /** When the state was last set. */
    static long stateTime = System.currentTimeMillis();

    static boolean isLoaded(int level) {
        return levelPack != null && loadedLevel == level;
    }

    /** Loads the pack of level from the resource at path; a missing resource throws. */
    static void load(String path, int level, boolean keep) throws Exception {
        InputStream in = Sprite.class.getResourceAsStream(path);
        if (in == null)
            throw new Exception(path);
        levelPack = GameState.readAll(in);
        loadedLevel = level;
    }

    /** Drops the loaded level pack. */
    static void clearCache(int level) {
        levelPack = null;
        loadedLevel = -1;
    }

    static int currentState() {
        return state;
    }

    static void resetState(int s) {
        state = s;
        stateTime = System.currentTimeMillis();
    }

    static void setPhase(int p) {
        phase = p;
    }

    /** Whole days since the state was last set. */
    static int isExpired() {
        return (int) ((System.currentTimeMillis() - stateTime) / 86400000L);
    }

    /** No sound ever plays (Effects.play has no sound data to play), so every channel is idle. */
    static boolean isIdle(int channel) {
        return true;
    }

    /** Plays sound id through Effects. */
    static void play(int id) {
        Effects.play(id);
    }
}
