/*
 * Saves download and playlist items as JSON files in the app storage folder, looks files up in the
 * downloads media collection, and implements the player callbacks. saveList and savePlaylist write
 * the same sixteen fields per item, to list.json and playlist.json respectively, and readList
 * reads list.json back. updateItem, removeItem and scanMediaFile post AdapterUpdateTask runs to
 * the UI thread. removeItem and scanMediaFile also start the next pending download. The callbacks
 * and queryMediaFile depend on the activity field, which only the one-argument constructor sets.
 */
package app.bridge;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.view.View;

import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import com.valrevan.aosdown.MainActivity;
import com.valrevan.aosdown.player.QPlayerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

import app.download.DownloadItem;
import app.download.ItemAdapter;
import app.io.FileIo;
import app.media.DownloadsUri;
import app.player.PlayerViewListener;
import app.support.AppUtils;

public final class PlaylistCache implements PlayerViewListener {
    public MainActivity activity;

    public PlaylistCache(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Returns the text of list.json in the storage path, or an empty string when that file does
     * not exist.
     */
    public static String readList() {
        if (AppUtils.instance == null) {
            AppUtils.instance = new AppUtils();
        }
        String dir = AppUtils.getStoragePath() + "/" + "list.json";
        File file = new File(dir);
        if (!file.exists()) {
            return "";
        }
        return FileIo.readText(file);
    }

    /**
     * Writes every item as one JSON object into a single array and overwrites list.json with it.
     * An empty list writes an empty array. Any exception, including one from a JSON put or from
     * building the folder path, is swallowed.
     */
    public static void saveList(ArrayList<DownloadItem> itemList) {
        Intrinsics.checkNotNullParameter(itemList, "itemList");
        try {
            JSONArray jsonArray = new JSONArray();
            // count is the last index, so the loop runs from 0 to count inclusive and is skipped
            // for an empty list (count -1). With 3 items it builds objects for k = 0, 1 and 2 and
            // breaks after k == 2.
            int count = itemList.size() - 1;
            if (0 <= count) {
                int k = 0;
                while (true) {
                    JSONObject jsonObj = new JSONObject();
                    jsonObj.put("imgurl", itemList.get(k).imageUrl);
                    jsonObj.put("userid", itemList.get(k).userId);
                    jsonObj.put("boardidx", itemList.get(k).boardIdx);
                    // fileSize and, further down, playTime are stored as their string form rather
                    // than as JSON numbers.
                    jsonObj.put("size", String.valueOf(itemList.get(k).fileSize));
                    jsonObj.put("file_name", itemList.get(k).fileName);
                    jsonObj.put("fileidx", itemList.get(k).fileIdx);
                    jsonObj.put("buyid", itemList.get(k).buyId);
                    jsonObj.put("adult", itemList.get(k).adult);
                    jsonObj.put("expiredate", itemList.get(k).expireDate);
                    jsonObj.put("duration", itemList.get(k).duration);
                    jsonObj.put("w", itemList.get(k).width);
                    jsonObj.put("h", itemList.get(k).height);
                    jsonObj.put("cate", itemList.get(k).category);
                    jsonObj.put("cate2", itemList.get(k).subCategory);
                    jsonObj.put("cursize", itemList.get(k).downloadedSize);
                    jsonObj.put("currentplaytime", String.valueOf(itemList.get(k).playTime));
                    jsonArray.put(jsonObj);
                    if (k == count) {
                        break;
                    }
                    k++;
                }
            }
            String json = jsonArray.toString();
            Intrinsics.checkNotNullExpressionValue(json, "jsonArray.toString()");

            if (AppUtils.instance == null) {
                AppUtils.instance = new AppUtils();
            }
            String dir = AppUtils.getStoragePath() + '/' + "list.json";
            File file = new File(dir);
            // The folder is checked only when the target file is missing, since an existing file
            // means its folder already exists.
            if (!file.exists()) {
                // Make sure the storage folder exists before writing
                if (AppUtils.instance == null) {
                    AppUtils.instance = new AppUtils();
                }
                String storagePath = AppUtils.getStoragePath().toString();
                Intrinsics.checkNotNull(storagePath);
                // Splits the path into everything before its last character and that character,
                // then rejoins them with a trailing slash. For example, /data/x gives the folder
                // /data/x/. An empty path makes substring throw, and the save stops inside the
                // catch.
                int lastIndex = kotlin.text.StringsKt.getLastIndex(storagePath);
                String lastChar = storagePath.substring(lastIndex, storagePath.length());
                Intrinsics.checkNotNullExpressionValue(lastChar, "this as java.lang.String\u2026ing(startIndex, endIndex)");
                String head = storagePath.substring(0, lastIndex);
                Intrinsics.checkNotNullExpressionValue(head, "this as java.lang.String\u2026ing(startIndex, endIndex)");
                File folder = new File(head + lastChar + "/");
                if (!folder.exists()) {
                    folder.mkdirs();
                }
            }
            FileIo.writeText(file, json);
        } catch (Exception e) {
        }
    }

    /**
     * Same as saveList except that the array goes to playlist.json, the file read for the player's
     * playlist.
     */
    public static void savePlaylist(ArrayList<DownloadItem> itemList) {
        Intrinsics.checkNotNullParameter(itemList, "itemList");
        try {
            JSONArray jsonArray = new JSONArray();
            int count = itemList.size() - 1;
            if (0 <= count) {
                int k = 0;
                while (true) {
                    JSONObject jsonObj = new JSONObject();
                    jsonObj.put("imgurl", itemList.get(k).imageUrl);
                    jsonObj.put("userid", itemList.get(k).userId);
                    jsonObj.put("boardidx", itemList.get(k).boardIdx);
                    jsonObj.put("size", String.valueOf(itemList.get(k).fileSize));
                    jsonObj.put("file_name", itemList.get(k).fileName);
                    jsonObj.put("fileidx", itemList.get(k).fileIdx);
                    jsonObj.put("buyid", itemList.get(k).buyId);
                    jsonObj.put("adult", itemList.get(k).adult);
                    jsonObj.put("expiredate", itemList.get(k).expireDate);
                    jsonObj.put("duration", itemList.get(k).duration);
                    jsonObj.put("w", itemList.get(k).width);
                    jsonObj.put("h", itemList.get(k).height);
                    jsonObj.put("cate", itemList.get(k).category);
                    jsonObj.put("cate2", itemList.get(k).subCategory);
                    jsonObj.put("cursize", itemList.get(k).downloadedSize);
                    jsonObj.put("currentplaytime", String.valueOf(itemList.get(k).playTime));
                    jsonArray.put(jsonObj);
                    if (k == count) {
                        break;
                    }
                    k++;
                }
            }
            String json = jsonArray.toString();
            Intrinsics.checkNotNullExpressionValue(json, "jsonArray.toString()");

            if (AppUtils.instance == null) {
                AppUtils.instance = new AppUtils();
            }
            String dir = AppUtils.getStoragePath() + '/' + "playlist.json";
            File file = new File(dir);
            if (!file.exists()) {
                // Make sure the storage folder exists before writing
                if (AppUtils.instance == null) {
                    AppUtils.instance = new AppUtils();
                }
                String storagePath = AppUtils.getStoragePath().toString();
                Intrinsics.checkNotNull(storagePath);
                int lastIndex = kotlin.text.StringsKt.getLastIndex(storagePath);
                String lastChar = storagePath.substring(lastIndex, storagePath.length());
                Intrinsics.checkNotNullExpressionValue(lastChar, "this as java.lang.String\u2026ing(startIndex, endIndex)");
                String head = storagePath.substring(0, lastIndex);
                Intrinsics.checkNotNullExpressionValue(head, "this as java.lang.String\u2026ing(startIndex, endIndex)");
                File folder = new File(head + lastChar + "/");
                if (!folder.exists()) {
                    folder.mkdirs();
                }
            }
            FileIo.writeText(file, json);
        } catch (Exception e) {
        }
    }

    /**
     * In adapter mode 2 the row position is passed straight to playAt, so it must match the
     * player's playlist order. Otherwise the item is appended, played at the index its fileIdx is
     * found at, and the whole playlist is saved.
     */
    @Override
    public void playItem(DownloadItem item, int position) {
        MainActivity activity = this.activity;
        ItemAdapter adapter = activity.m_adapter;
        if (adapter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("m_adapter");
            throw null;
        }
        boolean playAt;
        if (adapter.mode == 2) {
            playAt = activity.getPlayerView().playAt(position);
        } else {
            activity.getPlayerView().addToPlaylist(item);
            // The index is looked up after the add, so it is wherever addToPlaylist left an entry
            // with this fileIdx.
            playAt = activity.getPlayerView().playAt(activity.getPlayerView().indexOfFile(item.fileIdx));
            if (PlaylistCache.instance == null) {
                PlaylistCache.instance = new PlaylistCache();
            }
            PlaylistCache.savePlaylist(activity.getPlayerView().getM_playList());
        }

        // Task 19 is queued whichever branch ran. The player is then shown, with its orientation
        // listener on, only when playAt returns false.
        activity.runOnUiThread(new MainActivityTask(activity, 19));
        if (!playAt) {
            QPlayerView player = activity.getPlayerView();
            player.setVisibility(View.VISIBLE);
            player.m_orien.enable();
        }

    }

    /**
     * Hides the player and turns off its orientation listener. It then saves the activity's
     * download list, not the playlist, to list.json.
     */
    @Override
    public void hidePlayer() {
        MainActivity activity = this.activity;
        QPlayerView player = activity.getPlayerView();
        player.setVisibility(View.GONE);
        player.m_orien.disable();
        if (PlaylistCache.instance == null) {
            PlaylistCache.instance = new PlaylistCache();
        }
        PlaylistCache.saveList(activity.downloadList);
    }

    /**
     * Reports downloadDir/fileName to the media scanner as video/mp4. It then refreshes the row
     * with mode 4, which also refreshes storage info, and starts the next pending download.
     */
    @Override
    public void scanMediaFile(DownloadItem item) {
        Intrinsics.checkNotNullParameter(item, "item");
        AppUtils util = AppUtils.instance;
        if (util == null) {
            util = new AppUtils();
            AppUtils.instance = util;
        }
        File file = null;
        file = new File(item.downloadDir, item.fileName);
        MainActivity context = null;
        // The scanner uses the context held by AppUtils, not this.activity. If that context was
        // never set, the method throws before refreshing the row or starting another download.
        context = util.m_context;
        if (context != null) {
            MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, new String[]{"video/mp4"}, null);
            MainActivity activity = this.activity;
            activity.runOnUiThread(new AdapterUpdateTask(activity, item, 4));
            activity.startNextPending();
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("m_context");
            throw null;
        }
    }

