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

/**
 * Caches the views of one download row. Each lookup is cast to the type the layout must use, or
 * construction throws ClassCastException.
 */
public final class DownloadViewHolder extends RecyclerView.ViewHolder {
    public final View btnDummy;
    public final ImageView itemOrder;
    public final TextView saveInfo;
    public final QCashImageView thumbnail;
    public final LinearLayout downloadView;
    public final TextView downTitle;
    public final TextView downInfo;
    public final ProgressBar downProgress;
    public final ImageView btnDown;
    public final ImageView btnDownPlay;
    public final ImageView btnStop;
    public final LinearLayout saveView;
    public final TextView saveTitle;
    public final ImageView btnSavePlay;
    public final ImageView adult;
    public final ImageView iconDownload;

    public DownloadViewHolder(ViewGroup parent) {
        // Inflates the row before the private constructor looks up its views.
        this(createItemView(parent));
    }

    private DownloadViewHolder(View view) {
        super(view);
        View findViewById = view.findViewById(R.id.itemselector);
        ImageView itemSelector = (ImageView) findViewById;
        // An id absent from the layout yields null, which the cast passes, so that field is left
        // null.
        View findViewById2 = view.findViewById(R.id.thumbnail);
        this.thumbnail = (QCashImageView) findViewById2;
        View findViewById3 = view.findViewById(R.id.download_view);
        this.downloadView = (LinearLayout) findViewById3;
        View findViewById4 = view.findViewById(R.id.down_title);
        this.downTitle = (TextView) findViewById4;
        View findViewById5 = view.findViewById(R.id.down_info);
        this.downInfo = (TextView) findViewById5;
        View findViewById6 = view.findViewById(R.id.down_progress);
        this.downProgress = (ProgressBar) findViewById6;
        View findViewById7 = view.findViewById(R.id.btn_down);
        this.btnDown = (ImageView) findViewById7;
        View findViewById8 = view.findViewById(R.id.btn_down_play);
        this.btnDownPlay = (ImageView) findViewById8;
        View findViewById9 = view.findViewById(R.id.btn_stop);
        this.btnStop = (ImageView) findViewById9;
        View findViewById10 = view.findViewById(R.id.save_view);
        this.saveView = (LinearLayout) findViewById10;
        View findViewById11 = view.findViewById(R.id.save_title);
        this.saveTitle = (TextView) findViewById11;
        View findViewById12 = view.findViewById(R.id.save_info);
        TextView textView = (TextView) findViewById12;
        View findViewById13 = view.findViewById(R.id.btn_save_play);
        this.btnSavePlay = (ImageView) findViewById13;
        View findViewById14 = view.findViewById(R.id.itemorder);
        this.itemOrder = (ImageView) findViewById14;
        // btnDummy stays a plain View, so btn_dummy may be any view type.
        View findViewById15 = view.findViewById(R.id.btn_dummy);
        this.btnDummy = findViewById15;
        View findViewById16 = view.findViewById(R.id.adult);
        this.adult = (ImageView) findViewById16;
        View findViewById17 = view.findViewById(R.id.icon_download);
        this.iconDownload = (ImageView) findViewById17;
        this.saveInfo = textView;
    }

    private static View createItemView(ViewGroup viewGroup) {
        // With attachToRoot false, the parent supplies only context and layout params, and the
        // view is not added to it here.
        return LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_download, viewGroup, false);
    }
}
