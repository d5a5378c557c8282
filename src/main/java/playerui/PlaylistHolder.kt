/*
 * Looks up the four views of a playlist row once, when the holder is made, so binding only sets
 * values; each lookup uses !!, so a layout lacking any of these ids fails at creation.
 */
package playerui

import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valrevan.aosdown.R
import com.valrevan.aosdown.UTIL.QCashImageView

/** One row of the player's list (layout player_playlist_item). */
class PlaylistHolder(view: View) : RecyclerView.ViewHolder(view) {
    val select: CheckBox = view.findViewById<CheckBox>(R.id.playlist_item_select)!!
    val thumbnail: QCashImageView = view.findViewById<QCashImageView>(R.id.playlist_item_thumbnail)!!
    val title: TextView = view.findViewById<TextView>(R.id.playlist_item_title)!!
    val drag: ImageView = view.findViewById<ImageView>(R.id.playlist_item_drag)!!
}
