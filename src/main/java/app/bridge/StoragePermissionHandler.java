/*
 * Receives two asynchronous results for the main activity. When an activity result arrives and
 * all-files access is granted, it initialises storage, records permission state 1, appends the
 * saved download items to the activity's list and refreshes the adapter. When a Task<String>
 * completes successfully, its result becomes the activity's deviceToken, which MainActivityTask
 * kind 10 later sends to the web page.
 */
package app.bridge;

import com.google.android.gms.tasks.OnCompleteListener;

import com.google.android.gms.tasks.Task;

import app.storage.Storage;

import app.permission.StoragePermission;

import android.os.Environment;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import app.download.DownloadItem;

import com.valrevan.aosdown.MainActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;

public final class StoragePermissionHandler implements OnCompleteListener<String>, ActivityResultCallback<ActivityResult> {
    public final MainActivity activity;

    public StoragePermissionHandler(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    // Loads the saved download list once all-files access has been granted
    @Override // androidx.activity.result.ActivityResultCallback
    public void onActivityResult(ActivityResult result) {
        MainActivity mainActivity = this.activity;
        Intrinsics.checkNotNullParameter(mainActivity, "this$0");
        // The result object itself is not read; only the current all-files access state decides
        // whether anything is loaded.
        if (Environment.isExternalStorageManager()) {
            Storage storage = Storage.instance;
            if (storage == null) {
                storage = new Storage();
                Storage.instance = storage;
            }
            // Storage is initialised before the permission state is set and the saved list is
            // read.
            storage.init();
            StoragePermission permission = StoragePermission.instance;
            if (permission == null) {
                permission = new StoragePermission();
                StoragePermission.instance = permission;
            }
            // Permission state 1 is the value MainActivityTask kind 0 checks before reading the
            // saved list.
            permission.permissionState = 1;
            if (PlaylistCache.instance == null) {
                PlaylistCache.instance = new PlaylistCache();
            }
            String readList = PlaylistCache.readList();
            // A JSON error stops the loop at the bad entry; items added before it stay in
            // downloadList and the refresh below still runs.
            try {
                JSONArray savedItems = new JSONArray(readList);
                for (int i = 0; i < savedItems.length(); i++) {
                    JSONObject jsonObject = savedItems.getJSONObject(i);
                    DownloadItem downloadItem = new DownloadItem(mainActivity);
                    Intrinsics.checkNotNullExpressionValue(jsonObject, "jsonObject");
                    downloadItem.parseDetail(jsonObject);
                    downloadItem.setDownloadCallback(mainActivity.downloadCallback);
                    // Status 7 items are skipped, as in MainActivityTask kind 0, but no resume
                    // dialog is offered here. Items are appended without clearing downloadList
                    // first.
                    if (downloadItem.status != 7) {
                        mainActivity.downloadList.add(downloadItem);
                    }
                }
            } catch (JSONException e) {
            }
            // m_adapter is used without the uninitialised check, so MainActivityTask kind 0 must
            // already have created it.
            mainActivity.m_adapter.refresh();
        }
    }

    @Override // com.google.android.gms.tasks.OnCompleteListener
    public void onComplete(Task<String> task) {
        MainActivity mainActivity = this.activity;
        Intrinsics.checkNotNullParameter(mainActivity, "this$0");
        Intrinsics.checkNotNullParameter(task, "task");
        // A failed task leaves deviceToken unchanged.
        if (task.isSuccessful()) {
            Object result = task.getResult();
            Intrinsics.checkNotNullExpressionValue(result, "task.result");
            mainActivity.deviceToken = (String) result;
        }
    }
}
