package playerui

import android.view.animation.Animation
import com.valrevan.aosdown.player.QPlayerView

/** Ends the double-tap animation: the faded time text is cleared. */
class UiUpdateListener(private val view: QPlayerView) : Animation.AnimationListener {
    override fun onAnimationStart(animation: Animation) {
    }

    override fun onAnimationEnd(animation: Animation) {
        view.m_isDoubleTap = false
        if (!view.m_isInfoMode) view.setInfoText("")
    }

    override fun onAnimationRepeat(animation: Animation) {
    }
}
