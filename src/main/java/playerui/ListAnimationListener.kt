package playerui

import android.view.View
import android.view.animation.Animation
import com.valrevan.aosdown.player.QPlayerView

/** Ends the playlist panel's slide: a panel sliding out is hidden at the end. */
class ListAnimationListener(private val visible: Boolean, private val view: QPlayerView) : Animation.AnimationListener {
    override fun onAnimationStart(animation: Animation) {
    }

    override fun onAnimationEnd(animation: Animation) {
        if (!visible) view.m_list_controller.visibility = View.GONE
        view.m_isAnimating = false
    }

    override fun onAnimationRepeat(animation: Animation) {
    }
}
