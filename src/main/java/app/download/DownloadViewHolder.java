/*
 * Inflates one row of the download list and keeps references to its views for the adapter and the
 * click listeners. The public constructor inflates item_download against the parent without
 * attaching it, then hands the view to the private constructor. The private constructor looks up
 * each child by id once, so binding does not search the view tree again.
 */
package app.download;

import androidx.recyclerview.widget.RecyclerView;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valrevan.aosdown.R;
import com.valrevan.aosdown.UTIL.QCashImageView;

public final class DownloadViewHolder extends RecyclerView.ViewHolder {
    public final View btnDummy;
    public final ImageView itemOrder;
    public final TextView saveInfo;
    public final QCashImageView thumbnail;
    public final LinearLayout downloadView;
    public final TextView downTitle;
    public final TextView downInfo;
    public final ProgressBar downProgress;
    /**
     * btnDown and btnStop are meant to be shown one at a time, and ButtonActionListener swaps them
     * after each click.
     */
    public final ImageView btnDown;
    public final ImageView btnDownPlay;
    public final ImageView btnStop;
    public final LinearLayout saveView;
    public final TextView saveTitle;
    public final ImageView btnSavePlay;
    public final ImageView adult;
    public final ImageView iconDownload;

    public DownloadViewHolder(ViewGroup parent) {
        this(createItemView(parent));
    }

    private DownloadViewHolder(View view) {
        super(view);
        this.thumbnail = view.findViewById(R.id.thumbnail);
        this.downloadView = view.findViewById(R.id.download_view);
        this.downTitle = view.findViewById(R.id.down_title);
        this.downInfo = view.findViewById(R.id.down_info);
        this.downProgress = view.findViewById(R.id.down_progress);
        this.btnDown = view.findViewById(R.id.btn_down);
        this.btnDownPlay = view.findViewById(R.id.btn_down_play);
        this.btnStop = view.findViewById(R.id.btn_stop);
        this.saveView = view.findViewById(R.id.save_view);
        this.saveTitle = view.findViewById(R.id.save_title);
        this.saveInfo = view.findViewById(R.id.save_info);
        this.btnSavePlay = view.findViewById(R.id.btn_save_play);
        this.itemOrder = view.findViewById(R.id.itemorder);
        this.btnDummy = view.findViewById(R.id.btn_dummy);
        this.adult = view.findViewById(R.id.adult);
        this.iconDownload = view.findViewById(R.id.icon_download);
    }

    private static View createItemView(ViewGroup viewGroup) {
        // attachToRoot is false, so the parent's layout parameters apply while RecyclerView keeps
        // control of adding the row.
        return LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_download, viewGroup, false);
    }
}
