package app.playlist;

import android.net.Uri;

/**
 * One entry of a resolved playlist's audio, video, subtitle or other items, at its URI.
 */
public class DownloadListener {
    public final Uri uri;

    public DownloadListener(Uri uri) {
        this.uri = uri;
    }
}
