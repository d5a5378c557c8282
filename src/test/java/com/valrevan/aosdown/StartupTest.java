/*
 * Checks what MainActivity sets up when it starts, and what the JavaScript bridge, deep-link
 * intents, push messages, the back button, pausing and window insets do to it. Each test prepares
 * storage, permissions or the saved preferences in "setting" through AppHarness or Robolectric
 * shadows, then builds the activity. It then runs the main looper and reads the WebView shadow,
 * the preferences, AppUtils.instance and the views. list1 returns the JSON the page would pass to
 * senddown and sendstream. streamFirst hands that JSON to sendstream and runs the looper, so the
 * player has acted on it by the time the test checks.
 */
package com.valrevan.aosdown;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.activity.OnBackPressedDispatcher;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import app.bridge.JsBridge;
import app.net.UrlTextHelper;
import app.permission.StoragePermission;
import app.storage.Storage;
import app.support.AppUtils;
import app.webclient.AppWebViewClient;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.valrevan.aosdown.fcm.QFirebaseMessagingService;
import com.valrevan.aosdown.player.QPlayerView;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    /**
     * Base address of the pages: aos_main.php on a plain start and login.auto.php for a deep link
     * that carries str.
     */
    static final String PORTAL = "https://m.fileportal.example/android/";

    static SharedPreferences prefs() {
        // The preference file where the app keeps its switches and the login flag.
        return RuntimeEnvironment.getApplication().getSharedPreferences("setting", Context.MODE_PRIVATE);
    }

    static JsBridge bridge(MainActivity a) {
        return (JsBridge) shadowOf(a.webView).getJavascriptInterface("valrevan_aos");
    }

    /** List 1 as the portal stand-in serves it: what the page hands to senddown / sendstream. */
    static String list1() {
        return new UrlTextHelper().fetch("https://m.filestore.example/android/down.list.php?idx=1");
    }

    /** The player after the page streams list 1 (its first item chosen; nothing is fetched unless logged in). */
    static QPlayerView streamFirst(MainActivity a) {
        bridge(a).sendstream(list1());
        // Runs the posted work, so the player has either loaded the first item or refused it.
        ShadowLooper.idleMainLooper();
        return a.playerView;
    }

    @Test
    public void startSetsUpTheAppAndHidesTheIntroAfterTwoSeconds() throws Exception {
        AppHarness.prepare(100 * AppHarness.GB);
        // Saved values that differ from the defaults, so the checks below show they were read
        // rather than defaulted.
        prefs().edit().putBoolean("usedata", false).putBoolean("usekid", true).putBoolean("usepush", true).commit();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();

        // Storage is rooted in the app's own files directory, under Download.
        assertEquals(a.getFileStreamPath("Download").toString(), Storage.instance.rootPath);
        AppUtils u = AppUtils.instance;
        assertFalse(u.useData);
        assertTrue(u.useKid);
        assertTrue(u.usePush);
        assertTrue(a.m_btn_downlist.hasOnClickListeners());
        assertTrue(a.savelistSelCancelButton.hasOnClickListeners());
        assertTrue(a.btnCataEtc.hasOnClickListeners());
        assertNotNull(a.storageWarningText);

        ShadowWebView web = shadowOf(a.webView);
        assertTrue(a.webView.getSettings().getJavaScriptEnabled());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, a.webView.getSettings().getMixedContentMode());
        assertTrue(web.getWebViewClient() instanceof AppWebViewClient);
        assertTrue(web.getJavascriptInterface("valrevan_aos") instanceof JsBridge);
        assertTrue(a.webView.getSettings().getUserAgentString().endsWith(" __TOTODOWN_ANDROID__"));
        assertEquals(PORTAL + "aos_main.php", web.getLastLoadedUrl());
        // The device token is the one the messaging library reports.
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), a.deviceToken);
        assertTrue(Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions)
                .contains("android.permission.POST_NOTIFICATIONS"));

        // The intro shows at first and the list adapter is not made until the intro hides 2 s
        // later.
        assertEquals(View.VISIBLE, a.introLayout.getVisibility());
        assertNull(a.m_adapter);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(View.GONE, a.introLayout.getVisibility());
        assertNotNull(a.m_adapter);
        assertSame(a.m_adapter, a.m_recyclerView.getAdapter());
    }

    @Test
    public void startAsksForAllFilesAccessAndTheGrantMakesTheStorage() throws Exception {
        AppHarness.prepare(100 * AppHarness.GB);
        Application app = RuntimeEnvironment.getApplication();
        // With the older storage permissions denied and all-files access refused, the app has to
        // ask for all-files access.
        shadowOf(app).denyPermissions("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE");
        ShadowEnvironment.addExternalDir("sdcard");
        ShadowAppOpsManager ops = shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE));
        ops.setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ERRORED);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // The first activity started for a result belongs to the notification permission request,
        // so it is skipped.
        Intent asked = shadowOf(a).getNextStartedActivityForResult().intent; // the notification permission's
        asked = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, asked.getAction());
        // State 0 and no storage directory until access is granted.
        assertEquals(0, StoragePermission.instance.permissionState);
        File storage = new File(AppUtils.getStoragePath());
        assertFalse(storage.exists());

        ops.setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // The result comes back as cancelled, as the settings screen returns; state 1 then shows
        // the app reads the granted mode, not the result code.
        shadowOf(a).receiveResult(asked, Activity.RESULT_CANCELED, null);
        assertEquals(1, StoragePermission.instance.permissionState);
        assertTrue(storage.isDirectory());
    }

    @Test
    public void settingsDefaultWhenNothingIsSaved() throws Exception {
        MainActivity a = AppHarness.start();
        // With nothing saved, data use defaults on and kid mode and push off, and all three are
        // written back to the preferences.
        assertTrue(AppUtils.instance.useData);
        assertFalse(AppUtils.instance.useKid);
        assertFalse(AppUtils.instance.usePush);
        assertTrue(prefs().getBoolean("usedata", false));
        assertTrue(prefs().contains("usekid") && prefs().contains("usepush"));
        assertFalse(prefs().getBoolean("usepush", true));
    }

    @Test
    public void deepLinkLogsInAndFetchesTheList() throws Exception {
        // str arrives as tok%2B1 and is passed on still encoded in the login address.
        MainActivity a = AppHarness.start(new Intent(Intent.ACTION_VIEW, Uri.parse("valrevanaos://down?idx=1&str=tok%2B1")));
        assertEquals(PORTAL + "login.auto.php?str=tok%2B1", shadowOf(a.webView).getLastLoadedUrl());
        assertTrue(AppUtils.instance.userLogin);
        assertTrue(prefs().getBoolean("userlogin", false));
        // The list is fetched in the background, so the check waits for both items.
        assertTrue(AppHarness.waitFor(() -> a.downloadList.size() == 2));
        assertEquals("1001", a.downloadList.get(0).fileIdx);
        assertEquals("sample-show.mp4", a.downloadList.get(1).fileName);
        assertTrue(AppHarness.waitFor(() -> a.downsaveView.getVisibility() == View.VISIBLE));
    }

    @Test
    public void intentParametersDecideLoginAndFetch() throws Exception {
        // Not a VIEW intent: nothing happens
        MainActivity b = AppHarness.start(new Intent(Intent.ACTION_MAIN, Uri.parse("valrevanaos://down?idx=1&str=abc")));
        assertEquals(PORTAL + "aos_main.php", shadowOf(b.webView).getLastLoadedUrl());
        assertFalse(AppUtils.instance.userLogin);
        // Gives any fetch time to finish, so the empty list shows that none was made.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertTrue(b.downloadList.isEmpty());

        // An empty str: no login, but the list is still fetched
        MainActivity a = AppHarness.start(new Intent(Intent.ACTION_VIEW, Uri.parse("valrevanaos://down?idx=1&str=")));
        assertEquals(PORTAL + "aos_main.php", shadowOf(a.webView).getLastLoadedUrl());
        assertFalse(AppUtils.instance.userLogin);
        assertTrue(AppHarness.waitFor(() -> a.downloadList.size() == 2));

        // No str at all: no login either
        MainActivity c = AppHarness.start(new Intent(Intent.ACTION_VIEW, Uri.parse("valrevanaos://down?idx=1")));
        assertEquals(PORTAL + "aos_main.php", shadowOf(c.webView).getLastLoadedUrl());
        assertFalse(AppUtils.instance.userLogin);
        assertFalse(prefs().getBoolean("userlogin", false));
        assertTrue(AppHarness.waitFor(() -> c.downloadList.size() == 2));
    }

    @Test
    public void bridgeGivesDeviceInfoAndKeepsTheSettings() throws Exception {
        AppHarness.prepare(100 * AppHarness.GB);
        // A known Android id, so the first field of setdeviceinfo can be checked.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        MainActivity a = AppHarness.start();
        JsBridge js = bridge(a);
        ShadowWebView web = shadowOf(a.webView);

        js.getdeviceinfo("");
        ShadowLooper.idleMainLooper();
        // The third field is the device model with the SDK number appended.
        assertEquals("setdeviceinfo('a1b2c3','" + FirebaseMessaging.getInstance().getToken().getResult() + "','"
                + Build.MODEL + Build.VERSION.SDK_INT + "')", web.getLastEvaluatedJavascript());

        js.setusedata("N");
        js.setusepush("Y");
        js.setusesafetykid("N");
        js.getsetting("");
        ShadowLooper.idleMainLooper();
        // Fields: free space in bytes (100 x 1073741824 = 107374182400), then data use, push, kid
        // mode and the app version.
        assertEquals("setsetting('107374182400','N','Y','N','1.0.0.1')", web.getLastEvaluatedJavascript());
        assertFalse(prefs().getBoolean("usedata", true));
        assertTrue(prefs().getBoolean("usepush", false));

        js.setusedata("Y");
        // Only an upper-case Y turns a switch on, so the lower-case y turns push off.
        js.setusepush("y");
        js.setusesafetykid("Y");
        AppHarness.setFreeSpace(AppHarness.GB);
        js.getsetting("");
        ShadowLooper.idleMainLooper();
        // Free space is read again on each call: 1 GB gives 1073741824.
        assertEquals("setsetting('1073741824','Y','N','Y','1.0.0.1')", web.getLastEvaluatedJavascript());
        assertTrue(prefs().getBoolean("usekid", false));
        assertFalse(prefs().getBoolean("usepush", true));

        js.userlogin("Y");
        assertTrue(AppUtils.instance.userLogin);
        assertTrue(prefs().getBoolean("userlogin", false));
        js.userlogin("N");
        assertFalse(prefs().getBoolean("userlogin", true));

        js.sendurl("https://www.example.org/notice?id=7");
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://www.example.org/notice?id=7", started.getDataString());
        // An address from the page is opened outside the app as a browsable VIEW intent.
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));
    }

    @Test
    public void bridgeOpensTheListMergesAndStreams() throws Exception {
        MainActivity a = AppHarness.start();
        JsBridge js = bridge(a);

        js.opendown("");
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, a.webView.getVisibility());
        assertEquals(View.VISIBLE, a.downsaveView.getVisibility());
        a.savelistCloseButton.performClick();
        assertEquals(View.GONE, a.downsaveView.getVisibility());
        js.opensave("");
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, a.downsaveView.getVisibility());

        String list = list1();
        // The list cut after its first object and closed with ], so only the first item is sent.
        js.senddown(list.substring(0, list.indexOf("},{") + 1) + "]");
        ShadowLooper.idleMainLooper();
        assertEquals(1, a.downloadList.size());
        // The full list adds only the item not already present, giving 2 rather than 3.
        js.senddown(list);
        ShadowLooper.idleMainLooper();
        assertEquals(2, a.downloadList.size());
        assertEquals("1002", a.downloadList.get(1).fileIdx);

        // Logged out the first item is refused and the player stays hidden
        assertEquals(View.GONE, streamFirst(a).getVisibility());
        assertEquals("로그인 후 이용해주세요.", ShadowToast.getTextOfLatestToast());
        AppUtils.instance.userLogin = true;
        // Allowed in advance, so streaming does not stop at the mobile-data dialog.
        AppUtils.instance.mobileDataAllowed = true;
        QPlayerView p = streamFirst(a);
        assertEquals(2, p.getM_playList().size());
        assertEquals(View.VISIBLE, p.getVisibility());
        assertEquals(0, p.getM_playIdx());
        assertTrue(new File(AppUtils.getStoragePath(), "playlist.json").exists());
        assertTrue(AppHarness.waitFor(() -> p.m_player.getPlayWhenReady()));
    }

    @Test
    public void pushShowsANotificationOnlyWhilePushIsOn() throws Exception {
        MainActivity a = AppHarness.start();
        QFirebaseMessagingService service = Robolectric.setupService(QFirebaseMessagingService.class);
        NotificationManager manager = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager nm = shadowOf(manager);
        Bundle data = new Bundle();
        data.putString("gcm.notification.body", "새 파일이 올라왔습니다");

        service.onMessageReceived(new RemoteMessage(data));
        // Push is off by default, so nothing is posted.
        assertEquals(0, nm.size());

        bridge(a).setusepush("Y");
        service.onMessageReceived(new RemoteMessage(data));
        assertEquals(1, nm.size());
        Notification n = nm.getAllNotifications().get(0);
        assertEquals(a.getString(R.string.default_notification_channel_id), n.getChannelId());
        assertEquals("새 파일이 올라왔습니다", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        // Without the running app the saved setting decides
        manager.cancelAll();
        // With no running app, the service falls back to the saved usepush value, which setusepush
        // left on.
        AppUtils.instance = null;
        service.onMessageReceived(new RemoteMessage(data));
        assertEquals(1, nm.size());
        prefs().edit().putBoolean("usepush", false).commit();
        manager.cancelAll();
        service.onMessageReceived(new RemoteMessage(data));
        assertEquals(0, nm.size());
    }

    @Test
    public void backClosesPlayerThenListThenHistoryThenLeaves() throws Exception {
        MainActivity a = AppHarness.start();
        WebView web = a.webView;
        // Two history entries let the WebView go back once before the activity finishes.
        shadowOf(web).pushEntryToHistory(PORTAL + "aos_main.php");
        shadowOf(web).pushEntryToHistory(PORTAL + "aos_list.php");
        bridge(a).opendown("");
        bridge(a).userlogin("Y");
        QPlayerView p = streamFirst(a);
        assertEquals(View.VISIBLE, p.getVisibility());
        OnBackPressedDispatcher back = a.getOnBackPressedDispatcher();

        // Back closes the player first, then the list, then goes back in the page, and only then
        // leaves.
        back.onBackPressed();
        assertEquals(View.GONE, p.getVisibility());
        assertEquals(View.VISIBLE, a.downsaveView.getVisibility());
        back.onBackPressed();
        assertEquals(View.GONE, a.downsaveView.getVisibility());
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(0, shadowOf(web).getGoBackInvocations());
        back.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(a.isFinishing());
        back.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void pausePausesThePlayerAndPipActionsReachIt() throws Exception {
        AppHarness.prepare(100 * AppHarness.GB);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // 2.5 s lets the intro hide before the player is used.
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        MainActivity a = c.get();
        QPlayerView p = a.playerView;
        p.m_player.setPlayWhenReady(true);
        c.pause();
        assertFalse(p.m_player.getPlayWhenReady());
        c.resume();

        // Picture-in-picture is turned on first; the media_control broadcasts after it reach the
        // player.
        a.onPictureInPictureModeChanged(true, new Configuration());
        // control_type 1 starts playback and 2 pauses it.
        a.sendBroadcast(new Intent("media_control").putExtra("control_type", 1));
        ShadowLooper.idleMainLooper();
        assertTrue(p.m_player.getPlayWhenReady());
        a.sendBroadcast(new Intent("media_control").putExtra("control_type", 2));
        ShadowLooper.idleMainLooper();
        assertFalse(p.m_player.getPlayWhenReady());
    }

    @Test
    public void contentKeepsOffTheSystemBarsUntilFullscreen() throws Exception {
        MainActivity a = AppHarness.start();
        View content = a.findViewById(android.R.id.content);
        WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 60, 0, 90)).build();
        ViewCompat.dispatchApplyWindowInsets(content, insets);
        // System bar insets become the content's top and bottom padding.
        assertEquals(60, content.getPaddingTop());
        assertEquals(90, content.getPaddingBottom());

        // In fullscreen the content takes no padding from the system bars.
        streamFirst(a).setFullscreen(true, false);
        ViewCompat.dispatchApplyWindowInsets(content, insets);
        assertEquals(0, content.getPaddingTop());
        assertEquals(0, content.getPaddingBottom());
    }
}
