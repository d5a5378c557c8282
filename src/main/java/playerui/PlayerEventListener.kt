package playerui

import androidx.media3.common.Player
import com.valrevan.aosdown.R
import com.valrevan.aosdown.player.QPlayerView

/** The player's events: the duration once known, the play button, the next item at the end. */
class PlayerEventListener(private val view: QPlayerView) : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        when (playbackState) {
            Player.STATE_READY -> view.updateProgress()
            Player.STATE_ENDED -> view.playNext()
        }
    }

    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        // The pause icon while playing, the play icon while paused.
        view.m_btnPlay.setImageResource(if (playWhenReady) R.drawable.player_pause else R.drawable.player_play)
    }
}
