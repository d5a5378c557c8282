package app.util;

import androidx.recyclerview.widget.RecyclerView;

// Redraws every row of an adapter on the UI thread
public final class NotifyRunnable implements Runnable {
    public final RecyclerView.Adapter adapter;
    public final int kind;

    public NotifyRunnable(RecyclerView.Adapter adapter, int kind) {
        this.adapter = adapter;
        this.kind = kind;
    }

    @Override
    public final void run() {
        this.adapter.notifyDataSetChanged();
    }
}
