package app.playlist;

import android.net.Uri;

/**
 * One entry of a resolved playlist's items, at its URI.
 */
public class PlaylistItem {
    public final Uri uri;

    public PlaylistItem(Uri uri) {
        this.uri = uri;
    }
}
