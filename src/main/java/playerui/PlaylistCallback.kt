package playerui

import com.valrevan.aosdown.player.QPlayerView

/**
 * The player's playlist callback: rows reach the player through playerView. As OrienHelper's
 * listener it turns fullscreen on and off as the device turns.
 */
class PlaylistCallback(@JvmField val playerView: QPlayerView) : OnPlayerListCallback {
    override fun onOrientationChanged(fullscreen: Boolean, reverse: Boolean) {
        val view = playerView
        // Nothing is chosen yet, or the picture-in-picture window keeps its own layout.
        if (view.m_playIdx < 0 || view.m_playIdx >= view.m_playList.size || view.m_isPipmode) return
        view.setFullscreen(fullscreen, reverse)
    }
}
