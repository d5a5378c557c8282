package app.download;

import Y.H_2;
import Y.g0_2;

import android.view.MotionEvent;
import android.view.View;

import app.playlist.PlaylistAdapter;
import app.playlist.PlaylistHolder;

public final class DragTouchListener implements View.OnTouchListener {
    public final H_2 adapter;
    public final g0_2 holder;
    public final int type;

    public DragTouchListener(H_2 recyclerAdapter, g0_2 itemHolder, int i) {
        this.type = i;
        this.adapter = recyclerAdapter;
        this.holder = itemHolder;
    }

    @Override // android.view.View.OnTouchListener
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        // Type 0 needs an ItemAdapter and a DownloadViewHolder, any other type a PlaylistAdapter
        // and a PlaylistHolder. A mismatch throws ClassCastException.
        switch (this.type) {
            case 0:
                ItemAdapter itemAdapter = (ItemAdapter) this.adapter;
                DownloadViewHolder downloadViewHolder = (DownloadViewHolder) this.holder;
                // Action 0 is ACTION_DOWN. Returning false leaves the touch unconsumed, so other
                // handlers still receive it.
                if (motionEvent.getAction() == 0) {
                    itemAdapter.dragListener.dragHelper.r(downloadViewHolder);
                    return false;
                }
                return false;
            default:
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.adapter;
                PlaylistHolder playlistHolder = (PlaylistHolder) this.holder;
                if (motionEvent.getAction() == 0) {
                    playlistAdapter.dragListener.dragHelper.r(playlistHolder);
                    return false;
                }
                return false;
        }
    }
}
