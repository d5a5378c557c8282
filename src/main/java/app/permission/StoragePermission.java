package app.permission;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import com.valrevan.aosdown.MainActivity;

/**
 * Storage access: permissionState is 1 once the app may use the storage, else 0.
 */
public final class StoragePermission {
    public static StoragePermission instance;
    public int permissionState;
    public Activity activity;

    // Asks for storage access while it is not granted: all-files access from API 30, the
    // storage permissions (request 1000) before
    public void requestPermission() {
        if (this.permissionState != 0) {
            return;
        }
        if (Build.VERSION.SDK_INT >= 30) {
            if (Environment.isExternalStorageManager()) {
                this.permissionState = 1;
                return;
            }
            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:" + this.activity.getPackageName()));
            ((MainActivity) this.activity).storagePermissionLauncher.launch(intent);
        } else {
            ActivityCompat.requestPermissions(this.activity, new String[]{
                    "android.permission.WRITE_EXTERNAL_STORAGE",
                    "android.permission.READ_EXTERNAL_STORAGE"}, 1000);
        }
    }
}
