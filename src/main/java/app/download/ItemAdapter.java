/*
 * Binds the list screen's rows from one of two lists. getItemCount swaps items between the
 * player's list and the download list, so the mode takes effect at the next count pass, which
 * refresh triggers. Each bind stamps the row's index into its item, collapses rows that isShown
 * rejects, and wires the row's buttons to listeners carrying the adapter, the item and an action
 * kind. Callers set mode, category or editMode and then call refresh to rebind every row.
 */
package app.download;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.bridge.Holder;
import app.bridge.PlaylistCache;

import com.valrevan.aosdown.MainActivity;
import com.valrevan.aosdown.R;

import java.util.ArrayList;

/**
 * Rows of the list screen. Mode 0 shows the items not yet saved (status other than 4), mode 1 the
 * saved ones (status 4), mode 2 the player's list. Every item of the list has a row, so a row's
 * position is the item's index (item.position); rows outside the mode or the category are hidden.
 */
public final class ItemAdapter extends RecyclerView.Adapter<DownloadViewHolder> {
    /**
     * Matched exactly against item.category, so an item whose category is none of these, null
     * included, counts as 기타.
     */
    private static final String[] NAMED_CATEGORIES = {"영화", "드라마", "동영상", "애니", "유아"};

    public final Context context;
    private final ArrayList<DownloadItem> downloads;
    /**
     * Holds whichever list getItemCount last chose; onBindViewHolder indexes into it by position.
     */
    public ArrayList<DownloadItem> items;
    public int mode = 0;
    public String category = "전체";
    public boolean editMode = false;
    public boolean idle = false;
    public PlaylistCache playlistCache;
    public Holder touchHelperHolder;
    /**
     * Height of the row layout as inflated; a shown row gets it back after it was collapsed to 0
     * while hidden.
     */
    private int rowHeight = ViewGroup.LayoutParams.WRAP_CONTENT;

    public ItemAdapter(MainActivity activity, ArrayList<DownloadItem> downloads) {
        this.context = activity;
        this.downloads = downloads;
        this.items = downloads;
    }

    public final void refresh() {
        notifyDataSetChanged();
    }

    // The rows follow the mode: the player's list in mode 2, else the download list
    @Override
    public final int getItemCount() {
        this.items = this.mode == 2 ? ((MainActivity) this.context).getPlayerView().getM_playList() : this.downloads;
        return this.items.size();
    }

    @Override
    public final DownloadViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        DownloadViewHolder holder = new DownloadViewHolder(parent);
        // Every holder comes from the same row layout, so the height read from any one of them
        // serves all shown rows.
        this.rowHeight = holder.itemView.getLayoutParams().height;
        return holder;
    }

    @Override
    public final void onBindViewHolder(DownloadViewHolder holder, int position) {
        DownloadItem item = this.items.get(position);
        // Stamped on every bind, hidden rows included, so item.position matches the item's index
        // in the current list.
        item.position = position;
        boolean shown = isShown(item);
        ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
        // A hidden row is both GONE and zero height, so it leaves no gap in the list.
        params.height = shown ? this.rowHeight : 0;
        holder.itemView.setLayoutParams(params);
        holder.itemView.setVisibility(shown ? View.VISIBLE : View.GONE);
        if (!shown) {
            return;
        }
        // The thumbnail is read from the cache folder under the item's fileIdx, e.g.
        // <cacheDir>/123 for fileIdx 123.
        holder.thumbnail.setImage(this.context.getCacheDir().getAbsolutePath() + "/" + item.fileIdx);
        // The adult mark shows for Y, y or 1; any other value, null included, hides it.
        holder.adult.setVisibility("Y".equalsIgnoreCase(item.adult) || "1".equals(item.adult) ? View.VISIBLE : View.GONE);
        // While rows can be selected (edit mode, or the saved list), the check shows on selected rows
        View selector = holder.itemView.findViewById(R.id.itemselector);
        // Unselected rows keep their space with INVISIBLE; outside edit mode and the saved list
        // the selector is GONE.
        selector.setVisibility(this.editMode || this.mode == 1 ? (item.selected ? View.VISIBLE : View.INVISIBLE) : View.GONE);
        selector.setSelected(item.selected);
        holder.itemView.setOnClickListener(new SelectToggleListener(this, item));
        holder.itemOrder.setVisibility(View.VISIBLE);
        holder.itemOrder.setOnTouchListener(new DragTouchListener(this, holder, 0));
        // The saved mark shows only in modes 1 and 2, and only on items with status 4.
        holder.iconDownload.setVisibility(this.mode != 0 && item.status == 4 ? View.VISIBLE : View.GONE);
        holder.btnDownPlay.setVisibility(this.mode == 0 ? View.VISIBLE : View.GONE);
        holder.btnSavePlay.setVisibility(this.mode == 0 ? View.GONE : View.VISIBLE);
        if (this.mode == 0) {
            holder.downloadView.setVisibility(View.VISIBLE);
            holder.saveView.setVisibility(View.GONE);
            holder.downTitle.setText(item.fileName);
            holder.downInfo.setText(item.getCategoryLabel());
            holder.downProgress.setMax(100);
            // Progress is a percentage capped at 100, e.g. 30 of 120 bytes gives 25; a file size
            // of 0 or less gives 0 instead of dividing by zero.
            holder.downProgress.setProgress(item.fileSize > 0 ? (int) Math.min(100L, item.downloadedSize * 100 / item.fileSize) : 0);
            // Status 2 or 3 counts as running, and the stop button then takes the download
            // button's place.
            boolean running = item.status == 2 || item.status == 3;
            holder.btnDown.setVisibility(running ? View.GONE : View.VISIBLE);
            holder.btnStop.setVisibility(running ? View.VISIBLE : View.GONE);
            holder.btnDown.setOnClickListener(new ButtonActionListener(this, item, holder, 0));
            holder.btnStop.setOnClickListener(new ButtonActionListener(this, item, holder, 1));
            holder.btnDownPlay.setOnClickListener(new ItemActionClickListener(this, item, position, 2));
        } else {
            holder.downloadView.setVisibility(View.GONE);
            // Rows are recycled across modes, so the download-only buttons are hidden here
            // explicitly.
            holder.btnDown.setVisibility(View.GONE);
            holder.btnStop.setVisibility(View.GONE);
            holder.saveView.setVisibility(View.VISIBLE);
            holder.saveTitle.setText(item.fileName);
            holder.saveInfo.setText(item.getCategoryLabel());
            // The play button's action kind is 0 in the player's list and 1 in the saved list; the
            // download list's play button uses 2.
            holder.btnSavePlay.setOnClickListener(new ItemActionClickListener(this, item, position, this.mode == 2 ? 0 : 1));
        }
    }

    // The mode's status rule and the category filter; 기타 is none of the five named categories
    private boolean isShown(DownloadItem item) {
        // Mode 0 drops saved items and mode 1 keeps only them; mode 2 has no status rule.
        if (this.mode == 0 && item.status == 4 || this.mode == 1 && item.status != 4) {
            return false;
        }
        if ("전체".equals(this.category)) {
            return true;
        }
        if ("기타".equals(this.category)) {
            for (String named : NAMED_CATEGORIES) {
                if (named.equals(item.category)) {
                    return false;
                }
            }
            return true;
        }
        // Any other category needs an exact match, so an item with a null category is hidden here.
        return this.category.equals(item.category);
    }
}
