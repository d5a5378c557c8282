package playerui

import android.widget.SeekBar
import com.valrevan.aosdown.player.QPlayerView

/** The seek bar (seconds): the time follows the thumb, and the player seeks when it is let go. */
class PlayerSeekListener(private val view: QPlayerView) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        if (fromUser) view.setSeek(progress)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
        view.m_isSeekTouch = true
        view.m_timer.removeMessages(view.HIDE_CONTROL)
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        view.m_isSeekTouch = false
        view.seekTo(seekBar.progress.toLong())
        view.m_timer.sendEmptyMessageDelayed(view.HIDE_CONTROL, 3000L)
    }
}
