package player;

/**
 * Audio focus state of a player: 0 no focus, 1 focus held, 2 transient loss, 3 transient loss
 * with ducking.
 */
public class AudioFocusManager {
    /** The player to update, or null when there is none. */
    public PlayerHolder playerHolder;
    public int state;

    public AudioFocusManager(PlayerHolder playerHolder) {
        this.playerHolder = playerHolder;
    }

    public void setState(int state) {
        this.state = state;
    }

    /** Gives up the focus held. */
    public void release() {
        setState(0);
    }
}
