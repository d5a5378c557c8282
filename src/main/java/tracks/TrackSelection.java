package tracks;

/**
 * Selects the track at trackIndex in the group at groupIndex.
 */
public final class TrackSelection {
    public final int groupIndex;
    public final int trackIndex;

    public TrackSelection(int groupIndex, int trackIndex) {
        this.groupIndex = groupIndex;
        this.trackIndex = trackIndex;
    }
}
