import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** Sound and vibration. */
final class Effects {

    static MIDlet midlet;
    static boolean soundSupported;
    static boolean soundOn;

    /** Looks up what the device supports: sound needs MMAPI with at least one content type. */
    static void init(MIDlet m, String appName) {
        midlet = m;
        soundSupported = false;
        try {
            Class.forName("javax.microedition.media.Manager");
            soundSupported = javax.microedition.media.Manager.getSupportedContentTypes(null).length > 0;
        } catch (Throwable t) {
        }
        soundOn = soundSupported;
    }

    static boolean isSoundSupported() {
        return soundSupported;
    }

    static boolean isSoundOn() {
        return soundOn;
    }

    /** Vibration is supported when Display.vibrate can drive a vibrator. */
    static boolean isVibrationSupported() {
        return midlet != null && Display.getDisplay(midlet).vibrate(0);
    }

    static void vibrate(int ms) {
        if (midlet != null)
            Display.getDisplay(midlet).vibrate(ms);
    }

    /** Back to the defaults: sound on where it is supported. */
    static void resetEffects() {
        soundOn = soundSupported;
    }

    /** Plays music track id. No sound data ships with the project, so there is nothing to play. */
    static void play(int id) {
    }

    /** Plays sound id on a channel. No sound data ships with the project, so there is nothing to play. */
    static void playSound(int id, int channel) {
    }

    /** Stops all sound; as nothing is ever played, nothing is to stop. */
    static void stopSounds() {
    }
}
