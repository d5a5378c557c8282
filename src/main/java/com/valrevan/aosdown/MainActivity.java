/*
 * Hosts the app's single screen: a web page, a video player and a list of downloads. onCreate does
 * the setup in order. It fills the shared Storage, AppUtils, PlaylistCache and StoragePermission
 * singletons, binds the views and click listeners, configures and loads the WebView, and then
 * restores the player playlist. downloadList is the in-memory download queue. It is grown by
 * mergeDownloadList and onRequestPermissionsResult, and startNextPending starts entries while
 * countPending stays under limit. Lifecycle and picture-in-picture callbacks pause, resume or
 * resize the player and register a broadcast receiver for the picture-in-picture action buttons
 * only while that mode is active.
 */
package com.valrevan.aosdown;

import app.permission.StoragePermission;

import app.callback.ValueCallback;

import androidx.core.hardware.display.DisplayManagerCompat;

import androidx.media3.exoplayer.ExoPlayer;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;

import app.receiver.MediaControlReceiver;

import app.storage.Storage;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.RemoteAction;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Rational;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.recyclerview.widget.RecyclerView;

import app.bridge.BackCallback;
import app.bridge.CategoryClickListener;
import app.bridge.DeferredAction;
import app.bridge.JsBridge;
import app.bridge.ListActionClickListener;
import app.bridge.LongClickConsumer;
import app.bridge.MainActivityTask;
import app.bridge.PlaylistCache;
import app.bridge.StoragePermissionHandler;
import app.bridge.TaskThread;

import app.download.DownloadItem;
import app.download.ItemAdapter;

import app.support.AppUtils;

import app.codec.CharUtils;

import app.webcallback.WebCallbacks;

import app.webclient.AppWebViewClient;

import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.valrevan.aosdown.player.QPlayerView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.media3.ui.PlayerView;

import androidx.core.content.ContextCompat;

public final class MainActivity extends AppCompatActivity {
    /**
     * Cap on concurrent entries: startNextPending starts another item only while countPending, the
     * number of entries with status 2 or 3, is below this value of 3.
     */
    public final int limit;
    public boolean pending;

    public String deviceToken;
    /**
     * Filled in onCreate from Settings.Secure.ANDROID_ID; it stays empty until then.
     */
    public String androidId;

    public AppWebViewClient webClient;
    public WebChromeClient chromeClient;

    public WebView webView;
    public QPlayerView playerView;

    /**
     * Set to this in onCreate and returned by getContextActivity, so that getter returns null if
     * called before onCreate.
     */
    public MainActivity activity;

    public LinearLayout introLayout;
    public LinearLayout downsaveView;
    public LinearLayout savelistBottom;
    public View decorView;

    public TextView m_main_title;
    public TextView storageInfo;
    public ImageView storageWarningIcon;
    public TextView storageWarningText;

    public Button m_btn_downlist;
    public Button m_btn_savelist;
    public Button m_btn_playlist;
    public ImageView savelistCloseButton;
    public Button savelistEditButton;
    public Button savelistDelButton;
    public LinearLayout savelistDelLayout;
    public Button savelistPlayAllButton;
    public Button savelistSelCancelButton;

    public MediaControlReceiver mediaReceiver;

    public TextView btnCataAll;
    public TextView btnCataMovie;
    public TextView btnCataDrama;
    public TextView btnCataVideo;
    public TextView btnCataAni;
    public TextView btnCataKid;
    public TextView btnCataEtc;

    public final CategoryClickListener categoryClickListener;
    public ItemAdapter m_adapter;


    public RecyclerView m_recyclerView;

    /**
     * Shared download queue in list order. Merges and the permission callback append to it, and
     * countPending and startNextPending scan it from index 0.
     */
    public final ArrayList<DownloadItem> downloadList;

    /**
     * Three separate PlaylistCache objects, each bound to this activity: playerListener is handed
     * to the player view in onCreate, and downloadCallback is attached to every DownloadItem this
     * class creates.
     */
    public final PlaylistCache cache;
    public final WebCallbacks webCallbacks;
    public final PlaylistCache playerListener;
    public final PlaylistCache downloadCallback;

    public final BackCallback backDispatcher;
    /**
     * Both launchers are registered in the constructor because registerForActivityResult must be
     * called before the activity reaches the STARTED state.
     */
    public final ActivityResultLauncher<Intent> storagePermissionLauncher;
    public final ActivityResultLauncher<String> notificationPermissionLauncher;


    /**
     * Runs before onCreate, so it only builds listeners and registers result launchers; no view or
     * context-dependent work is possible yet.
     */
    public MainActivity() {
        this.limit = 3;
        this.downloadList = new ArrayList();
        this.deviceToken = "";
        this.androidId = "";
        ActivityResultContracts.StartActivityForResult storageContract = new ActivityResultContracts.StartActivityForResult();
        StoragePermissionHandler storageCallback = new StoragePermissionHandler(this);
        this.storagePermissionLauncher = registerForActivityResult(storageContract, storageCallback);

        ActivityResultContracts.RequestPermission notificationContract = new ActivityResultContracts.RequestPermission();
        ValueCallback notificationCallback = new ValueCallback(25);
        this.notificationPermissionLauncher = registerForActivityResult(notificationContract, notificationCallback);

        this.categoryClickListener = new CategoryClickListener(this, 0);

        this.cache = new PlaylistCache(this);
        this.webCallbacks = new WebCallbacks();
        this.playerListener = new PlaylistCache(this);
        this.downloadCallback = new PlaylistCache(this);
        this.backDispatcher = new BackCallback(this);
    }

