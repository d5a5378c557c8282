/*
 * Thread with two jobs chosen by its constructor. Mode 0 fetches a download list for an index over
 * HTTP and hands the text to MainActivity.mergeDownloadList. Mode 1 flushes and releases an
 * AudioTrack on a named thread, then opens the sink's trackReleased condition.
 */
package app.bridge;

import app.net.UrlTextHelper;

import android.media.AudioTrack;

import com.valrevan.aosdown.MainActivity;

import player.AudioTrackReleaser;

public final class TaskThread extends Thread {
    public final Object argument;
    public final Object target;
    public final int mode;

    /**
     * With this constructor, mergeDownloadList runs on this worker thread, not the UI thread, and
     * receives whatever fetch returns.
     */
    public TaskThread(MainActivity activity, String idx) {
        super();
        this.mode = 0;
        this.argument = idx;
        this.target = activity;
    }

    public TaskThread(AudioTrackReleaser audioSink, AudioTrack audioTrack) {
        super("ExoPlayer:AudioTrackReleaseThread");
        this.mode = 1;
        this.target = audioSink;
        this.argument = audioTrack;
    }

    @Override
    public final void run() {
        String json;
        String url;
        switch (this.mode) {
            case 0:
                UrlTextHelper util = new UrlTextHelper();
                url = "https://m.filestore.example/android/down.list.php?idx=" + (String)this.argument;
                json = util.fetch(url);
                ((MainActivity)this.target).mergeDownloadList(json);
                return;

            default:
                // Releases the audio track and then signals the sink
                AudioTrackReleaser audioSink = (AudioTrackReleaser)this.target;
                AudioTrack audioTrack = (AudioTrack)this.argument;
                try {
                    audioTrack.flush();
                    audioTrack.release();
                    return;
                } finally {
                    audioSink.trackReleased.open();
                }
        }

    }
}
