/*
 * Each instance is a Runnable carrying the main activity and a kind number that picks one UI
 * action. Kind 0 does the first setup of the download list: it hides the intro, loads saved items
 * when storage access has been granted, may offer to resume, then wires the adapter, touch helper
 * and layout manager to the recycler view before handling the launch intent. Kind 2 restyles the
 * three tabs and the title for the adapter's mode, kinds 10 and 12 push device info and settings
 * to the web page through JavaScript, and many of the remaining kinds only refresh the adapter.
 * All state read or written lives on the activity or in lazily created singletons.
 */
package app.bridge;

import app.permission.StoragePermission;

import androidx.recyclerview.widget.ItemTouchHelper;

import app.storage.Storage;

import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.download.DownloadItem;
import app.download.ItemAdapter;
import app.download.ItemViewWrapper;
import app.support.AppUtils;

import com.valrevan.aosdown.MainActivity;
import com.valrevan.aosdown.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;

// Runs one of several MainActivity UI actions, selected by kind
public final class MainActivityTask implements Runnable {
    /**
     * Chooses the branch in run; kinds 1, 3 to 7, 16 to 18 and any value outside 0 to 18 only
     * refresh the adapter.
     */
    public final int kind;
    /**
     * Every branch reads or changes this activity's fields; it is checked for null at the start of
     * each branch rather than in the constructor.
     */
    public final MainActivity activity;

    /**
     * Takes the activity first and the kind second.
     */
    public MainActivityTask(MainActivity mainActivity, int i) {
        this.kind = i;
        this.activity = mainActivity;
    }

