/*
 * Dispatches taps on a list row's play controls, with the type picking both the adapter class and
 * the action. Types 0 to 2 expect an ItemAdapter and hand the item and its position to the
 * adapter's playlistCache.playItem. Any other type expects a PlaylistAdapter and plays or selects
 * inside the player's own playlist. Type 2 and the playlist branch first refuse an item that has
 * no downloaded bytes and is expired, showing a toast instead.
 */
package app.download;

import androidx.recyclerview.widget.RecyclerView;

import android.view.View;

import app.bridge.PlaylistCache;
import playerui.PlaylistCallback;
import playerui.PlaylistAdapter;
import app.support.AppUtils;

import com.valrevan.aosdown.player.QPlayerView;

public final class ItemActionClickListener implements View.OnClickListener {
    public final DownloadItem item;
    public final RecyclerView.Adapter adapter;
    public final int type;
    public final int position;

    /**
     * Both constructors store the same four fields; this one accepts any RecyclerView.Adapter,
     * while the other accepts only an ItemAdapter.
     */
    public ItemActionClickListener(DownloadItem downloadItem, RecyclerView.Adapter recyclerAdapter, int position, int type) {
        this.type = type;
        this.item = downloadItem;
        this.adapter = recyclerAdapter;
        this.position = position;
    }

    public ItemActionClickListener(ItemAdapter itemAdapter, DownloadItem downloadItem, int position, int type) {
        this.type = type;
        this.adapter = itemAdapter;
        this.item = downloadItem;
        this.position = position;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.type) {
            // Types 0 and 1 behave the same way and skip the expiry check.
            case 0:
                ItemAdapter itemAdapter = (ItemAdapter) this.adapter;
                DownloadItem downloadItem2 = this.item;
                PlaylistCache playlistCache = itemAdapter.playlistCache;
                // With no playlistCache attached, the click does nothing.
                if (playlistCache != null) {
                    playlistCache.playItem(downloadItem2, this.position);
                    return;
                }
                return;
            case 1:
                ItemAdapter itemAdapter2 = (ItemAdapter) this.adapter;
                DownloadItem downloadItem3 = this.item;
                PlaylistCache playlistCache2 = itemAdapter2.playlistCache;
                if (playlistCache2 != null) {
                    playlistCache2.playItem(downloadItem3, this.position);
                    return;
                }
                return;
            case 2:
                DownloadItem downloadItem4 = this.item;
                ItemAdapter itemAdapter3 = (ItemAdapter) this.adapter;
                // Any downloaded bytes are enough to play: an expired item with downloadedSize 500
                // still plays, while one with 0 bytes and a nonzero checkExpired result is
                // rejected with a toast. Because checkExpired returns 2 for expireDate "-1", such
                // items are also rejected when nothing is downloaded.
                if (downloadItem4.downloadedSize <= 0 && downloadItem4.checkExpired() != 0) {
                    AppUtils appUtils = AppUtils.instance;
                    if (appUtils == null) {
                        appUtils = new AppUtils();
                        AppUtils.instance = appUtils;
                    }
                    appUtils.showToast("만료된 콘텐츠 입니다.");
                    return;
                }
                PlaylistCache playlistCache3 = itemAdapter3.playlistCache;
                if (playlistCache3 != null) {
                    playlistCache3.playItem(downloadItem4, this.position);
                    return;
                }
                return;
            default:
                DownloadItem downloadItem5 = this.item;
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.adapter;
                if (downloadItem5.downloadedSize <= 0 && downloadItem5.checkExpired() != 0) {
                    AppUtils appUtils2 = AppUtils.instance;
                    if (appUtils2 == null) {
                        appUtils2 = new AppUtils();
                        AppUtils.instance = appUtils2;
                    }
                    appUtils2.showToast("만료된 콘텐츠 입니다.");
                    return;
                }
                // Without a callback, the click is ignored.
                PlaylistCallback playerReference = playlistAdapter.callback;
                if (playerReference != null) {
                    QPlayerView qPlayerView = playerReference.playerView;
                    // Edit mode is read from the player view's own playlist adapter, which may not
                    // be the adapter stored here.
                    PlaylistAdapter playlistAdapter2 = qPlayerView.m_playlistAdapter;
                    // In edit mode, a tap toggles the item's selection and redraws the whole list
                    // instead of playing.
                    if (playlistAdapter2.editMode) {
                        downloadItem5.selected = !downloadItem5.selected;
                        playlistAdapter2.notifyDataSetChanged();
                        return;
                    }
                    // position is the index captured when the listener was created, and it is
                    // passed straight to playAt.
                    qPlayerView.playAt(this.position);
                    return;
                }
                return;
        }
    }
}