    /**
     * Refreshes the row (mode 1 also refreshes storage info) and moves on to the next pending
     * download. No list entry is removed here.
     */
    @Override
    public void removeItem(DownloadItem item) {
        Intrinsics.checkNotNullParameter(item, "item");
        MainActivity activity = this.activity;
        activity.runOnUiThread(new AdapterUpdateTask(activity, item, 1));
        activity.startNextPending();
    }

    /**
     * Refreshes the item's row and the storage info. Unlike removeItem and scanMediaFile, it
     * starts no further download.
     */
    @Override
    public void updateItem(DownloadItem item) {
        Intrinsics.checkNotNullParameter(item, "item");
        MainActivity activity = this.activity;
        activity.runOnUiThread(new AdapterUpdateTask(activity, item, 0));
    }

    // Looks a file up in the downloads collection and returns its size or its content URI
    public String queryMediaFile(String fileName, boolean withSize) {
        Intrinsics.checkNotNullParameter(fileName, "pFileName");
        new ContentValues();

        // The size column is requested only when withSize is set, because only then is it read.
        String[] projection = withSize ? new String[]{"_id", "_display_name", "_size"} : new String[]{"_id", "_display_name"};
        // list.json and playlist.json are matched by display name alone. Any other name must also
        // have a relative path containing the fixed folder pattern. Both conditions use LIKE, so %
        // or _ in fileName act as wildcards.
        boolean isListFile = fileName.equals("list.json") | fileName.equals("playlist.json");
        String searchCondition;
        String[] selectionArgs = null;
        if (!isListFile) {
            searchCondition = "relative_path LIKE?AND _display_name LIKE?";
            String[] firstArray = new String[]{"%ValreVan%"};
            String[] secondArray = new String[]{fileName};

            // The two one-element arrays are joined into {folder pattern, fileName}, matching the
            // order of the two ? placeholders.
            Object[] thirdArray = Arrays.copyOf(firstArray, firstArray.length + 1);
            System.arraycopy(secondArray, 0, thirdArray, firstArray.length, 1);
            selectionArgs = (String[])thirdArray;
        } else {
            searchCondition = "_display_name LIKE?";
            selectionArgs = new String[]{fileName};
        }

        Context context = this.activity;
        if (context == null) {
            Intrinsics.throwUninitializedPropertyAccessException("m_context");
            throw null;
        }
        // Results are sorted newest first by modification time, so when several rows match, only
        // the most recently modified one is used.
        Cursor cursor = context.getContentResolver().query(DownloadsUri.getUri(), projection, searchCondition, selectionArgs, "date_modified DESC");

        String size = "";
        if (cursor != null && cursor.moveToFirst()) {
            Uri uri;
            try {
                int id_idx = cursor.getColumnIndexOrThrow("_id");
                int name_idx = cursor.getColumnIndexOrThrow("_display_name");
                long _id = cursor.getLong(id_idx);
                cursor.getString(name_idx);
                if (withSize) {
                    int size_idx = cursor.getColumnIndexOrThrow("_size");
                    long bytes = cursor.getLong(size_idx);
                    size = String.valueOf(bytes);
                }
                // The content URI is the collection URI with the row id appended. For example, id
                // 42 yields the collection URI followed by /42.
                uri = ContentUris.withAppendedId(DownloadsUri.getUri(), _id);
            } catch (Throwable throwable) {
                // On any failure the cursor is closed and the exception is rethrown to the caller.
                try {
                    throw throwable;
                }
                finally {
                    CloseableKt.closeFinally(cursor, throwable);
                }
            }
            CloseableKt.closeFinally(cursor, (Throwable)null);
            cursor.close();
            // Returns the size in bytes as text when withSize is set and the content URI string
            // otherwise. No match or a null cursor gives an empty string.
            if (withSize) {
                return size.toString();
            }
            return String.valueOf(uri);
        }
        if (cursor != null) {
            cursor.close();
        }
        return "";
    }

    /**
     * Leaves activity null. The shown code creates instances this way only to fill the static
     * instance field before calling the static save methods.
     */
    public PlaylistCache() {

    }

    /**
     * Shared instance, created lazily by callers. The static save methods do not read it.
     */
    public static PlaylistCache instance;
}