    /**
     * Every kind first checks that mainActivity is non-null. A null lateinit field always ends run
     * with an exception, because throw null follows throwUninitializedPropertyAccessException in
     * case that call returns.
     */
    @Override // java.lang.Runnable
    public final void run() {
        MainActivity mainActivity = this.activity;
        switch (this.kind) {
            case 0:
                // Hides the intro and sets up the download list
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                View view = mainActivity.introLayout;
                if (view == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("m_intro_layout");
                    throw null;
                }
                // The intro is hidden before any loading, so it stays hidden even when the saved
                // list cannot be parsed.
                view.setVisibility(View.GONE);
                View findViewById = mainActivity.findViewById(R.id.recyclerView);
                Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById<RecyclerView>(R.id.recyclerView)");
                RecyclerView recyclerView = (RecyclerView) findViewById;
                // Stored on the activity here because the adapter steps further down read it back
                // through m_recyclerView.
                mainActivity.m_recyclerView = recyclerView;
                // With no item animator, adapter refreshes redraw rows without change animations.
                recyclerView.setItemAnimator(null);
                // StoragePermission, PlaylistCache and AppUtils are created on first use and kept in
                // their static instance fields.
                StoragePermission permission = StoragePermission.instance;
                if (permission == null) {
                    permission = new StoragePermission();
                    StoragePermission.instance = permission;
                }
                int storageAccess = permission.permissionState;
                ArrayList<DownloadItem> downloadList = mainActivity.downloadList;
                // The saved list is read only when storageAccess is 1, which
                // StoragePermissionHandler sets once all-files access is granted. Otherwise
                // downloadList is used as it is.
                if (storageAccess == 1) {
                    if (PlaylistCache.instance == null) {
                        PlaylistCache.instance = new PlaylistCache();
                    }
                    // The text from readList is parsed as a JSON array; text that is not one
                    // throws JSONException.
                    String readList = PlaylistCache.readList();
                    // A JSON error anywhere in this block ends it: items parsed before the bad
                    // entry stay in downloadList, no resume dialog is shown, and setup carries on
                    // with the adapter below.
                    try {
                        JSONArray savedItems = new JSONArray(readList);
                        // Index in savedItems of the last status 1 entry, or -1; it is only
                        // compared with -1, so it acts as a flag that some saved item has status
                        // 1.
                        int lastPending = -1;
                        for (int i = 0; i < savedItems.length(); i++) {
                            JSONObject jsonObject = savedItems.getJSONObject(i);
                            DownloadItem downloadItem = new DownloadItem(mainActivity);
                            Intrinsics.checkNotNullExpressionValue(jsonObject, "jsonObject");
                            downloadItem.parseDetail(jsonObject);
                            downloadItem.setDownloadCallback(mainActivity.downloadCallback);
                            // Items are appended to the activity's existing list, so entries
                            // already in downloadList stay ahead of the saved ones.
                            if (downloadItem.status != 7) {
                                downloadList.add(downloadItem);
                            }
                            if (downloadItem.status == 1) {
                                lastPending = i;
                            }
                        }
                        // The resume dialog needs both a status 1 item and askResume set; for
                        // example saved statuses [1, 7, 3] set lastPending to 0 and add two items.
                        if (lastPending != -1) {
                            AppUtils appUtils = AppUtils.instance;
                            if (appUtils == null) {
                                appUtils = new AppUtils();
                                AppUtils.instance = appUtils;
                            }
                            if (appUtils.askResume) {
                                // The activity-bound DialogClickListener and a
                                // DismissClickListener are handed to showConfirmDialog as its two
                                // actions.
                                DialogClickListener dialogClickListener = new DialogClickListener(mainActivity, 0);
                                DismissClickListener dismissClickListener = new DismissClickListener();
                                AppUtils appUtils2 = AppUtils.instance;
                                if (appUtils2 == null) {
                                    appUtils2 = new AppUtils();
                                    AppUtils.instance = appUtils2;
                                }
                                appUtils2.showConfirmDialog("예시앱", "다운로드 가능한 컨텐츠가 있습니다.\n이어 받으시겠습니까?", dialogClickListener, dismissClickListener);
                            }
                        }
                    } catch (JSONException unused) {
                    }
                }
                // The adapter is constructed with the activity's downloadList object, the same
                // list the loop above filled.
                ItemAdapter itemAdapter = new ItemAdapter(mainActivity, downloadList);
                mainActivity.m_adapter = itemAdapter;
                // ItemViewWrapper is the callback for ItemTouchHelper, which handles swipe and
                // drag gestures once attached to the recycler view.
                ItemViewWrapper itemViewWrapper = new ItemViewWrapper(itemAdapter);
                ItemTouchHelper itemTouchHelper = new ItemTouchHelper(itemViewWrapper);
                RecyclerView recyclerView2 = mainActivity.m_recyclerView;
                if (recyclerView2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("m_recyclerView");
                    throw null;
                }
                itemTouchHelper.attachToRecyclerView(recyclerView2);
                ItemAdapter itemAdapter2 = mainActivity.m_adapter;
                if (itemAdapter2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("m_adapter");
                    throw null;
                }
                // The adapter keeps the helper wrapped in a Holder; the playlist cache set next
                // must be non-null or checkNotNullParameter throws.
                itemAdapter2.touchHelperHolder = new Holder(itemTouchHelper);
                PlaylistCache playlistCache = mainActivity.cache;
                Intrinsics.checkNotNullParameter(playlistCache, "callback");
                itemAdapter2.playlistCache = playlistCache;
                RecyclerView recyclerView3 = mainActivity.m_recyclerView;
                if (recyclerView3 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("m_recyclerView");
                    throw null;
                }
                // The layout manager is set before the adapter is attached.
                recyclerView3.setLayoutManager(new LinearLayoutManager(mainActivity));
                RecyclerView recyclerView4 = mainActivity.m_recyclerView;
                if (recyclerView4 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("m_recyclerView");
                    throw null;
                }
                ItemAdapter itemAdapter3 = mainActivity.m_adapter;
                if (itemAdapter3 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("m_adapter");
                    throw null;
                }
                recyclerView4.setAdapter(itemAdapter3);
                // handleIntent runs last, so whatever it does with the list happens after the
                // adapter, touch helper and layout manager are in place.
                mainActivity.handleIntent(mainActivity.getIntent());
                return;
            case 1:
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                ItemAdapter recyclerAdapter = mainActivity.m_adapter;
                if (recyclerAdapter == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("m_adapter");
                    throw null;
                }
                // Redraws every row from the adapter's current data; kinds 3 to 7, 16 to 18 and
                // the default branch do the same.
                recyclerAdapter.notifyDataSetChanged();
                return;
            case 2:
                // Highlights the tab that matches the adapter's list mode
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                ItemAdapter itemAdapter4 = mainActivity.m_adapter;
                if (itemAdapter4 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("m_adapter");
                    throw null;
                }
                // Each branch sets all three tab backgrounds, all three text colours and the
                // title, so the previous selection is always overwritten: the chosen tab gets its
                // own selected drawable and #0092D8 text, the other two tab_unselected and black.
                int mode = itemAdapter4.mode;
                if (mode == 0) {
                    View view2 = mainActivity.m_btn_downlist;
                    if (view2 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("m_btn_downlist");
                        throw null;
                    }
                    view2.setBackground(mainActivity.getDrawable(R.drawable.tab_downlist_selected));
                    View view3 = mainActivity.m_btn_savelist;
                    if (view3 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("m_btn_savelist");
                        throw null;
                    }
                    view3.setBackground(mainActivity.getDrawable(R.drawable.tab_unselected));
                    View view4 = mainActivity.m_btn_playlist;
                    if (view4 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("m_btn_playlist");
                        throw null;
                    }
                    view4.setBackground(mainActivity.getDrawable(R.drawable.tab_unselected));
                    // The same tab fields serve both the background calls above and these text
                    // colour calls.
                    TextView textView = mainActivity.m_btn_downlist;
                    if (textView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("m_btn_downlist");
                        throw null;
                    }
                    textView.setTextColor(Color.parseColor("#0092D8"));
                    TextView textView2 = mainActivity.m_btn_savelist;
                    if (textView2 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("m_btn_savelist");
                        throw null;
                    }
                    textView2.setTextColor(Color.parseColor("#000000"));
                    TextView textView3 = mainActivity.m_btn_playlist;
                    if (textView3 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("m_btn_playlist");
                        throw null;
                    }
                    textView3.setTextColor(Color.parseColor("#000000"));
                    TextView textView4 = mainActivity.m_main_title;
                    if (textView4 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("m_main_title");
                        throw null;
                    }
                    textView4.setText("다운로드");
                    return;
                } else if (mode == 1) {
                    View view5 = mainActivity.m_btn_downlist;
                    if (view5 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("m_btn_downlist");
                        throw null;
                    }
                    view5.setBackground(mainActivity.getDrawable(R.drawable.tab_unselected));
                    View view6 = mainActivity.m_btn_savelist;
                    if (view6 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("m_btn_savelist");
                        throw null;
                    }
                    view6.setBackground(mainActivity.getDrawable(R.drawable.tab_savelist_selected));
                    View view7 = mainActivity.m_btn_playlist;
                    if (view7 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("m_btn_playlist");
                        throw null;
                    }
                    view7.setBackground(mainActivity.getDrawable(R.drawable.tab_unselected));
                    TextView textView5 = mainActivity.m_btn_downlist;
                    if (textView5 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("m_btn_downlist");
                        throw null;
                    }
                    textView5.setTextColor(Color.parseColor("#000000"));
                    TextView textView6 = mainActivity.m_btn_savelist;
                    if (textView6 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("m_btn_savelist");
                        throw null;
                    }
                    textView6.setTextColor(Color.parseColor("#0092D8"));
                    TextView textView7 = mainActivity.m_btn_playlist;
                    if (textView7 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("m_btn_playlist");
                        throw null;
                    }
                    textView7.setTextColor(Color.parseColor("#000000"));
                    // Only mode 1 sets the play-all button's text; the other modes leave it as it
                    // was.
                    TextView textView8 = mainActivity.savelistPlayAllButton;
                    if (textView8 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("btn_savelist_playall");
                        throw null;
                    }
                    textView8.setText("재생");
                    TextView textView9 = mainActivity.m_main_title;
                    if (textView9 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("m_main_title");
                        throw null;
                    }
                    textView9.setText("보관함");
                    return;
                } else {
                    // Reached for every mode other than 0 or 1.
                    View view8 = mainActivity.m_btn_downlist;
                    if (view8 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("m_btn_downlist");
                        throw null;
                    }
                    view8.setBackground(mainActivity.getDrawable(R.drawable.tab_unselected));
                    View view9 = mainActivity.m_btn_savelist;
                    if (view9 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("m_btn_savelist");
                        throw null;
                    }
                    view9.setBackground(mainActivity.getDrawable(R.drawable.tab_unselected));
                    View view10 = mainActivity.m_btn_playlist;
                    if (view10 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("m_btn_playlist");
                        throw null;
                    }
                    view10.setBackground(mainActivity.getDrawable(R.drawable.tab_playlist_selected));
                    TextView textView10 = mainActivity.m_btn_downlist;
                    if (textView10 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("m_btn_downlist");
                        throw null;
                    }
                    textView10.setTextColor(Color.parseColor("#000000"));
                    TextView textView11 = mainActivity.m_btn_savelist;
                    if (textView11 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("m_btn_savelist");
                        throw null;
                    }
                    textView11.setTextColor(Color.parseColor("#000000"));
                    TextView textView12 = mainActivity.m_btn_playlist;
                    if (textView12 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("m_btn_playlist");
                        throw null;
                    }
                    textView12.setTextColor(Color.parseColor("#0092D8"));
                    TextView textView13 = mainActivity.m_main_title;
                    if (textView13 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("m_main_title");
                        throw null;
                    }
                    textView13.setText("재생목록");
                    return;
                }
            case 3:
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                ItemAdapter recyclerAdapter2 = mainActivity.m_adapter;
                if (recyclerAdapter2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("m_adapter");
                    throw null;
                }
                recyclerAdapter2.notifyDataSetChanged();
                return;
            case 4:
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                ItemAdapter recyclerAdapter3 = mainActivity.m_adapter;
                if (recyclerAdapter3 != null) {
                    recyclerAdapter3.notifyDataSetChanged();
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("m_adapter");
                    throw null;
                }
            case 5:
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                ItemAdapter recyclerAdapter4 = mainActivity.m_adapter;
                if (recyclerAdapter4 != null) {
                    recyclerAdapter4.notifyDataSetChanged();
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("m_adapter");
                    throw null;
                }
            case 6:
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                ItemAdapter recyclerAdapter5 = mainActivity.m_adapter;
                if (recyclerAdapter5 != null) {
                    recyclerAdapter5.notifyDataSetChanged();
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("m_adapter");
                    throw null;
                }
            case 7:
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                ItemAdapter recyclerAdapter6 = mainActivity.m_adapter;
                if (recyclerAdapter6 != null) {
                    recyclerAdapter6.notifyDataSetChanged();
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("m_adapter");
                    throw null;
                }
            // Kinds 8 and 15 both call startNextPending, and kinds 9 and 11 both call
            // showDownloadList(false).
            case 8:
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                // Starts the next pending item without changing the adapter's mode or reloading
                // the list.
                mainActivity.startNextPending();
                return;
            case 9:
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                // Reloads with false and leaves the adapter's mode as it is, unlike kind 14 and
                // DeferredAction kind 0, which set mode 0 and reload with true.
                mainActivity.showDownloadList(false);
                return;
            case 10:
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                // deviceToken is set by StoragePermissionHandler.onComplete only after a
                // successful task, so running this kind earlier sends whatever value the activity
                // held; evaluateJavascript needs the UI thread, as does the rest of the view work
                // here.
                String model = Build.MODEL;
                int sdkLevel = Build.VERSION.SDK_INT;
                // Model and SDK level are joined with no separator, so model ABC on SDK 34 gives
                // 'ABC34'. A null androidId or deviceToken is inserted as the text null.
                mainActivity.getWebView().evaluateJavascript("setdeviceinfo('" + mainActivity.androidId + "','" + mainActivity.deviceToken + "','" + model + sdkLevel + "')", null);
                return;
            case 11:
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                mainActivity.showDownloadList(false);
                return;
            case 12:
                // Passes the current settings to the web page
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                AppUtils appUtils = AppUtils.instance;
                if (appUtils == null) {
                    appUtils = new AppUtils();
                    AppUtils.instance = appUtils;
                }
                if (Storage.instance == null) {
                    Storage.instance = new Storage();
                }
                // availableBytes is called statically once the instance exists, and its long is
                // written in decimal; for example 1048576 free bytes with useData on and the other
                // two off gives setsetting('1048576','Y','N','N', followed by the fixed last
                // argument.
                long freeSpace = Storage.availableBytes();
                String useData = appUtils.useData ? "Y" : "N";
                String usePush = appUtils.usePush ? "Y" : "N";
                String useKid = appUtils.useKid ? "Y" : "N";
                mainActivity.getWebView().evaluateJavascript("setsetting('" + freeSpace + "','" + useData + "','" + usePush + "','" + useKid + "','1.0.0.1')", null);
                return;
            case 13:
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                // Clears only the activity's pending flag; no view or list is touched.
                mainActivity.pending = false;
                return;
            case 14:
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                ItemAdapter itemAdapter5 = mainActivity.m_adapter;
                if (itemAdapter5 != null) {
                    // Forces download mode and reloads before queueing kind 15, so
                    // startNextPending sees the shown list; runOnUiThread runs it at once when
                    // already on the UI thread and posts it otherwise.
                    itemAdapter5.mode = 0;
                    mainActivity.showDownloadList(true);
                    mainActivity.runOnUiThread(new MainActivityTask(mainActivity, 15));
                    return;
                }
                Intrinsics.throwUninitializedPropertyAccessException("m_adapter");
                throw null;
            case 15:
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                mainActivity.startNextPending();
                return;
            case 16:
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                ItemAdapter recyclerAdapter7 = mainActivity.m_adapter;
                if (recyclerAdapter7 != null) {
                    recyclerAdapter7.notifyDataSetChanged();
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("m_adapter");
                    throw null;
                }
            case 17:
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                ItemAdapter recyclerAdapter8 = mainActivity.m_adapter;
                if (recyclerAdapter8 != null) {
                    recyclerAdapter8.notifyDataSetChanged();
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("m_adapter");
                    throw null;
                }
            case 18:
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                ItemAdapter recyclerAdapter9 = mainActivity.m_adapter;
                if (recyclerAdapter9 != null) {
                    recyclerAdapter9.notifyDataSetChanged();
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("m_adapter");
                    throw null;
                }
            default:
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                ItemAdapter recyclerAdapter10 = mainActivity.m_adapter;
                if (recyclerAdapter10 != null) {
                    recyclerAdapter10.notifyDataSetChanged();
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("m_adapter");
                    throw null;
                }
        }
    }
}
