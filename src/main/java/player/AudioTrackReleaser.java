package player;

import android.media.AudioTrack;

import androidx.media3.common.util.ConditionVariable;

import app.bridge.TaskThread;

/**
 * The audio sink's side of releasing an audio track: the track is released on its own thread, and
 * trackReleased opens once it is gone.
 */
public class AudioTrackReleaser {
    public final ConditionVariable trackReleased = new ConditionVariable();

    public void releaseAudioTrack(AudioTrack audioTrack) {
        this.trackReleased.close();
        new TaskThread(this, audioTrack).start();
    }
}
