package tracks;

import java.util.List;

/**
 * Something that can be copied keeping only the tracks that a list of TrackSelection selects.
 */
public interface MediaItemSource {
    Object copyWithStreamKeys(List list);
}
