package app.player;

import app.download.DownloadItem;

// What the player view and the downloads report to the main screen
public interface PlayerViewListener {
    void playItem(DownloadItem item, int position);

    void hidePlayer();

    void scanMediaFile(DownloadItem item);

    void removeItem(DownloadItem item);

    void updateItem(DownloadItem item);
}
