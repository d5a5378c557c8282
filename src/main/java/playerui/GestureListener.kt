package playerui

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import com.valrevan.aosdown.player.QPlayerView

/**
 * Feeds the player's touches to GestureHandler; when a drag ends, QPlayerView.handleSingleTap
 * applies its seek (or just ends a volume or brightness drag).
 */
class GestureListener(private val view: QPlayerView, context: Context, handler: GestureHandler) {
    private val detector = GestureDetector(context, handler)

    fun onTouchEvent(event: MotionEvent): Boolean {
        val handled = detector.onTouchEvent(event)
        val action = event.actionMasked
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && view.m_isTouchMoved) {
            view.m_isTouchMoved = false
            QPlayerView.handleSingleTap(view)
        }
        return handled
    }
}
