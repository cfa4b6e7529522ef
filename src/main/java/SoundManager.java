/*
 * Holds a global sound on/off switch and playback state for the game, and stops any current Nokia
 * Sound.
 */
import com.nokia.mid.sound.Sound;

public final class SoundManager {

    private static boolean soundEnabled = true;
    private static Sound sound = null;
    private static boolean playing;

    public static final void setSoundEnabled(boolean enabled) {
        soundEnabled = enabled;
    }

    public static final void stopSound() throws Exception {
        // With no sound created the stop is skipped, but the playing flag is still cleared.
        if (sound != null) {
            sound.stop();
        }
        resetPlayback();
    }

    public static final void resetPlayback() {
        try {
            playing = false;
        } catch (Exception e) {
            // Ignore
        }
    }

}
