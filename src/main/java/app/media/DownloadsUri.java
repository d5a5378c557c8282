package app.media;

import android.net.Uri;
import android.provider.MediaStore;

// The MediaStore Downloads collection that downloaded files are written to
public final class DownloadsUri {
    public static Uri getUri() {
        return MediaStore.Downloads.EXTERNAL_CONTENT_URI;
    }
}
