package app.playlist;

import androidx.media3.exoplayer.offline.FilterableManifest;

import java.util.Collections;
import java.util.List;

public abstract class BasePlaylist implements FilterableManifest<BasePlaylist> {
    public final boolean isLive;
    public final List keys;
    public final String name;

    /**
     * keys must be non-null; it is kept as an unmodifiable view.
     */
    public BasePlaylist(String name, List keys, boolean isLive) {
        this.name = name;
        this.keys = Collections.unmodifiableList(keys);
        this.isLive = isLive;
    }
}
