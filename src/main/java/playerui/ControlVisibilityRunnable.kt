package playerui

import android.view.View
import com.valrevan.aosdown.player.QPlayerView

/** Shows or hides the player's controls (kind 0). */
class ControlVisibilityRunnable(private val view: QPlayerView, private val visible: Boolean, val kind: Int) : Runnable {
    override fun run() {
        view.m_default_controller.visibility = if (visible) View.VISIBLE else View.GONE
    }
}
