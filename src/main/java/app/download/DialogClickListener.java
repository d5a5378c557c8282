/*
 * Answers the mobile-data confirmation dialog that DownloadItem.startWithNetworkCheck shows, with
 * one instance per button and the type choosing the action. Type 0 dismisses the dialog and marks
 * the item's download task done. Any other type starts a DownloadThread for the item and records
 * that mobile data is allowed.
 */
package app.download;

import android.content.DialogInterface;

import app.bridge.FileDownloader;
import app.bridge.PlaylistCache;
import app.support.AppUtils;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final DownloadItem item;
    public final int type;

    public DialogClickListener(DownloadItem downloadItem, int type) {
        this.type = type;
        this.item = downloadItem;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.type) {
            case 0:
                if (dialogInterface != null) {
                    dialogInterface.dismiss();
                }
                FileDownloader fileDownloader = this.item.downloadTask;
                // Marking the task done and then calling updateItem lets the listener refresh the
                // row for this item.
                fileDownloader.done = true;
                PlaylistCache playlistCache = fileDownloader.listener;
                if (playlistCache != null) {
                    playlistCache.updateItem(fileDownloader.item);
                }
                break;
            default:
                new DownloadThread(this.item, 1).start();
                if (dialogInterface != null) {
                    dialogInterface.dismiss();
                }
                AppUtils appUtils = AppUtils.instance;
                if (appUtils == null) {
                    appUtils = new AppUtils();
                    AppUtils.instance = appUtils;
                }
                // Once mobileDataAllowed is set, later startWithNetworkCheck calls skip the dialog
                // and start directly.
                appUtils.mobileDataAllowed = true;
                break;
        }
    }
}
