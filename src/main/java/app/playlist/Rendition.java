package app.playlist;

import android.net.Uri;

/**
 * One rendition among a resolved playlist's audio, video, subtitle or other items, at its URI.
 */
public class Rendition {
    public final Uri uri;

    public Rendition(Uri uri) {
        this.uri = uri;
    }
}
