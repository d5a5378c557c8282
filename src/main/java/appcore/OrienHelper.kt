package appcore

import android.content.Context
import android.view.OrientationEventListener
import playerui.OnPlayerListCallback

/**
 * Follows how the device is held and tells the listener when it turns between portrait and
 * landscape. mode 0: fullscreen was asked for by the button (the sensor picks the landscape
 * side); mode 1: the device was turned (the landscape side it is held in is kept).
 */
class OrienHelper(context: Context) : OrientationEventListener(context) {
    @JvmField var mode = 0
    @JvmField var listener: OnPlayerListCallback? = null

    // 0 not known yet, 1 portrait, 2 landscape, 3 reverse landscape
    private var held = 0

    override fun onOrientationChanged(orientation: Int) {
        if (orientation == ORIENTATION_UNKNOWN) return
        val now = when (orientation) {
            in 0..30, in 330..359 -> 1
            in 60..120 -> 3
            in 240..300 -> 2
            else -> return
        }
        if (now == held) return
        val first = held == 0
        held = now
        if (now == 1) {
            // The first reading after enable() only records portrait, so a fullscreen chosen by
            // the button is not undone while the device is still upright.
            if (!first) listener?.onOrientationChanged(false, false)
        } else {
            mode = 1
            listener?.onOrientationChanged(true, now == 3)
        }
    }

    override fun disable() {
        super.disable()
        held = 0
    }
}
