package app.bridge;

import androidx.recyclerview.widget.ItemTouchHelper;

public final class Holder {
    public final ItemTouchHelper state;

    public Holder(ItemTouchHelper state) {
        this.state = state;
    }
}
