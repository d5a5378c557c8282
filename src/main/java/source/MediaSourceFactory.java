package source;

/**
 * A factory of media sources, as a PlaylistSourceFactory supplies it.
 */
public interface MediaSourceFactory {
}
