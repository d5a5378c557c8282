package playerui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.bridge.Holder
import app.download.DownloadItem
import app.download.DragTouchListener
import app.download.ItemActionClickListener
import com.valrevan.aosdown.R

/**
 * The rows of the player's list: title, thumbnail, and in edit mode the selection and the drag
 * handle. A tap plays the row or, in edit mode, selects it (ItemActionClickListener type 3).
 */
class PlaylistAdapter(private val context: Context, @JvmField val items: ArrayList<DownloadItem>) :
    RecyclerView.Adapter<PlaylistHolder>() {
    @JvmField var editMode = false
    @JvmField var touchHelperHolder: Holder? = null
    @JvmField var callback: PlaylistCallback? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PlaylistHolder {
        return PlaylistHolder(LayoutInflater.from(context).inflate(R.layout.player_playlist_item, parent, false))
    }

    override fun onBindViewHolder(holder: PlaylistHolder, position: Int) {
        val item = items[position]
        holder.title.text = item.fileName
        // The thumbnail is the image file cached under the item's fileIdx.
        holder.thumbnail.setImage(holder.thumbnail.m_cachedir + "/" + item.fileIdx)
        holder.select.visibility = if (editMode) View.VISIBLE else View.GONE
        holder.select.isChecked = item.selected
        holder.drag.visibility = if (editMode) View.VISIBLE else View.GONE
        holder.itemView.setOnClickListener(ItemActionClickListener(item, this, position, 3))
        holder.drag.setOnTouchListener(DragTouchListener(this, holder, 1))
    }

    override fun getItemCount(): Int = items.size
}
