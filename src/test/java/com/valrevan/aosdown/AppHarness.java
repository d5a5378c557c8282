/*
 * Prepares a Robolectric world in which MainActivity can start: a local portal server serving
 * files from a temporary folder, cleared app singletons, granted storage permissions and all-files
 * access, a chosen free-space figure, and a MediaStore Downloads provider backed by a folder.
 * prepare must run before an activity is built, and start runs it with 100 GB free. The portal is
 * made once per JVM and reused, while the provider's folder and names are reset on every prepare.
 * waitFor lets tests poll for results of background threads while the main looper keeps running.
 */
package com.valrevan.aosdown;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import app.bridge.PlaylistCache;
import app.permission.StoragePermission;
import app.storage.Storage;
import app.support.AppUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import portal.PortalServer;

/** Starts MainActivity as the app starts, with the portal stand-in and a Downloads collection. */
public final class AppHarness {
    /**
     * 2^30 bytes, the unit for free-space sizes.
     */
    public static final long GB = 1L << 30;
    public static PortalServer portal;
    public static Path portalFolder;

    private AppHarness() {
    }

    /** The portal stand-in on this machine, serving stubs/portal/data and two media files. */
    public static synchronized PortalServer portal() throws Exception {
        // Made once and kept in static fields; the method is synchronized so concurrent callers
        // cannot start two servers.
        if (portal == null) {
            portalFolder = Files.createTempDirectory("portal");
            for (String name : new String[] {"catalogue.json", "sample-thumb.png"}) {
                Files.copy(Paths.get("stubs/portal/data", name), portalFolder.resolve(name));
            }
            // Both media files hold the same 300000 bytes from seed 1, so every run serves
            // identical content.
            byte[] media = new byte[300000];
            new Random(1).nextBytes(media);
            Files.write(portalFolder.resolve("sample-movie.mp4"), media);
            Files.write(portalFolder.resolve("sample-show.mp4"), media);
            portal = PortalServer.start(portalFolder);
        }
        return portal;
    }

    /** Clears the app's singletons, grants storage access and sets the free space. */
    public static void prepare(long freeBytes) throws Exception {
        portal();
        // Drops singletons left by an earlier test so state does not carry over.
        AppUtils.instance = null;
        PlaylistCache.instance = null;
        StoragePermission.instance = null;
        Storage.instance = null;
        Shadows.shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE");
        // All-files access: Environment.isExternalStorageManager() asks AppOps about the external storage
        Application app = RuntimeEnvironment.getApplication();
        // Each prepare gets a new, empty temporary directory as external storage.
        ShadowEnvironment.setExternalStorageDirectory(Files.createTempDirectory("sdcard"));
        Shadows.shadowOf((AppOpsManager) app.getSystemService("appops")).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.getApplicationInfo().uid, app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        setFreeSpace(freeBytes);
        // The provider's static folder and names are reset before it is registered under the
        // authority media, the one MediaStore URIs use.
        MediaStand.dir = Files.createTempDirectory("media").toFile();
        MediaStand.names.clear();
        Robolectric.buildContentProvider(MediaStand.class).create("media");
    }

    public static void setFreeSpace(long freeBytes) {
        ShadowStatFs.reset();
        // Stats for / with 4096-byte blocks: 100 GB gives 26214400 free and available blocks and
        // one more in total, so the total always exceeds the free count.
        ShadowStatFs.registerStats("/", (int) (freeBytes / 4096) + 1, (int) (freeBytes / 4096), (int) (freeBytes / 4096));
    }

    /** MainActivity after onCreate and the two-second intro. */
    public static MainActivity start() throws Exception {
        return start(null);
    }

    public static MainActivity start(android.content.Intent intent) throws Exception {
        prepare(100 * GB);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // 2.5 s of main-looper time covers the intro with half a second to spare.
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        return activity;
    }

    /** Runs the main looper until the condition holds or ten seconds pass. */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds with a 50 ms real sleep each, so background threads make progress;
        // the condition is checked once more after the last round.
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }

    /** The Downloads collection of MediaStore, kept in a folder (Robolectric's own takes no video there). */
    public static final class MediaStand extends ContentProvider {
        /**
         * Holds each inserted entry's bytes in a file named by its display name.
         */
        static File dir;
        /**
         * Row ids are positions in this list, so insert returns the new index and openFile maps it
         * back.
         */
        static final List<String> names = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int i = 0; i < names.size(); i++) {
                // Only names equal to the last selection argument match; a query without arguments
                // returns an empty cursor that still has the requested columns.
                if (args != null && names.get(i).equals(args[args.length - 1])) {
                    Object[] row = new Object[projection.length];
                    for (int k = 0; k < projection.length; k++) {
                        String column = projection[k];
                        // _id is the list index, _size the file's current length, and every other
                        // column gets the display name.
                        row[k] = column.equals("_id") ? (Object) (long) i
                                : column.equals("_size") ? (Object) new File(dir, names.get(i)).length() : names.get(i);
                    }
                    cursor.addRow(row);
                }
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // A repeated name is appended again, giving a second id for the same file.
            names.add(values.getAsString("_display_name"));
            return ContentUris.withAppendedId(uri, names.size() - 1);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            File file = new File(dir, names.get((int) ContentUris.parseId(uri)));
            // MODE_CREATE is added so opening a freshly inserted entry for writing creates its
            // file.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode) | ParcelFileDescriptor.MODE_CREATE);
        }
    }
}
