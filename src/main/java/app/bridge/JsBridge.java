/*
 * Methods marked @JavascriptInterface so that a page in the activity's WebView can call them. Such
 * calls arrive on a WebView background thread, not the UI thread, so the open and get methods only
 * post numbered MainActivity tasks to the UI thread. sendstream decodes a playlist payload, adds
 * its items to the player and saves the playlist. sendurl hands a link to another app. The four
 * setters store a Y/N flag in the shared AppUtils instance and persist it in preferences.
 */
package app.bridge;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;

import com.valrevan.aosdown.MainActivity;
import com.valrevan.aosdown.player.QPlayerView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.codec.CharUtils;
import app.download.DownloadItem;
import app.support.AppUtils;
import app.tasks.RefreshTask;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

public final class JsBridge {
    public final MainActivity activity;

    public JsBridge(MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public final void getdeviceinfo(String arg) {
        MainActivity activity = this.activity;
        // The string argument is unused. The number passed to MainActivityTask selects the
        // activity action, which runs when the WebView's message queue reaches it.
        activity.getWebView().post(new MainActivityTask(activity, 10));
    }

    @JavascriptInterface
    public final void getsetting(String arg) {
        MainActivity activity = this.activity;
        activity.getWebView().post(new MainActivityTask(activity, 12));
    }

    @JavascriptInterface
    public final void opendown(String arg) {
        MainActivity activity = this.activity;
        // runOnUiThread runs the task at once when already on the UI thread and queues it
        // otherwise. The argument is again unused.
        activity.runOnUiThread(new MainActivityTask(activity, 9));
    }

    @JavascriptInterface
    public final void opensave(String arg) {
        MainActivity activity = this.activity;
        activity.runOnUiThread(new MainActivityTask(activity, 11));
    }

    @JavascriptInterface
    public final void senddown(String arg) {
        // The raw string goes straight to the activity to be merged into the download list.
        // TaskThread feeds fetched JSON into the same method.
        this.activity.mergeDownloadList(arg);
    }

    @JavascriptInterface
    public final void sendstream(String arg) {
        String json;
        char[] chars = arg.toCharArray();

        // The payload arrives encoded and is decoded into a JSON array of items
        json = CharUtils.decode(chars, arg.length());
        // A null result from decode makes the call do nothing.
        if (json != null) {
            // A JSONException at any element stops the loop. Items already added stay in the
            // player's playlist, but nothing is saved and no refresh is posted.
            try {
                JSONArray jsonArray = new JSONArray(json);
                int arraysize;
                if (jsonArray != null && (arraysize = jsonArray.length()) != 0) {
                    // Wrapped in a Ref so that RefreshTask gets the holder itself and reads
                    // whatever value the loop leaves in it.
                    Ref.ObjectRef<String> extraData = new Ref.ObjectRef<>();
                    extraData.element = "";
                    for (int i=0; i<arraysize; i++) {
                        DownloadItem newItem = new DownloadItem(activity.getContextActivity());
                        JSONObject jsonObj = jsonArray.getJSONObject(i);
                        newItem.parseDetail(jsonObj);
                        newItem.setDownloadCallback(((MainActivity)activity.getContextActivity()).downloadCallback);
                        QPlayerView player = activity.getPlayerView();
                        player.addToPlaylist(newItem);
                        // Remember the file index of the first item
                        if (Intrinsics.areEqual(extraData.element, "")) {
                            // If the first item's fileIdx is itself empty, the next item's index
                            // is tried instead, and so on down the array.
                            extraData.element = newItem.fileIdx;
                        }
                    }

                    if (PlaylistCache.instance == null) {
                        PlaylistCache.instance = new PlaylistCache();
                    }
                    // The player's whole playlist, not only the new items, is written to
                    // playlist.json. savePlaylist is static, so creating the instance first does
                    // not change what is saved.
                    PlaylistCache.savePlaylist(activity.getPlayerView().getM_playList());
                    activity.runOnUiThread(new RefreshTask(activity, 8, extraData));
                }
            } catch (JSONException e) {
            }
        }
    }

    @JavascriptInterface
    public final void sendurl(String url) {
        try {
            // Builds a VIEW intent in the browsable category. Clearing component and selector
            // leaves the choice of handling app to the system. If no app can handle the URL,
            // startActivity throws and the exception is ignored.
            Intent localIntent = new Intent("android.intent.action.VIEW", Uri.parse(url));
            localIntent.addCategory(Intent.CATEGORY_BROWSABLE);
            localIntent.setComponent(null);
            localIntent.setSelector(null);
            this.activity.startActivity(localIntent);
        } catch (Exception localException) {}
    }

    @JavascriptInterface
    public final void setusedata(String arg) {
        // The four setters share one pattern: create the AppUtils singleton if it is missing, set
        // a flag, and commit that flag synchronously under its own preference key.
        AppUtils utils = AppUtils.instance;
        if (utils == null) {
            utils = new AppUtils();
            AppUtils.instance = utils;
        }
        // Only the exact, case-sensitive "Y" sets the flag. Any other value clears it.
        utils.useData = arg.equals("Y");
        SharedPreferences prefs = utils.prefs;
        // If prefs was never assigned, the in-memory flag has already changed before the exception
        // below is thrown.
        if (prefs != null) {
            prefs.edit().putBoolean("usedata", utils.useData).commit();
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("m_useSettingPref");
            throw null;
        }
    }

    @JavascriptInterface
    public final void setusepush(String arg) {
        AppUtils utils = AppUtils.instance;
        if (utils == null) {
            utils = new AppUtils();
            AppUtils.instance = utils;
        }
        utils.usePush = arg.equals("Y");
        SharedPreferences prefs = utils.prefs;
        if (prefs != null) {
            prefs.edit().putBoolean("usepush", utils.usePush).commit();
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("m_useSettingPref");
            throw null;
        }
    }

    @JavascriptInterface
    public final void setusesafetykid(String arg) {
        AppUtils utils = AppUtils.instance;
        if (utils == null) {
            utils = new AppUtils();
            AppUtils.instance = utils;
        }
        utils.useKid = arg.equals("Y");
        SharedPreferences prefs = utils.prefs;
        if (prefs != null) {
            prefs.edit().putBoolean("usekid", utils.useKid).commit();
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("m_useSettingPref");
            throw null;
        }
    }

    @JavascriptInterface
    public final void userlogin(String arg) {
        AppUtils utils = AppUtils.instance;
        if (utils == null) {
            utils = new AppUtils();
            AppUtils.instance = utils;
        }
        utils.userLogin = arg.equals("Y");
        SharedPreferences prefs = utils.prefs;
        if (prefs != null) {
            prefs.edit().putBoolean("userlogin", utils.userLogin).commit();
            // After the login flag is saved, cookies are also flushed to persistent storage.
            CookieManager.getInstance().flush();
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("m_useSettingPref");
            throw null;
        }
    }
}
