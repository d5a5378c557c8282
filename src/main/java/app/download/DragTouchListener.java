/*
 * Starts dragging a list row when its handle is touched, for either the download list or the
 * player's playlist. The type picks which adapter and holder classes the stored references are
 * cast to. The adapter's touchHelperHolder supplies the ItemTouchHelper whose startDrag moves the
 * row.
 */
package app.download;

import androidx.recyclerview.widget.RecyclerView;

import android.view.MotionEvent;
import android.view.View;

import playerui.PlaylistAdapter;
import playerui.PlaylistHolder;

public final class DragTouchListener implements View.OnTouchListener {
    public final RecyclerView.Adapter adapter;
    public final RecyclerView.ViewHolder holder;
    /**
     * 0 means an ItemAdapter with a DownloadViewHolder, and any other value means a
     * PlaylistAdapter with a PlaylistHolder; a mismatched pair throws ClassCastException on the
     * first touch.
     */
    public final int type;

    public DragTouchListener(RecyclerView.Adapter recyclerAdapter, RecyclerView.ViewHolder itemHolder, int type) {
        this.type = type;
        this.adapter = recyclerAdapter;
        this.holder = itemHolder;
    }

    @Override // android.view.View.OnTouchListener
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        switch (this.type) {
            case 0:
                ItemAdapter itemAdapter = (ItemAdapter) this.adapter;
                DownloadViewHolder downloadViewHolder = (DownloadViewHolder) this.holder;
                // Returning false leaves the touch unconsumed, so other handlers still receive it.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    // Only ACTION_DOWN starts the drag; the ItemTouchHelper follows the later move
                    // and release events itself.
                    itemAdapter.touchHelperHolder.touchHelper.startDrag(downloadViewHolder);
                    return false;
                }
                return false;
            default:
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.adapter;
                PlaylistHolder playlistHolder = (PlaylistHolder) this.holder;
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    playlistAdapter.touchHelperHolder.touchHelper.startDrag(playlistHolder);
                    return false;
                }
                return false;
        }
    }
}
