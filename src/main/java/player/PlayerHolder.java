package player;

/**
 * Lets the audio focus manager reach the player it controls.
 */
public class PlayerHolder {
    public final PlayerEngine player;

    public PlayerHolder(PlayerEngine player) {
        this.player = player;
    }
}
