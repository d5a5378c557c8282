package playerui

import android.view.GestureDetector
import android.view.MotionEvent
import com.valrevan.aosdown.player.QPlayerView

/**
 * The player's gestures. A drag picks its kind once: sideways seeks (m_curSeek, in ms, applied by
 * QPlayerView.handleSingleTap when the finger lifts), up and down changes the volume on the right
 * half and the brightness on the left half. A double tap moves 10 s back on the left half and
 * 10 s on on the right half; a single tap ends in QPlayerView.handleSingleTap.
 */
class GestureHandler(private val view: QPlayerView) : GestureDetector.SimpleOnGestureListener() {
    override fun onDown(e: MotionEvent): Boolean {
        view.m_touchX = e.x.toInt()
        view.m_touchY = e.y.toInt()
        view.m_isTouchMoved = false
        view.m_isVolumeMode = false
        view.m_isBrightMode = false
        view.m_isSeekMode = false
        view.m_curSeek = 0
        view.m_startVolume = view.curVolume
        view.m_startBright = view.currentBright
        return true
    }

    override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
        if (view.m_isLock || view.width == 0 || view.height == 0) return true
        val dx = e2.x - view.m_touchX
        val dy = view.m_touchY - e2.y
        if (!view.m_isSeekMode && !view.m_isVolumeMode && !view.m_isBrightMode) {
            if (Math.abs(dx) > Math.abs(dy)) {
                view.m_isSeekMode = true
            } else if (view.m_touchX > view.width / 2) {
                view.m_isVolumeMode = true
            } else {
                view.m_isBrightMode = true
            }
        }
        view.m_isTouchMoved = true
        if (view.m_isSeekMode) {
            // The whole width is 100 seconds.
            view.m_curSeek = (dx * 100000f / view.width).toLong()
            var target = view.currentTime / 1000L + view.m_curSeek / 1000L
            if (target < 0L) target = 0L
            if (target > view.m_seekBar.max) target = view.m_seekBar.max.toLong()
            val move = Math.abs(view.m_curSeek / 1000L)
            val sign = if (view.m_curSeek < 0) "-" else "+"
            view.setInfoText(String.format("  %02d:%02d  \n  [ %s %02d:%02d ]  \n", target / 60, target % 60, sign, move / 60, move % 60))
        } else if (view.m_isVolumeMode) {
            // The whole height is the whole volume range.
            var volume = view.m_startVolume + (dy * view.maxVolume / view.height).toInt()
            if (volume < 0) volume = 0
            if (volume > view.maxVolume) volume = view.maxVolume
            view.setCurVol(volume)
            view.m_isTouchHandled = true
            view.setInfoText(String.format("  %d  \n  [ 볼륨 ]  \n", volume))
        } else {
            // The whole height is 100 percent; 0 would mean "no change" to setBright.
            var bright = view.m_startBright + (dy * 100 / view.height).toInt()
            if (bright < 1) bright = 1
            if (bright > 100) bright = 100
            view.setBright(bright)
            view.m_isTouchHandled = true
            view.setInfoText(String.format("  %d%%  \n  [ 밝기 ]  \n", bright))
        }
        return true
    }

    override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
        QPlayerView.handleSingleTap(view)
        return true
    }

    override fun onDoubleTap(e: MotionEvent): Boolean {
        if (view.m_isLock) return true
        view.m_isDoubleTap = true
        val forward = e.x > view.width / 2
        var target = view.currentTime / 1000L + if (forward) 10L else -10L
        if (target < 0L) target = 0L
        view.seekTo(target)
        view.setDoubletabAnimation(forward)
        return true
    }
}
