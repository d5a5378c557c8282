package app.playlist;

/**
 * What a PlaylistSourceFactory builds a source for alongside a resolved playlist.
 */
public interface PlaylistContext {
}
