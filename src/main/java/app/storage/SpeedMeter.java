package app.storage;

import android.os.Environment;
import android.os.StatFs;

import app.support.AppUtils;

import java.io.File;

/**
 * The storage the app writes to: its root folder and the free bytes left there.
 */
public final class SpeedMeter {
    public static SpeedMeter instance;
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
        SpeedMeter meter = instance;
        if (meter == null) {
            meter = new SpeedMeter();
            instance = meter;
        }
        File dir = new File(meter.rootPath);
        while (!dir.exists() && dir.getParentFile() != null) {
            dir = dir.getParentFile();
        }
        return new StatFs(dir.getAbsolutePath()).getAvailableBytes();
    }
}
