package app.storage;

import android.os.Environment;
import android.os.StatFs;

import app.support.AppUtils;

import java.io.File;

/**
 * The storage the app writes to: its root folder and the free bytes left there.
 */
public final class Storage {
    public static Storage instance;
    public String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
    public String externalRoot;

    // Creates the storage folder once access to it is granted
    public void init() {
        File folder = new File(AppUtils.getStoragePath());
        if (!folder.exists()) {
            folder.mkdirs();
        }
    }

    // Free bytes of the storage that holds rootPath (its nearest existing folder)
    public static long availableBytes() {
        Storage storage = instance;
        if (storage == null) {
            storage = new Storage();
            instance = storage;
        }
        File dir = new File(storage.rootPath);
        while (!dir.exists() && dir.getParentFile() != null) {
            dir = dir.getParentFile();
        }
        return new StatFs(dir.getAbsolutePath()).getAvailableBytes();
    }
}
