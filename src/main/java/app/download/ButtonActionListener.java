/*
 * Handles clicks on a download row's start and stop buttons, and the type passed to the
 * constructor picks the branch: type 0 tries to start the item's download and any other type stops
 * it. Both branches go through the adapter's playlistCache to reach the main activity. The stop
 * branch flags the item's FileDownloader as done and reports it through the downloader's listener,
 * and both branches set the idle flag on the activity's m_adapter. Each branch ends by swapping
 * which of the holder's btnDown and btnStop is visible.
 */
package app.download;

import android.view.View;

import app.bridge.FileDownloader;
import app.bridge.PlaylistCache;
import app.support.AppUtils;

import com.valrevan.aosdown.MainActivity;

public final class ButtonActionListener implements View.OnClickListener {
    public final ItemAdapter adapter;
    public final DownloadItem item;
    public final DownloadViewHolder holder;
    /**
     * 0 selects the start branch; every other value selects the stop branch.
     */
    public final int type;

    public ButtonActionListener(ItemAdapter itemAdapter, DownloadItem downloadItem, DownloadViewHolder downloadViewHolder, int type) {
        this.type = type;
        this.adapter = itemAdapter;
        this.item = downloadItem;
        this.holder = downloadViewHolder;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.type) {
            case 0:
                ItemAdapter itemAdapter = this.adapter;
                DownloadItem downloadItem = this.item;
                DownloadViewHolder downloadViewHolder = this.holder;
                PlaylistCache playlistCache = itemAdapter.playlistCache;
                if (playlistCache != null) {
                    // AppUtils.instance is created lazily here on first use, so the login check
                    // never meets a null instance.
                    AppUtils appUtils = AppUtils.instance;
                    if (appUtils == null) {
                        appUtils = new AppUtils();
                        AppUtils.instance = appUtils;
                    }
                    if (appUtils.userLogin) {
                        // Only an item in status 1 is started; an item in any other status gets
                        // the button swap alone.
                        if (downloadItem.status == 1) {
                            MainActivity mainActivity = playlistCache.activity;
                            // When the activity already counts as many pending downloads as its
                            // limit, for example 3 pending with a limit of 3, the item is not
                            // started; its task is flagged done and the listener gets the item
                            // instead.
                            if (mainActivity.countPending() >= mainActivity.limit) {
                                FileDownloader fileDownloader = downloadItem.downloadTask;
                                fileDownloader.done = true;
                                PlaylistCache playlistCache2 = fileDownloader.listener;
                                if (playlistCache2 != null) {
                                    playlistCache2.updateItem(fileDownloader.item);
                                }
                            } else {
                                downloadItem.startWithNetworkCheck();
                                ItemAdapter itemAdapter2 = mainActivity.m_adapter;
                                // idle on the activity's adapter is set true after a start and
                                // false after a stop.
                                itemAdapter2.idle = true;
                            }
                        }
                    } else {
                        AppUtils appUtils2 = AppUtils.instance;
                        if (appUtils2 == null) {
                            appUtils2 = new AppUtils();
                            AppUtils.instance = appUtils2;
                        }
                        // When the user is not logged in, a toast asks them to log in and nothing
                        // is started.
                        appUtils2.showToast("로그인 후 이용해주세요.");
                    }
                }
                // The swap runs on every type-0 click, including when playlistCache is null or
                // nothing was started.
                downloadViewHolder.btnDown.setVisibility(View.GONE);
                downloadViewHolder.btnStop.setVisibility(View.VISIBLE);
                return;
            default:
                ItemAdapter itemAdapter3 = this.adapter;
                DownloadItem downloadItem2 = this.item;
                DownloadViewHolder downloadViewHolder2 = this.holder;
                PlaylistCache playlistCache3 = itemAdapter3.playlistCache;
                if (playlistCache3 != null) {
                    FileDownloader fileDownloader2 = downloadItem2.downloadTask;
                    fileDownloader2.done = true;
                    PlaylistCache playlistCache4 = fileDownloader2.listener;
                    if (playlistCache4 != null) {
                        playlistCache4.updateItem(fileDownloader2.item);
                    }
                    // The flag is set on the activity's m_adapter, which may not be the adapter
                    // this listener holds.
                    ItemAdapter itemAdapter4 = playlistCache3.activity.m_adapter;
                    itemAdapter4.idle = false;
                }
                downloadViewHolder2.btnStop.setVisibility(View.GONE);
                downloadViewHolder2.btnDown.setVisibility(View.VISIBLE);
                return;
        }
    }
}
