package handler

import android.os.Handler
import android.os.Looper
import android.os.Message
import com.valrevan.aosdown.player.QPlayerView

/**
 * The player's timer: SEND_SEEK refreshes the position once a second, HIDE_CONTROL hides the
 * controls after a tap. kind tells this handler's users apart; the player's timer is kind 2.
 */
class TimerHandler(private val view: QPlayerView, looper: Looper, val kind: Int) : Handler(looper) {
    override fun handleMessage(msg: Message) {
        when (msg.what) {
            view.SEND_SEEK -> view.scheduleSeekUpdate()
            view.HIDE_CONTROL -> view.setControlsVisible(false, true)
        }
    }
}
