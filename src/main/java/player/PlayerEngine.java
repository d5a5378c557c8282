package player;

/**
 * The player's play-when-ready state as audio focus changes it.
 */
public class PlayerEngine {
    /** Whether playback is requested. */
    public boolean playWhenReady;
    /** True while a transient focus loss holds back requested playback. */
    public boolean suppressed;
    /** Why play-when-ready last changed: 1 a user request, 2 a focus loss. */
    public int changeReason;

    public boolean getPlayWhenReady() {
        return this.playWhenReady;
    }

    /**
     * playerCommand -1 stops the requested playback, 0 holds it until focus comes back and 1 lets it
     * play.
     */
    public void updatePlayWhenReady(int playerCommand, int reason, boolean playWhenReady) {
        this.playWhenReady = playWhenReady && playerCommand != -1;
        this.suppressed = this.playWhenReady && playerCommand != 1;
        this.changeReason = reason;
    }
}
