package focus;

import android.media.AudioManager;

/**
 * Hands a focus change on to the listener it was made for.
 */
public class FocusChangeHandler {
    public final AudioManager.OnAudioFocusChangeListener listener;

    public FocusChangeHandler(AudioManager.OnAudioFocusChangeListener listener) {
        this.listener = listener;
    }

    public void handle(int focusChange) {
        this.listener.onAudioFocusChange(focusChange);
    }
}
