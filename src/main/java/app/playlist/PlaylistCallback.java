package app.playlist;

import app.permission.StoragePermission;

import android.net.Uri;

/**
 * Lets playlist loading ask whether to retry a URI, and reports when the playlist is reset.
 */
public interface PlaylistCallback {
    boolean shouldRetry(Uri uri, StoragePermission appSettings, boolean z);

    void onPlaylistReset();
}
