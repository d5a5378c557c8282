package app.download;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;

public final class ItemViewWrapper extends ItemTouchHelper.Callback {
    public final RecyclerView.Adapter wrapped;

    public ItemViewWrapper(RecyclerView.Adapter wrappedAdapter) {
        this.wrapped = wrappedAdapter;
    }

    // Rows move up and down only; nothing is swiped away
    @Override
    public final int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
    }

    // Swaps the two items in the list the rows show and moves the row
    @Override
    public final boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        int from = viewHolder.getAdapterPosition();
        int to = target.getAdapterPosition();
        ArrayList<DownloadItem> items = ((ItemAdapter) this.wrapped).items;
        Collections.swap(items, from, to);
        items.get(from).position = from;
        items.get(to).position = to;
        this.wrapped.notifyItemMoved(from, to);
        return true;
    }

    @Override
    public final void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }

    // Dragging starts from the row's handle (DragTouchListener), not from a long press
    @Override
    public final boolean isLongPressDragEnabled() {
        return false;
    }
}
