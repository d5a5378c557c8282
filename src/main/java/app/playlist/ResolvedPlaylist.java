/*
 * Immutable playlist whose items come as main items plus audio, video, subtitle and other
 * renditions, with DRM settings, attachments, metadata and stream keys. The constructor wraps each
 * list and the map in an unmodifiable view and derives uris, the distinct URIs of all entries in
 * order of first appearance. copy implements media3's FilterableManifest by rebuilding the
 * playlist from the entries selectTracks keeps for each group. Main items must be PlaylistItem and
 * the other four lists Rendition, or the casts in the URI loops throw ClassCastException.
 */
package app.playlist;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import androidx.media3.common.MediaItem.DrmConfiguration;
import androidx.media3.common.StreamKey;

public class ResolvedPlaylist extends BasePlaylist {
    public static final ResolvedPlaylist EMPTY;
    public final List attachments;
    public final List audioItems;
    public final DrmConfiguration drmConfig;
    public final List items;
    public final Map metadata;
    public final List otherItems;
    public final List streamKeys;
    public final List subtitleItems;
    public final List uris;
    public final List videoItems;

    static {
        List emptyList = Collections.emptyList();
        List emptyList2 = Collections.emptyList();
        List emptyList3 = Collections.emptyList();
        List emptyList4 = Collections.emptyList();
        List emptyList5 = Collections.emptyList();
        List emptyList6 = Collections.emptyList();
        Map emptyMap = Collections.emptyMap();
        List emptyList7 = Collections.emptyList();
        // EMPTY uses one empty list for both attachments and streamKeys and has no DRM
        // configuration.
        EMPTY = new ResolvedPlaylist("", emptyList, emptyList2, emptyList3, emptyList4, emptyList5, emptyList6, null, emptyList7, false, emptyMap, emptyList7);
    }

    /**
     * Every list and the map except attachments must be non-null, since each is read or wrapped
     * here.
     */
    public ResolvedPlaylist(String name, List keys, List items, List audioItems, List videoItems, List subtitleItems, List otherItems, DrmConfiguration drmConfig, List attachments, boolean isLive, Map metadata, List streamKeys) {
        super(name, keys, isLive);
        // Distinct URIs of all items, in order of first appearance
        ArrayList uris = new ArrayList();
        for (int i = 0; i < items.size(); i++) {
            Uri uri = ((PlaylistItem) items.get(i)).uri;
            if (!uris.contains(uri)) {
                uris.add(uri);
            }
        }
        // Main items come first, then audio, video, subtitle and other renditions; for example
        // items [a, b] and audio [b, c] give uris [a, b, c].
        addUniqueUris(audioItems, uris);
        addUniqueUris(videoItems, uris);
        addUniqueUris(subtitleItems, uris);
        addUniqueUris(otherItems, uris);
        this.uris = Collections.unmodifiableList(uris);
        this.items = Collections.unmodifiableList(items);
        this.audioItems = Collections.unmodifiableList(audioItems);
        this.videoItems = Collections.unmodifiableList(videoItems);
        this.subtitleItems = Collections.unmodifiableList(subtitleItems);
        this.otherItems = Collections.unmodifiableList(otherItems);
        this.drmConfig = drmConfig;
        // A null attachments list stays null, so readers must check it.
        this.attachments = attachments != null ? Collections.unmodifiableList(attachments) : null;
        this.metadata = Collections.unmodifiableMap(metadata);
        this.streamKeys = Collections.unmodifiableList(streamKeys);
    }

    /**
     * Appends each element's URI to uris unless it is already there.
     */
    public static void addUniqueUris(List renditions, ArrayList uris) {
        for (int i = 0; i < renditions.size(); i++) {
            Uri uri = ((Rendition) renditions.get(i)).uri;
            if (!uris.contains(uri)) {
                uris.add(uri);
            }
        }
    }

    // Keeps the elements of items whose index is selected for the given group
    public static ArrayList selectTracks(List items, int groupIndex, List streamKeys) {
        // Example: items [a, b, c] with selections (0,2), (1,1), (0,0) and group 0 gives [a, c].
        // The result follows the order of items, and an index selected twice is added once.
        ArrayList selected = new ArrayList(streamKeys.size());
        // Each item is checked against every stream key, so the work grows with the number of
        // items times the number of keys.
        for (int index = 0; index < items.size(); index++) {
            Object item = items.get(index);
            for (int k = 0; k < streamKeys.size(); k++) {
                StreamKey streamKey = (StreamKey) streamKeys.get(k);
                if (streamKey.groupIndex == groupIndex && streamKey.streamIndex == index) {
                    selected.add(item);
                    break;
                }
            }
        }
        return selected;
    }

    @Override // androidx.media3.exoplayer.offline.FilterableManifest
    public final ResolvedPlaylist copy(List<StreamKey> list) {
        // Groups 0, 1 and 2 filter items, videoItems and subtitleItems; audioItems and otherItems
        // become empty, uris is recomputed from the filtered lists, and the copy keeps this
        // playlist's streamKeys rather than the list passed in.
        return new ResolvedPlaylist(this.name, this.keys, selectTracks(this.items, 0, list), Collections.emptyList(), selectTracks(this.videoItems, 1, list), selectTracks(this.subtitleItems, 2, list), Collections.emptyList(), this.drmConfig, this.attachments, this.isLive, this.metadata, this.streamKeys);
    }
}
