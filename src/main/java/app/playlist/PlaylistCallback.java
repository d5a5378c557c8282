package app.playlist;

import app.permission.AppSettings;

import android.net.Uri;

/**
 * Lets playlist loading ask whether to retry a URI, and reports when the playlist is reset.
 */
public interface PlaylistCallback {
    boolean shouldRetry(Uri uri, AppSettings appSettings, boolean z);

    void onPlaylistReset();
}
