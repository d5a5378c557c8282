package appcore

import android.view.MotionEvent
import android.view.View
import com.valrevan.aosdown.player.QPlayerView

/**
 * Keeps the touches of the playlist panel (kind 1) from reaching the player's gestures, and keeps
 * the panel open while it is touched.
 */
class ListTouchListener(private val view: QPlayerView, val kind: Int) : View.OnTouchListener {
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        view.m_timer.removeMessages(view.HIDE_CONTROL)
        return true
    }
}
