/*
 * Callback used during playlist loading to decide retries for a failing URI and to report a
 * playlist reset.
 */
package app.playlist;

import android.net.Uri;

import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;

public interface PlaylistCallback {
    boolean shouldRetry(Uri uri, LoadErrorHandlingPolicy.LoadErrorInfo loadErrorInfo, boolean forceRetry);

    void onPlaylistReset();
}
