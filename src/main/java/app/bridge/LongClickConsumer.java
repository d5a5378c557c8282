/*
 * Long-click listener that returns true for every view, consuming each long click without acting
 * on it.
 */
package app.bridge;

import android.view.View;

public final class LongClickConsumer implements View.OnLongClickListener {
    @Override // android.view.View.OnLongClickListener
    public final boolean onLongClick(View view) {
        return true;
    }
}
