package app.support

import android.view.MotionEvent
import android.view.View
import com.valrevan.aosdown.UTIL.QImageButton

/**
 * The pressed look of a QImageButton: its m_img_down image while pressed when it has one, else a
 * dimmed button. The touch is not consumed, so the click still happens.
 */
class ButtonTouchListener(private val button: QImageButton, val kind: Int) : View.OnTouchListener {
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        if (button.m_isDisabled) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                if (button.m_img_down != 0) button.setImageResource(button.m_img_down) else button.alpha = 0.5f
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (button.m_img_down != 0) button.setImageResource(button.m_img_normal)
                button.alpha = 1f
            }
        }
        return false
    }
}
