package playerui

import app.bridge.ToastRunnable
import app.codec.CharUtils
import app.download.DownloadItem
import app.net.UrlTextHelper
import com.valrevan.aosdown.player.QPlayerView
import kotlin.jvm.internal.Ref

/**
 * Asks the server (urlinfo.php through buildInfoUrl) for the item's stream address and hands it
 * to ProgressTask. No answer shows the expiry message; "ERROR" plays nothing.
 */
class DownloadTask(
    private val view: QPlayerView,
    private val item: DownloadItem,
    private val path: Ref.ObjectRef<String>,
    private val kind: Int,
) : Thread() {
    override fun run() {
        val text = UrlTextHelper().fetch(item.buildInfoUrl("stream"))
        val address = CharUtils.decode(text.toCharArray(), text.length)
        if (address == null) {
            view.m_activity.runOnUiThread(ToastRunnable(1))
            return
        }
        if (address == "ERROR") return
        path.element = address
        view.m_activity.runOnUiThread(ProgressTask(view, path, kind))
    }
}
