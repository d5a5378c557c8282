/*
 * Routes clicks on the player's playlist panel and control bar by kind, and for any kind other
 * than 0 or 1 by the clicked view's id. Deleting removes rows, finds the playing index again,
 * redraws, saves the list through PlaylistCache and, when the player's listener is a
 * PlaylistCache, posts MainActivityTask kind 16 to its activity. Control clicks first cancel the
 * pending HIDE_CONTROL message. Except after close, picture-in-picture and the list button, they
 * queue it again for 3 s later, so the controls stay up while the user keeps tapping.
 */
package playerui

import android.view.View
import androidx.media3.ui.AspectRatioFrameLayout
import app.bridge.MainActivityTask
import app.bridge.PlaylistCache
import com.valrevan.aosdown.R
import com.valrevan.aosdown.player.QPlayerView

/**
 * kind 0: the playlist panel's edit button; kind 1: its delete button (the checked rows go, but
 * not the playing one); kind 2: every control button of the player.
 */
class PlayerClickListener(private val view: QPlayerView, private val kind: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        when (kind) {
            0 -> view.setEditMode(!view.m_playlistAdapter.editMode)
            1 -> deleteChecked()
            else -> control(v.id)
        }
    }

    private fun deleteChecked() {
        val list = view.m_playList
        // Walking from the end keeps the indexes not yet visited valid after removeAt; a forward
        // loop would skip the row that shifts into a removed slot.
        for (idx in list.size - 1 downTo 0) {
            if (list[idx].selected && !list[idx].ready) list.removeAt(idx)
        }
        // Positions have moved, so the playing one is found again.
        view.findPlayingIndex()
        view.m_playlistAdapter.notifyDataSetChanged()
        if (PlaylistCache.instance == null) {
            PlaylistCache.instance = PlaylistCache()
        }
        PlaylistCache.savePlaylist(list)
        val listener = view.m_playerViewListener
        // Only a PlaylistCache listener has an activity to notify; any other listener, or null,
        // skips the notice.
        if (listener is PlaylistCache) {
            listener.activity.runOnUiThread(MainActivityTask(listener.activity, 16))
        }
    }

    private fun control(id: Int) {
        val timer = view.m_timer
        // Cancelled first so each tap restarts the 3-second countdown instead of stacking hide
        // messages.
        timer.removeMessages(view.HIDE_CONTROL)
        when (id) {
            // Returns before the hide message is queued again, since the player is gone.
            R.id.player_close -> {
                view.stopPlayback()
                view.setFullscreen(false, false)
                view.m_playerViewListener?.hidePlayer()
                return
            }
            // playWhenReady, not the playback state, picks the action, so a buffering player that
            // is meant to play gets paused.
            R.id.player_play -> if (view.m_player.playWhenReady) view.pause() else view.play()
            R.id.player_fastfoward -> view.seekTo(view.currentTime / 1000L + 10L)
            // E.g. at 7 s, 7 - 10 = -3 is clamped to 0.
            R.id.player_rewind -> view.seekTo(Math.max(view.currentTime / 1000L - 10L, 0L))
            R.id.player_prev -> if (view.m_playIdx > 0) view.playAt(view.m_playIdx - 1)
            R.id.player_next -> view.playNext()
            R.id.player_mute -> {
                // Any volume above 0 counts as sound on; unmuting always sets full volume 1, not
                // the earlier level, and the button is selected while muted.
                val mute = view.m_player.volume > 0f
                view.m_player.volume = if (mute) 0f else 1f
                view.m_btnMute.isSelected = mute
            }
            R.id.player_unlock -> {
                // Locks: the controls go and only the lock button answers a tap.
                view.setControlsVisible(false, true)
                view.m_isLock = true
                view.m_btnLock.visibility = View.VISIBLE
            }
            R.id.player_lock -> {
                view.m_isLock = false
                view.m_btnLock.visibility = View.GONE
                view.setControlsVisible(true, true)
            }
            R.id.player_orien -> {
                view.m_orien.mode = 0
                view.setFullscreen(!view.m_isFullScreen, false)
            }
            R.id.player_pip -> {
                view.enterPip()
                return
            }
            R.id.player_view_mode -> {
                // fit, fill, zoom, and round again
                val player = view.m_exoPlayerView
                // FIT goes to FILL, FILL to ZOOM, and ZOOM or any other mode back to FIT.
                player.resizeMode = when (player.resizeMode) {
                    AspectRatioFrameLayout.RESIZE_MODE_FIT -> AspectRatioFrameLayout.RESIZE_MODE_FILL
                    AspectRatioFrameLayout.RESIZE_MODE_FILL -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                    else -> AspectRatioFrameLayout.RESIZE_MODE_FIT
                }
            }
            R.id.btn_player_list -> {
                // The panel stays until it is closed; no hiding is scheduled.
                view.animateList(!view.m_list_controller.isShown)
                return
            }
        }
        timer.sendEmptyMessageDelayed(view.HIDE_CONTROL, 3000L)
    }
}