    /**
     * Shows free space in a human-readable unit and toggles the low-space warning. The Storage
     * singleton is created first because availableBytes is a static call on it.
     */
    public final void updateStorageInfo() {
        String formattedSize;
        Storage storage = Storage.instance;
        if (storage == null) {
            Storage.instance = new Storage();
        }
        if (Storage.instance == null) {
            Storage.instance = new Storage();
        }
        long freeBytes = Storage.availableBytes();
        // Zero or negative space takes this branch, which avoids log10 of a non-positive number
        // and shows a bare "0" with no unit.
        if (freeBytes <= 0) {
            formattedSize = "0";
        } else {
            String[] units = {"B", "kB", "MB", "GB", "TB"};
            // Picks the 1024-power unit. For example, 1,572,864 bytes gives log10 ratio 2.06,
            // truncated to 2, so the value is 1,572,864 / 1024² = 1.5, shown as "1.5 MB".
            int digitGroups = (int) (Math.log10((double) freeBytes) / Math.log10(1024.0));
            formattedSize = new DecimalFormat("#,##0.#").format(freeBytes / Math.pow(1024.0, (double) digitGroups)) + " " + units[digitGroups];
        }
        this.storageInfo.setText("저장가능 공간 " + formattedSize + "  ");
        // The warning is hidden only above 1,073,741,824 bytes (1024³); at exactly that amount or
        // below, both warning views are shown.
        if (freeBytes > 1073741824L) {
            this.storageWarningIcon.setVisibility(View.GONE);
            this.storageWarningText.setVisibility(View.GONE);
        } else {
            this.storageWarningIcon.setVisibility(View.VISIBLE);
            this.storageWarningText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Switches the list adapter into or out of edit mode. When edit mode ends, the list being
     * edited is persisted, and every row's selected flag is cleared.
     */
    public final void setEditMode(final boolean editmode) {
        ItemAdapter itemAdapter = m_adapter;
        itemAdapter.editMode = editmode;
        itemAdapter.refresh();
        ArrayList<DownloadItem> list = downloadList;
        if (editmode) {
            this.savelistEditButton.setText("완료");
            this.savelistDelLayout.setVisibility(View.VISIBLE);
            this.savelistPlayAllButton.setText("전체선택");
            this.savelistBottom.setVisibility(View.VISIBLE);
        } else {
            this.savelistEditButton.setText("편집");
            // Adapter mode 2 edits the player's playlist, so that list is saved; any other mode
            // saves downloadList. The static save calls expect PlaylistCache.instance to exist,
            // hence the lazy creation.
            itemAdapter = m_adapter;
            if (itemAdapter.mode == 2) {
                if (PlaylistCache.instance == null) {
                    PlaylistCache.instance = new PlaylistCache();
                }
                PlaylistCache.savePlaylist(this.getPlayerView().getM_playList());
            } else {
                if (PlaylistCache.instance == null) {
                    PlaylistCache.instance = new PlaylistCache();
                }
                PlaylistCache.saveList(list);
            }
            this.savelistDelLayout.setVisibility(View.GONE);
            this.savelistPlayAllButton.setText("재생");
            this.savelistBottom.setVisibility(View.GONE);
        }
        // Clears selection on the same list chosen by mode. The loop visits indexes 0 through last
        // inclusive and skips an empty list because last is then -1.
        itemAdapter = m_adapter;
        if (itemAdapter.mode == 2) {
            int last = this.getPlayerView().getM_playList().size() - 1;
            if (last >= 0) {
                int k = 0;
                while (true) {
                    this.getPlayerView().getM_playList().get(k).selected = false;
                    if (k == last) {
                        break;
                    }
                    k++;
                }
            }
        } else {
            int last = list.size() - 1;
            if (last >= 0) {
                int k = 0;
                while (true) {
                    list.get(k).selected = false;
                    if (k == last) {
                        break;
                    }
                    k++;
                }
            }
        }
        // Task code 3 runs on the UI thread after the adapter and flags are updated.
        runOnUiThread(new MainActivityTask(this, 3));
    }

    /**
     * Keeps content laid out inside the system bars and makes sure the status and navigation bars
     * are shown.
     */
    public final void setupSystemUi() {
        View content = findViewById(android.R.id.content);

        ViewCompat.setOnApplyWindowInsetsListener(content, new ValueCallback(23));

        // API 30 and later use the insets controller; older versions fall back to the deprecated
        // decor view flag.
        if (Build.VERSION.SDK_INT >= 30) {
            WindowCompat.setDecorFitsSystemWindows(this.getWindow(), true);
            WindowInsetsController controller = this.getWindow().getInsetsController();
            if (controller != null) {
                controller.show(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
            }
        } else {
            this.decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
    }

    /**
     * Shows the download/save panel in place of the web page. If storage permission has not been
     * recorded yet, it only requests permission and shows nothing.
     */
    public final void showDownloadList(final boolean scrolltop) {
        StoragePermission permission = StoragePermission.instance;
        if (permission == null) {
            permission = new StoragePermission();
            StoragePermission.instance = permission;
        }

        // permissionState 0 means neither storage permission was found granted in onCreate or in
        // the permission result callback.
        if (permission.permissionState == 0) {
            permission =  StoragePermission.instance;
            if (permission == null) {
                permission = new StoragePermission();
                StoragePermission.instance = permission;
            }
            permission.requestPermission();
        } else {
            updateStorageInfo();

            // A reset leaves edit mode, marks the first category button as selected and sets the
            // adapter's category back to the label used for all items, matching the colors set in
            // onCreate.
            if (scrolltop) {
                setEditMode(false);
                btnCataAll.setTextColor(getContextActivity().getColor(R.color.category_selected));

                btnCataMovie.setTextColor(getContextActivity().getColor(R.color.category_unselected));
                btnCataDrama.setTextColor(getContextActivity().getColor(R.color.category_unselected));
                btnCataVideo.setTextColor(getContextActivity().getColor(R.color.category_unselected));
                btnCataAni.setTextColor(getContextActivity().getColor(R.color.category_unselected));
                btnCataKid.setTextColor(getContextActivity().getColor(R.color.category_unselected));
                btnCataEtc.setTextColor(getContextActivity().getColor(R.color.category_unselected));

                this.m_adapter.category = "전체";
                this.runOnUiThread(new MainActivityTask(this, 1));
            }
            // Task code 2 is posted on every call, whether or not a reset happened.
            this.runOnUiThread(new MainActivityTask(this, 2));

            // The WebView is hidden and the bottom edit bar is hidden; the list panel becomes the
            // visible content.
            getWebView().setVisibility(View.GONE);

            this.downsaveView.setVisibility(View.VISIBLE);
            this.savelistBottom.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the picture-in-picture parameters with one action button and the current video's
     * aspect ratio. Any exception is caught, so a bad index or non-numeric size leaves the
     * previous parameters in place.
     */
    public final void updatePipActions(final int iconResId, final String title, final int controlType, final int requestCode) {
        PendingIntent intentbroadcast;

        try {
            // Width and height are strings on the playlist item; a zero in either skips the
            // update, which keeps Rational from getting a zero term.
            if (Integer.parseInt(getPlayerView().getM_playList().get(getPlayerView().getM_playIdx()).width) != 0 &&
                    Integer.parseInt(getPlayerView().getM_playList().get(getPlayerView().getM_playIdx()).height) != 0) {
                ArrayList<RemoteAction> actions = new ArrayList<>();

                if (Build.VERSION.SDK_INT >= 31) {
                    // The broadcast carries controlType as an extra, and requestCode keeps
                    // PendingIntents with the same action distinct, so different buttons don't
                    // overwrite each other.
                    intentbroadcast = PendingIntent.getBroadcast(this, requestCode, new Intent("media_control")
                            .putExtra("control_type", controlType), PendingIntent.FLAG_IMMUTABLE);
                } else {
                    intentbroadcast = PendingIntent.getBroadcast(this, requestCode, new Intent("media_control")
                            .putExtra("control_type", controlType), PendingIntent.FLAG_IMMUTABLE);
                }

                Icon icon = Icon.createWithResource(this, iconResId);

                actions.add(new RemoteAction(icon, title, title, intentbroadcast));

                // For example, width "1920" and height "1080" give Rational(1920, 1080), a 16:9
                // picture-in-picture window.
                Rational rational = new Rational(
                        Integer.parseInt(getPlayerView().getM_playList().get(getPlayerView().getM_playIdx()).width),
                        Integer.parseInt(getPlayerView().getM_playList().get(getPlayerView().getM_playIdx()).height));

                // Ratio and actions are set on the player's shared builder before the final build
                // is passed to setPictureInPictureParams.
                getPlayerView().getMPictureInPictureParamsBuilder().setAspectRatio(rational).build();
                getPlayerView().getMPictureInPictureParamsBuilder().setActions(actions);
                this.setPictureInPictureParams(getPlayerView().getMPictureInPictureParamsBuilder().build());
            }
        } catch (Exception e) {}
    }

    /**
     * Setup order matters here: the singletons are filled before the views that use them, views
     * are looked up before listeners are attached, and the playlist loads only after the player
     * view is bound.
     */
    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        activity = this;
        // Tied to this activity's lifecycle, so the dispatcher drops the callback automatically
        // when the activity is destroyed.
        getOnBackPressedDispatcher().addCallback(this, backDispatcher);

        Storage storage = Storage.instance;
        if (storage == null) {
            storage = new Storage();
            Storage.instance = storage;
        }

        // On API 30 and later, the download root is an app-private file path; older versions use
        // the external storage root.
        if (Build.VERSION.SDK_INT >= 30) {
            storage.rootPath = (this.getFileStreamPath("Download")).toString();
        } else {
            storage.rootPath = (Environment.getExternalStorageDirectory().getAbsolutePath()).toString();
        }

        // Look through the mount table for a writable external storage path.
        HashSet<String> mountPaths = new HashSet<>();
        String mountOutput = "";
        try {
            // Runs the mount command and reads its whole output as UTF-8 text; a failure leaves
            // mountOutput empty, so no external path is found.
            Process process = new ProcessBuilder(new String[0]).command("mount").redirectErrorStream(true).start();
            process.waitFor();
            InputStream inputStream = process.getInputStream();
            byte[] buffer = new byte[1024];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                mountOutput = mountOutput + new String(buffer, 0, read, StandardCharsets.UTF_8);
            }
            inputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Lines containing "asec" are skipped; the rest must match the case-insensitive media_rw …
        // storage … sdcardfs … rw pattern.
        for (String line : mountOutput.split("\n")) {
            String lowerLine = line.toLowerCase(Locale.ROOT);
            if (!lowerLine.contains("asec")) {
                Pattern sdcardPattern = Pattern.compile("(?i).*media_rw.*(storage).*(sdcardfs).*rw.*");
                if (sdcardPattern.matcher(line).matches()) {
                    // From a matching line, every space-separated token that starts with "/" and
                    // contains neither "vold" nor "/mnt/" is a candidate path.
                    for (String part : line.split(" ")) {
                        if (part.startsWith("/")) {
                            if (!part.toLowerCase(Locale.ROOT).contains("vold")) {
                                if (!part.toLowerCase(Locale.ROOT).contains("/mnt/")) {
                                    mountPaths.add(part);
                                }
                            }
                        }
                    }
                }
            }
        }
        // HashSet order is unspecified, so with several candidates any one of them becomes
        // externalRoot; with none it is null.
        Iterator<String> pathIterator = mountPaths.iterator();
        String externalRoot;
        if (pathIterator.hasNext()) {
            externalRoot = pathIterator.next();
        } else {
            externalRoot = null;
        }
        storage.externalRoot = externalRoot;
        // An existing check file keeps externalRoot and leaves the block at once. Otherwise
        // externalRoot is cleared when the file cannot be created, whether creation returns false
        // or throws.
        checkRoot: {
            if (externalRoot != null) {
                // Drop the external path if the check file can't be created there.
                File checkFile = new File(storage.externalRoot + "/Android/Data/com.valrevan.aosdown/check");
                if (checkFile.exists()) {
                    break checkRoot;
                }
                try {
                    if (!checkFile.createNewFile()) {
                        storage.externalRoot = null;
                    }
                } catch (IOException e) {
                    storage.externalRoot = null;
                }
            }
            // Reached only when externalRoot was null or the check file had to be created; the
            // exists shortcut skips these StatFs calls.
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath().toString());
            stat.getBlockSizeLong();
            stat.getBlockCountLong();
        }

        AppUtils apputils = AppUtils.instance;
        if (apputils == null) {
            apputils = new AppUtils();
            AppUtils.instance = apputils;
        }

        // AppUtils keeps this activity as its context; the screen size and tablet flag below are
        // read through it.
        apputils.m_context = this;
        (this.getCacheDir().getAbsolutePath()).toString();

        if (Build.VERSION.SDK_INT >= 30) {
            Display display = DisplayManagerCompat.getInstance(apputils.m_context).getDisplay(0);
            Context screenContext = apputils.m_context.createDisplayContext(display);
            apputils.screenWidth = screenContext.getResources().getDisplayMetrics().widthPixels;
            apputils.screenHeight = screenContext.getResources().getDisplayMetrics().heightPixels;
        } else {
            DisplayMetrics displayMetrics =  new DisplayMetrics();
            apputils.m_context.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            apputils.screenWidth = displayMetrics.widthPixels;
            apputils.screenHeight = displayMetrics.heightPixels;
        }

        AppCompatActivity context = apputils.m_context;

        // A device counts as a tablet when its screen layout size class is LARGE or XLARGE.
        boolean large = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE;
        boolean xlarge = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
        apputils.isTablet = large | xlarge;

        // On tablets, width and height are swapped, so later code that uses screenWidth gets the
        // other dimension.
        if (apputils.isTablet) {
            int temp = apputils.screenHeight;
            apputils.screenHeight = apputils.screenWidth;
            apputils.screenWidth = temp;
        }

        apputils.prefs = apputils.m_context.getSharedPreferences("setting", Context.MODE_PRIVATE);

        // Each setting is read with its default (usedata true, the other three false) and written
        // straight back, so every key exists in the "setting" file after the first launch.
        apputils.useData = apputils.prefs.getBoolean("usedata", true);
        apputils.prefs.edit().putBoolean("usedata", apputils.useData).commit();
        apputils.useKid = apputils.prefs.getBoolean("usekid", false);
        apputils.prefs.edit().putBoolean("usekid", apputils.useKid).commit();
        apputils.usePush = apputils.prefs.getBoolean("usepush", false);
        apputils.prefs.edit().putBoolean("usepush", apputils.usePush).commit();
        apputils.userLogin = apputils.prefs.getBoolean("userlogin", false);
        apputils.prefs.edit().putBoolean("userlogin", apputils.userLogin).commit();
        PlaylistCache playlistCache = PlaylistCache.instance;
        if (playlistCache == null) {
            playlistCache = new PlaylistCache();
            PlaylistCache.instance = playlistCache;
        }
        // PlaylistCache and StoragePermission keep this activity as their reference activity from
        // here on.
        playlistCache.activity = this;

        StoragePermission permission = StoragePermission.instance;
        if (permission == null) {
            permission = new StoragePermission();
            StoragePermission.instance = permission;
        }

        permission.activity = this;
        // permissionState becomes 1 if either WRITE or READ external storage is already granted;
        // otherwise it keeps its current value.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ContextCompat.checkSelfPermission(permission.activity, "android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
                permission.permissionState = 1;
            }
        }
        else {
            permission.permissionState = 1;
        }

        if (Build.VERSION.SDK_INT >= 30) {
            if (StoragePermission.instance == null) {
                StoragePermission.instance = new StoragePermission();
            }
        }

        StoragePermission instance = StoragePermission.instance;
        if (instance == null) {
            instance = new StoragePermission();
            StoragePermission.instance = instance;
        }

        // requestPermission is called on every creation, whatever permissionState was set to
        // above.
        instance.requestPermission();
        this.androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        this.introLayout = findViewById(R.id.intro_layout);

        this.decorView = this.getWindow().getDecorView();

        this.playerView = findViewById(R.id.player_view);
        // playerListener receives the player's callbacks from here on.
        this.getPlayerView().setOnPlayerListener(this.playerListener);

        this.webView = findViewById(R.id.main_webview);
        this.downsaveView = findViewById(R.id.downsave_view);
        this.savelistBottom = findViewById(R.id.savelist_bottom);
        this.m_main_title = findViewById(R.id.main_title);
        this.storageInfo = findViewById(R.id.storage_info);
        this.storageWarningIcon = findViewById(R.id.storage_warning_icon);
        this.storageWarningText = findViewById(R.id.storage_warning_text);
        this.btnCataAll = findViewById(R.id.btn_cata_all);
        this.btnCataMovie = findViewById(R.id.btn_cata_movie);
        this.btnCataDrama = findViewById(R.id.btn_cata_drama);
        this.btnCataVideo = findViewById(R.id.btn_cata_video);
        this.btnCataAni = findViewById(R.id.btn_cata_ani);
        this.btnCataKid = findViewById(R.id.btn_cata_kid);
        this.btnCataEtc = findViewById(R.id.btn_cata_etc);

        // Initialize categories.
        btnCataAll.setOnClickListener(categoryClickListener);
        // All seven category buttons share one listener, which has to tell them apart by the
        // clicked view.
        btnCataMovie.setOnClickListener(categoryClickListener);
        btnCataDrama.setOnClickListener(categoryClickListener);
        btnCataVideo.setOnClickListener(categoryClickListener);
        btnCataAni.setOnClickListener(categoryClickListener);
        btnCataKid.setOnClickListener(categoryClickListener);
        btnCataEtc.setOnClickListener(categoryClickListener);

        // Set the initial category text colors.
        btnCataAll.setTextColor(getContextActivity().getColor(R.color.category_selected));
        btnCataMovie.setTextColor(getContextActivity().getColor(R.color.category_unselected));
        btnCataDrama.setTextColor(getContextActivity().getColor(R.color.category_unselected));
        btnCataVideo.setTextColor(getContextActivity().getColor(R.color.category_unselected));
        btnCataAni.setTextColor(getContextActivity().getColor(R.color.category_unselected));
        btnCataKid.setTextColor(getContextActivity().getColor(R.color.category_unselected));
        btnCataEtc.setTextColor(getContextActivity().getColor(R.color.category_unselected));

        this.m_btn_downlist = findViewById(R.id.btn_downlist);
        this.m_btn_savelist = findViewById(R.id.btn_savelist);
        this.m_btn_playlist = findViewById(R.id.btn_playlist);
        this.savelistCloseButton = findViewById(R.id.btn_savelist_close);
        this.savelistEditButton = findViewById(R.id.btn_savelist_edit);
        this.savelistDelButton = findViewById(R.id.btn_savelist_del);
        this.savelistDelLayout = findViewById(R.id.layout_savelist_del);
        this.savelistPlayAllButton = findViewById(R.id.btn_savelist_playall);
        this.savelistSelCancelButton = findViewById(R.id.btn_savelist_cancel);

        // Initialize button bindings.
        m_btn_downlist.setOnClickListener(new ListActionClickListener(this, 0));
        // One ListActionClickListener per button; the second argument (0 to 7) selects the action
        // each one performs.
        m_btn_savelist.setOnClickListener(new ListActionClickListener(this, 1));
        m_btn_playlist.setOnClickListener(new ListActionClickListener(this, 2));
        savelistCloseButton.setOnClickListener(new ListActionClickListener(this, 3));
        savelistEditButton.setOnClickListener(new ListActionClickListener(this, 4));
        savelistDelButton.setOnClickListener(new ListActionClickListener(this, 5));
        savelistPlayAllButton.setOnClickListener(new ListActionClickListener(this, 6));
        savelistSelCancelButton.setOnClickListener(new ListActionClickListener(this, 7));

        // Any exception during WebView setup is caught here, so token fetch, the notification
        // prompt and playlist loading still run.
        try {
            this.webView = findViewById(R.id.main_webview);
            AppWebViewClient appwebviewclient = new AppWebViewClient();
            appwebviewclient.activity = this;
            appwebviewclient.callbacks = this.webCallbacks;

            this.webClient = appwebviewclient;

            // History, cache and form data are cleared before each load, and LOAD_NO_CACHE below
            // keeps pages from being served from the cache.
            this.getWebView().clearHistory();
            this.getWebView().clearCache(true);
            this.getWebView().clearFormData();

            this.getWebView().getSettings().setUseWideViewPort(true);
            this.getWebView().getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            this.getWebView().getSettings().setLoadWithOverviewMode(true);
            this.getWebView().getSettings().setSupportMultipleWindows(true);
            this.getWebView().getSettings().setCacheMode(android.webkit.WebSettings.LOAD_NO_CACHE);
            this.getWebView().getSettings().setBuiltInZoomControls(false);

            this.getWebView().getSettings().setJavaScriptEnabled(true);
            this.getWebView().getSettings().setGeolocationEnabled(true);

            this.getWebView().getSettings().setDomStorageEnabled(true);
            this.getWebView().getSettings().setAllowContentAccess(true);

            // Mixed content is blocked, so HTTP resources inside an HTTPS page don't load.
            this.getWebView().getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            this.getWebView().getSettings().setTextZoom(100);

            final CookieManager cookiemanager = CookieManager.getInstance();
            cookiemanager.setAcceptCookie(true);
            // Third-party cookies are accepted for this WebView only, on top of the global cookie
            // switch.
            cookiemanager.setAcceptThirdPartyCookies(this.getWebView(), true);

            this.getWebView().setWebViewClient(this.webClient);
            this.chromeClient = new WebChromeClient();
            this.getWebView().setWebChromeClient(this.chromeClient);
            this.getWebView().setOnLongClickListener(new LongClickConsumer());

            String userAgent =  this.getWebView().getSettings().getUserAgentString(); // get web view's original webview user agent

            // The marker is appended to the WebView's default user agent string, which server-side
            // pages can use to detect requests from this app.
            userAgent = userAgent + "TOTODOWNVERSION_1_ __TOTODOWN_ANDROID__"; // append the app's user agent marker
            this.getWebView().getSettings().setUserAgentString(userAgent);

            this.getWebView().loadUrl("https://m.fileportal.example/android/aos_main.php");
            // Exposes JsBridge to page JavaScript under the name valrevan_aos.
            this.getWebView().addJavascriptInterface(new JsBridge(this), "valrevan_aos");
        } catch (Exception e) { }

        // Run a FirebaseMessaging task and attach a listener to its result.
        FirebaseMessaging messaging;
        // Fetches the messaging token asynchronously; tokenListener gets the result when the task
        // completes.
        synchronized (FirebaseMessaging.class) {
            messaging = FirebaseMessaging.getInstance();
        }

        Task<String> tokenTask = messaging.getToken();

        StoragePermissionHandler tokenListener = new StoragePermissionHandler(this);
        tokenTask.addOnCompleteListener(tokenListener);

        // Ask for the notification permission on Android 13 and later.
        if (Build.VERSION.SDK_INT >= 33) {
            // Asks only on API 33 and later, only when the permission is not yet granted, and only
            // when no rationale is needed; otherwise nothing is shown.
            if (ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                boolean showRationale = this.shouldShowRequestPermissionRationale("android.permission.POST_NOTIFICATIONS");
                if (!showRationale) {
                    this.notificationPermissionLauncher.launch("android.permission.POST_NOTIFICATIONS");
                }
            }
        }

        // Restores the saved playlist into the player once the player view and its listener are in
        // place.
        this.getPlayerView().loadPlaylist();
        // Task code 0 runs on the main thread 2000 ms after creation.
        Looper looper = Looper.getMainLooper();
        (new Handler(looper)).postDelayed(new MainActivityTask(this, 0), 2000L);
        this.setupSystemUi();
    }

    /**
     * Removes the back callback when the activity is destroyed.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Cancel everything registered for the back-press callback.
        this.backDispatcher.remove();
    }

    /**
     * Handles deep links that use the VIEW action and reads the idx and str query parameters. Any
     * exception is caught and ignored.
     */
    public final void handleIntent(final Intent intent) {
        try {
            if ("android.intent.action.VIEW".equals(intent != null ? intent.getAction() : null)) {
                Uri uri = intent != null ? intent.getData() : null;
                String idx = uri != null ? uri.getQueryParameter("idx") : null;
                String str;
                if (uri != null) {
                    str = uri.getQueryParameter("str");
                } else {
                    str = null;
                }

                // A non-empty str marks the user as logged in and persists that flag. The WebView
                // then loads the auto-login page with str URL-encoded.
                if (str != null && !"".equals(str)) {
                    AppUtils apputils = AppUtils.instance;
                    if (apputils == null) {
                        apputils = new AppUtils();
                        AppUtils.instance = apputils;
                    }

                    apputils.userLogin = true;
                    // prefs is assigned in onCreate, so this path expects onCreate to have run
                    // first.
                    SharedPreferences userloginpref = apputils.prefs;

                    userloginpref.edit().putBoolean("userlogin", apputils.userLogin).commit();
                    this.getWebView().loadUrl("https://m.fileportal.example/android/login.auto.php?str=" + Uri.encode(str));
                }

                // The worker thread starts for every VIEW intent, even when idx is null.
                TaskThread taskthread = new TaskThread(this, idx);
                taskthread.start();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Re-delivered intents go through the same deep-link handling.
     */
    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        this.handleIntent(intent);
    }

    /**
     * Leaving the screen while video plays switches to picture-in-picture instead of stopping.
     */
    @Override
    public final void onPause() {
        super.onPause();
        ExoPlayer player = getPlayerView().m_player;
        if (player.isPlaying()) {
            getPlayerView().enterPip();
        }
        else {
            // Otherwise the GL surface, if the player uses one, is paused along with playback, and
            // orientation tracking is disabled; onResume reverses this.
            QPlayerView view = getPlayerView();
            PlayerView exoplayerview = view.m_exoPlayerView;
            View surface = exoplayerview.getVideoSurfaceView();
            if (surface instanceof GLSurfaceView) {
                ((GLSurfaceView) surface).onPause();
            }
            view.pause();
            view.m_orien.disable();
        }
    }

    /**
     * Entering picture-in-picture hides the controls and registers the action-button receiver;
     * leaving undoes both and restores the layout.
     */
    @Override
    public final void onPictureInPictureModeChanged(final boolean isInPictureInPictureMode, final Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        if (isInPictureInPictureMode) {
            getPlayerView().setControlsVisible(false, true);
            // Outside fullscreen, the player is stretched to fill the small window and the WebView
            // is hidden.
            if (!getPlayerView().m_isFullScreen) {
                ViewGroup.LayoutParams layoutparam = getPlayerView().getLayoutParams();
                layoutparam.width = ViewGroup.LayoutParams.MATCH_PARENT;
                layoutparam.height = ViewGroup.LayoutParams.MATCH_PARENT;
                getWebView().setVisibility(View.GONE);
            }

            // Listens for the "media_control" broadcasts sent by the PendingIntents built in
            // updatePipActions. It exists only while in this mode and is set back to null on exit.
            mediaReceiver = new MediaControlReceiver(this, 1);
            registerReceiver(mediaReceiver, new IntentFilter("media_control"), Context.RECEIVER_EXPORTED);

            if (getPlayerView().m_player.isPlaying()) {
                getPlayerView().play();
            }
            getPlayerView().setM_isPipmode(true);
        } else {

            // Back in the normal layout, the player height is restored to 16:9 of screenWidth. For
            // example, 1080 × 9 / 16 gives 607 after integer division.
            if (!getPlayerView().m_isFullScreen) {
                ViewGroup.LayoutParams layoutparam = getPlayerView().getLayoutParams();
                getWebView().setVisibility(View.VISIBLE);
                layoutparam.width = ViewGroup.LayoutParams.MATCH_PARENT;
                AppUtils apputils = AppUtils.instance;
                if (apputils == null) {
                    apputils = new AppUtils();
                    AppUtils.instance = apputils;
                }
                layoutparam.height = apputils.screenWidth * 9 / 16;
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            } else {
                // A fullscreen player is put back into fullscreen instead of being resized.
                getPlayerView().setFullscreen(true, false);
            }

            // Pairs with the registration on entry; mediaReceiver must be non-null here for this
            // call to succeed.
            unregisterReceiver(mediaReceiver);
            mediaReceiver = null;
            getPlayerView().setM_isPipmode(false);
        }

    }

    /**
     * Handles request code 1000. Only a granted first result continues, which enables storage and
     * reloads the saved download list.
     */
    @Override
    public final void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1000 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            StoragePermission permission = StoragePermission.instance;
            if (permission == null) {
                permission = new StoragePermission();
                StoragePermission.instance = permission;
            }

            permission.permissionState = 1;
            Storage storage = Storage.instance;
            if (storage == null) {
                storage = new Storage();
                Storage.instance = storage;
            }

            // Storage is initialised before the saved list is read, because the list depends on
            // it.
            storage.init();
            if (PlaylistCache.instance == null) {
                PlaylistCache.instance = new PlaylistCache();
            }

            // The saved list is a JSON array; a parse error stops loading at that item, keeping
            // the ones already added.
            String savedList = PlaylistCache.readList();

            try {
                JSONArray savedItems = new JSONArray(savedList);

                for(int i = 0; i < savedItems.length(); ++i) {
                    JSONObject json = savedItems.getJSONObject(i);
                    DownloadItem item = new DownloadItem(this);
                    item.parseDetail(json);
                    item.setDownloadCallback(this.downloadCallback);
                    // Entries with status 7 are dropped; each kept entry gets downloadCallback so
                    // its progress reaches this activity.
                    if (item.status != 7) {
                        this.downloadList.add(item);
                    }
                }
            } catch (JSONException e) {
            }

            // The player playlist is reloaded as well, now that storage is readable.
            getPlayerView().loadPlaylist();
        }
    }

    /**
     * Reverses the non-playing branch of onPause: the GL surface resumes, and orientation tracking
     * restarts only while the player view is visible.
     */
    @Override
    public final void onResume() {
        super.onResume();
        QPlayerView view = getPlayerView();
        PlayerView exoplayerview = view.m_exoPlayerView;
        View surface = exoplayerview.getVideoSurfaceView();
        if (surface instanceof GLSurfaceView) {
            ((GLSurfaceView) surface).onResume();
        }
        if (view.getVisibility() == View.VISIBLE) {
            view.m_orien.enable();
        }
    }

    /**
     * Pausing in onStop also covers the picture-in-picture case, where onPause left playback
     * running.
     */
    @Override
    public final void onStop() {
        super.onStop();
        getPlayerView().pause();
    }

    /**
     * Merges a decoded JSON array of downloads into downloadList by fileIdx, then saves the list
     * and refreshes the adapter. Without storage permission, it only requests permission and
     * returns.
     */
    public final void mergeDownloadList(final String arg) {
        StoragePermission permission = StoragePermission.instance;
        if (permission == null) {
            permission = new StoragePermission();
            StoragePermission.instance = permission;
        }

        if (permission.permissionState == 0) {
            permission =  StoragePermission.instance;
            if (permission == null) {
                permission = new StoragePermission();
                StoragePermission.instance = permission;
            }

            permission.requestPermission();
            return ;
        }

        // decode gets the characters and their count; a null result skips the whole merge,
        // including the save.
        char[] chararray = arg.toCharArray();
        String json = CharUtils.decode(chararray, arg.length());
        if (json != null) {
            // Size before merging; rows from this index onward are new, and DeferredAction
            // receives it to refresh only those.
            int firstNew = downloadList.size();

            try {
                JSONArray jsonarray = new JSONArray(json);
                int i = 0;

                while(true) {
                    if (i >= jsonarray.length()) {
                        break;
                    }

                    DownloadItem item = new DownloadItem(this.getContextActivity());
                    JSONObject jsonObject = jsonarray.getJSONObject(i++);
                    item.parseDetail(jsonObject);
                    // A new item is built and parsed for every array element, even when a matching
                    // entry already exists and the new item is dropped.
                    item.setDownloadCallback(((MainActivity) this.getContextActivity()).downloadCallback);

                    String fileIdx = item.fileIdx;
                    DownloadItem existing = null;
                    // Linear search for the first entry with the same fileIdx. For example, with
                    // three entries it checks indexes 0, 1 and 2 and stops.
                    int last = downloadList.size() - 1;
                    if (last >= 0) {
                        int k = 0;

                        while (true) {
                            if (downloadList.get(k).fileIdx.equals(fileIdx)) {
                                existing = downloadList.get(k);
                                break;
                            }

                            if (k == last) {
                                break;
                            }
                            k += 1;
                        }
                    }

                    // An existing match is updated in place from the same JSON object, unless its
                    // status is 4; duplicates are never appended.
                    if (existing != null) {
                        if (existing.status != 4) {
                            JSONObject jsonObjecta = jsonarray.getJSONObject(i - 1);
                            existing.parseSummary(jsonObjecta);
                        }
                    }
                    else {
                        this.downloadList.add(item);
                    }
                }
            } catch (JSONException e) {
            }

            // The list is saved even if JSON parsing stopped partway, keeping whatever was merged
            // before the error.
            if (PlaylistCache.instance == null) {
                PlaylistCache.instance = new PlaylistCache();
            }

            PlaylistCache.saveList(this.downloadList);
            this.runOnUiThread(new DeferredAction(firstNew, 0, this));
            // Task code 8 runs only when the adapter's idle flag is false.
            if (!m_adapter.idle) {
                this.runOnUiThread(new MainActivityTask(this, 8));
            }
        }
    }

    /**
     * Counts entries whose status is 2 or 3; an empty list returns 0.
     */
    public final int countPending() {
        int i = 0;
        int n = 0;
        int last = downloadList.size() - 1;

        if (last >= 0) {
            // The post-increment test visits indexes 0 through last. For example, with last 2 the
            // loop ends after checking index 2, because 2 != 2 is false.
            do {
                if ((downloadList.get(i).status == 3) || (downloadList.get(i).status == 2)) {
                    ++n;
                }
            }
            while (i++ != last);
        }

        return n;
    }

    public final Activity getContextActivity() {
        return activity;
    }

    public final QPlayerView getPlayerView() {
        return playerView;
    }

    public final WebView getWebView() {
        return webView;
    }

    /**
     * Starts at most one download per call, and only while fewer than limit entries are active.
     */
    public final void startNextPending() {
        if (countPending() < limit) {
            int i = 0;
            int last = downloadList.size() - 1;
            if (last >= 0) {
                do {
                    // The first entry with status 1, in list order, is started with a network
                    // check, and the method returns immediately.
                    if (downloadList.get(i).status == 1) {
                        downloadList.get(i).startWithNetworkCheck();
                        return;
                    }
                } while (i++ != last);
            }

            // Reached only when there is spare capacity but no entry with status 1; the adapter's
            // idle flag is then set to false.
            m_adapter.idle = false;
        }
    }
}
