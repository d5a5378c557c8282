/*
 * Holds one ItemTouchHelper reference in a final field and has no behaviour of its own.
 */
package app.bridge;

import androidx.recyclerview.widget.ItemTouchHelper;

public final class Holder {
    public final ItemTouchHelper touchHelper;

    public Holder(ItemTouchHelper touchHelper) {
        this.touchHelper = touchHelper;
    }
}
