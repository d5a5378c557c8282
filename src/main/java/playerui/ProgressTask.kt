package playerui

import com.valrevan.aosdown.player.QPlayerView
import kotlin.jvm.internal.Ref

/**
 * Sets the player's source to path and starts it. kind 0: a file on disk; kind 1: the stream
 * address from the server, which holds the whole file, so no part limit applies.
 */
class ProgressTask(private val view: QPlayerView, private val path: Ref.ObjectRef<String>, private val kind: Int) : Runnable {
    override fun run() {
        if (kind == 1) view.m_isFullLoaded = true
        view.setVideoSrc(path.element)
    }
}
