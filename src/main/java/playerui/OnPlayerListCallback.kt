package playerui

/**
 * What the player's OrienHelper reports: the device was turned to landscape (fullscreen on;
 * reverse for the reverse side) or back to portrait (fullscreen off).
 */
interface OnPlayerListCallback {
    fun onOrientationChanged(fullscreen: Boolean, reverse: Boolean)
}
