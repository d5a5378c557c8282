package player;

import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import app.bridge.DeferredAction;

/**
 * Receives the platform's focus changes and hands each one to its manager on the main thread.
 */
public class AudioFocusListenerHolder implements AudioManager.OnAudioFocusChangeListener {
    public final AudioFocusManager manager;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public AudioFocusListenerHolder(AudioFocusManager manager) {
        this.manager = manager;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        this.handler.post(new DeferredAction(focusChange, 2, this));
    }
}
