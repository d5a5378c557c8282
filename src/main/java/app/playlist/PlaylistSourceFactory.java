package app.playlist;

import androidx.media3.exoplayer.upstream.ParsingLoadable;

/**
 * Supplies playlist parsers: a stand-alone one, or one for the playlists that a resolved playlist
 * refers to.
 */
public interface PlaylistSourceFactory {
    ParsingLoadable.Parser<BasePlaylist> createDefaultSource();

    ParsingLoadable.Parser<BasePlaylist> createSourceFor(ResolvedPlaylist resolvedPlaylist, PlaylistContext playlistContext);
}
