package app.playlist;

import source.MediaSourceFactory;

/**
 * Supplies media source factories: a default one, or one built for a resolved playlist and its
 * context.
 */
public interface PlaylistSourceFactory {
    MediaSourceFactory createDefaultSource();

    MediaSourceFactory createSourceFor(ResolvedPlaylist resolvedPlaylist, PlaylistContext playlistContext);
}
