package app.bridge;

import app.net.UrlTextHelper;

import android.media.AudioTrack;

import com.valrevan.aosdown.MainActivity;

import player.AudioTrackReleaser;

public final class TaskThread extends Thread {
    public final Object argument;
    public final Object target;
    public final int mode;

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
        String gson;
        String arg0;
        switch (this.mode) {
            case 0:
                UrlTextHelper util = new UrlTextHelper();
                arg0 = "https://m.filestore.example/android/down.list.php?idx=" + (String)this.argument;
                gson = util.fetch(arg0);
                ((MainActivity)this.target).mergeDownloadList(gson);
                return;

            default:
                // Releases the audio track and then signals the sink
                AudioTrackReleaser audioSink = (AudioTrackReleaser)this.target;
                AudioTrack item = (AudioTrack)this.argument;
                try {
                    item.flush();
                    item.release();
                    return;
                } finally {
                    audioSink.trackReleased.open();
                }
        }

    }
}
