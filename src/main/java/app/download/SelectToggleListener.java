/*
 * Handles a tap on a row of the main download list. The decision reads mode and editMode from the
 * main activity's m_adapter, reached through the adapter's playlistCache, not from the adapter
 * stored here. In mode 2 outside edit mode, the player view jumps to the item's index found by
 * fileIdx and is shown. In selection mode, the item's flag flips and the activity's bottom bar
 * follows the number of selected items.
 */
package app.download;

import android.view.View;

import app.bridge.PlaylistCache;
import app.support.AppUtils;

import com.valrevan.aosdown.MainActivity;
import com.valrevan.aosdown.player.QPlayerView;

/**
 * A row click plays the item, rejects it, or toggles its selection, depending on the main item
 * adapter's mode and editMode flag.
 */
public final class SelectToggleListener implements View.OnClickListener {
    public final ItemAdapter adapter;
    public final DownloadItem item;

    public SelectToggleListener(ItemAdapter itemAdapter, DownloadItem downloadItem) {
        this.adapter = itemAdapter;
        this.item = downloadItem;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        ItemAdapter itemAdapter = this.adapter;
        DownloadItem downloadItem = this.item;
        // Without a playlistCache, the tap does nothing.
        PlaylistCache playlistCache = itemAdapter.playlistCache;
        if (playlistCache != null) {
            MainActivity mainActivity = playlistCache.activity;
            ItemAdapter mainAdapter = mainActivity.m_adapter;
            int mode = mainAdapter.mode;
            // Selection toggles when mode is 1 or the adapter is in edit mode. Otherwise only
            // mode 2 reacts, by playing the item.
            if (mode != 1 && !mainAdapter.editMode) {
                if (mode == 2) {
                    // An item plays if it has downloaded bytes or if checkExpired returns 0.
                    if (downloadItem.downloadedSize > 0 || downloadItem.checkExpired() == 0) {
                        mainActivity.getPlayerView().playAt(mainActivity.getPlayerView().indexOfFile(downloadItem.fileIdx));
                        QPlayerView playerView = mainActivity.getPlayerView();
                        playerView.setVisibility(View.VISIBLE);
                        // The player is made visible and its m_orien is enabled only after playAt
                        // has been called.
                        playerView.m_orien.enable();
                        return;
                    }
                    AppUtils appUtils = AppUtils.instance;
                    if (appUtils == null) {
                        appUtils = new AppUtils();
                        AppUtils.instance = appUtils;
                    }
                    appUtils.showToast("만료된 콘텐츠 입니다.");
                    return;
                }
                return;
            }
            // The flag flips on this row's item, but the redraw and the count use mainAdapter and
            // its items.
            downloadItem.selected = !downloadItem.selected;
            mainAdapter.notifyDataSetChanged();
            // While the adapter is in edit mode, the bottom bar is left as it is.
            if (!mainAdapter.editMode) {
                // Counts the selected items from index 0 to last. For example, flags true, false,
                // true give 2 and show savelistBottom, while an empty list gives a last of -1,
                // skips the loop and hides the bar.
                int last = mainAdapter.items.size() - 1;
                int selectedCount = 0;
                if (last >= 0) {
                    int k = 0;
                    while (true) {
                        if (mainAdapter.items.get(k).selected) {
                            selectedCount++;
                        }
                        if (k == last) {
                            break;
                        } else {
                            k++;
                        }
                    }
                }
                if (selectedCount > 0) {
                    mainActivity.savelistBottom.setVisibility(View.VISIBLE);
                    return;
                }
                mainActivity.savelistBottom.setVisibility(View.GONE);
            }
        }
    }
}
