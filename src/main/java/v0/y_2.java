package v0;

import android.media.AudioTrack;

import androidx.media3.common.util.ConditionVariable;

import app.bridge.TaskThread;

/**
 * The audio sink's side of releasing an audio track: the track is released on its own thread, and
 * h opens once it is gone.
 */
public class y_2 {
    public final ConditionVariable h = new ConditionVariable();

    public void releaseAudioTrack(AudioTrack audioTrack) {
        this.h.close();
        new TaskThread(this, audioTrack).start();
    }
}
