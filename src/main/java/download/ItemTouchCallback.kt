package download

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import app.bridge.PlaylistCache
import playerui.PlaylistAdapter
import java.util.Collections

/**
 * Reorders the player's list while a row is dragged by its handle, then finds the playing index
 * again and saves the list when the row is dropped.
 */
class ItemTouchCallback(private val adapter: PlaylistAdapter) : ItemTouchHelper.Callback() {
    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        return makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0)
    }

    // Drags start only from the handle (DragTouchListener).
    override fun isLongPressDragEnabled(): Boolean = false

    override fun isItemViewSwipeEnabled(): Boolean = false

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        val from = viewHolder.bindingAdapterPosition
        val to = target.bindingAdapterPosition
        if (from < 0 || to < 0) return false
        Collections.swap(adapter.items, from, to)
        adapter.notifyItemMoved(from, to)
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        adapter.callback?.playerView?.findPlayingIndex()
        if (PlaylistCache.instance == null) {
            PlaylistCache.instance = PlaylistCache()
        }
        PlaylistCache.savePlaylist(adapter.items)
        // Rows are bound again so each row's tap plays its new position.
        recyclerView.post { adapter.notifyDataSetChanged() }
    }
}
