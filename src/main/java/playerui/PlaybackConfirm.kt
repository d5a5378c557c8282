package playerui

import android.content.DialogInterface
import app.download.DownloadItem
import app.support.AppUtils
import com.valrevan.aosdown.player.QPlayerView
import kotlin.jvm.internal.Ref

/**
 * The "use mobile data" answer of the player: mobile data is allowed from now on and the stream
 * address is fetched.
 */
class PlaybackConfirm(
    private val view: QPlayerView,
    private val item: DownloadItem,
    private val path: Ref.ObjectRef<String>,
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog?.dismiss()
        var utils = AppUtils.instance
        if (utils == null) {
            utils = AppUtils()
            AppUtils.instance = utils
        }
        utils.mobileDataAllowed = true
        DownloadTask(view, item, path, 1).start()
    }
}
