/*
 * Runnable that tells the activity's list adapter that the single row at the item's position has
 * changed. PlaylistCache posts it with runOnUiThread. The mode chosen at construction picks the
 * branch. Modes 0 and 1, and any value other than 2 or 3, first refresh the activity's storage
 * info. Modes 2 and 3 only redraw the row. Every branch throws if the activity's adapter field is
 * still null.
 */
package app.bridge;

import androidx.recyclerview.widget.RecyclerView;

import com.valrevan.aosdown.MainActivity;

import app.download.DownloadItem;

import kotlin.jvm.internal.Intrinsics;

public final class AdapterUpdateTask implements Runnable {
    public final MainActivity activity;
    /**
     * Selects the branch in run. PlaylistCache passes 0 from updateItem, 1 from removeItem and 4
     * from scanMediaFile, and 4 lands in the default branch.
     */
    public final int mode;
    public final DownloadItem item;

    public AdapterUpdateTask(MainActivity activity, DownloadItem item, int mode) {
        super();
        this.mode = mode;
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        RecyclerView.Adapter adapter;
        int index;
        switch (this.mode) {
            case 0:
                Intrinsics.checkNotNullParameter(this.activity, "this$0");
                Intrinsics.checkNotNullParameter(this.item, "$item");
                this.activity.updateStorageInfo();
                adapter = this.activity.m_adapter;
                if (adapter != null) {
                    // The item's stored position is used as the adapter index, so it must match
                    // the row the item occupies. A count of 1 limits the redraw to that one row.
                    index = this.item.position;
                    adapter.notifyItemRangeChanged(index, 1);
                    return;
                }
                // Reached only when m_adapter is null. The helper throws, so the throw null after
                // it never runs and only lets the branch end without a return.
                Intrinsics.throwUninitializedPropertyAccessException("m_adapter");
                throw null;

            case 1:
                Intrinsics.checkNotNullParameter(this.activity, "this$0");
                Intrinsics.checkNotNullParameter(this.item, "$item");
                this.activity.updateStorageInfo();
                adapter = this.activity.m_adapter;
                if (adapter != null) {
                    index = this.item.position;
                    adapter.notifyItemRangeChanged(index, 1);
                    return;
                }
                Intrinsics.throwUninitializedPropertyAccessException("m_adapter");
                throw null;

            default:
                Intrinsics.checkNotNullParameter(this.activity, "this$0");
                Intrinsics.checkNotNullParameter(this.item, "$item");
                this.activity.updateStorageInfo();
                adapter = this.activity.m_adapter;
                if (adapter != null) {
                    index = this.item.position;
                    adapter.notifyItemRangeChanged(index, 1);
                    return;
                }
                Intrinsics.throwUninitializedPropertyAccessException("m_adapter");
                throw null;

            case 2:
            case 3:
                // Modes 2 and 3 skip updateStorageInfo and go straight to the row redraw.
                Intrinsics.checkNotNullParameter(this.activity, "this$0");
                Intrinsics.checkNotNullParameter(this.item, "$item");
                adapter = this.activity.m_adapter;
                if (adapter != null) {
                    index = this.item.position;
                    adapter.notifyItemRangeChanged(index, 1);
                    return;
                }
                Intrinsics.throwUninitializedPropertyAccessException("m_adapter");
                throw null;
        }
    }
}
