package playerui

import com.valrevan.aosdown.player.QPlayerView

/** kind 1: a new item was chosen (its name as the title, rows redrawn); kind 0: rows redrawn. */
class UiUpdateTask(private val view: QPlayerView, private val kind: Int) : Runnable {
    override fun run() {
        if (kind == 1 && view.m_playIdx >= 0 && view.m_playIdx < view.m_playList.size) {
            view.m_title.text = view.m_playList[view.m_playIdx].fileName
        }
        view.m_playlistAdapter.notifyDataSetChanged()
    }
}
