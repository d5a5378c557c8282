package app.playlist;

import java.util.Collections;
import java.util.List;

public abstract class BasePlaylist implements tracks.MediaItemSource {
    public final boolean isLive;
    public final List keys;
    public final String name;

    /**
     * list must be non-null; it is kept as an unmodifiable view.
     */
    public BasePlaylist(String str, List list, boolean z) {
        this.name = str;
        this.keys = Collections.unmodifiableList(list);
        this.isLive = z;
    }
}
