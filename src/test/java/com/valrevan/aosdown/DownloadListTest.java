/*
 * Drives MainActivity under Robolectric through AppHarness.start and checks the download list
 * screen: tabs, category filters, row binding in each mode, edit-mode selection and deletion, the
 * mobile-data prompt, merging a sent listing, restoring the saved list, storage permission results
 * and drag reordering. Listings reach the app the way web pages send them, through
 * JsBridge.senddown in send, and the static helpers read back the RecyclerView's visible rows, the
 * item lists and the JSON kept by PlaylistCache. The static field a holds the running test's
 * activity and every view helper reads it, so each test must assign it from AppHarness.start
 * before using them. DownloadRulesTest imports these helpers statically and shares the same field.
 */
package com.valrevan.aosdown;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import app.bridge.JsBridge;
import app.bridge.PlaylistCache;
import app.download.DownloadItem;
import app.download.DownloadViewHolder;
import app.io.FileIo;
import app.net.UrlTextHelper;
import app.permission.StoragePermission;
import app.support.AppUtils;
import com.valrevan.aosdown.player.QPlayerView;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The list screen's jobs (issue 4), through MainActivity as the app starts it, with the portal stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DownloadListTest {
    /**
     * Listing address that portalItems fetches; the tests treat its two entries, fileidx 1001 and
     * 1002, as the movie and the show.
     */
    static final String LIST = "https://m.filestore.example/android/down.list.php?idx=1";
    /**
     * Image address every item() entry carries, so each such row fetches and caches a thumbnail.
     */
    static final String THUMB = "https://m.filestore.example/files/sample-thumb.png";
    /**
     * Title the mobile-data dialog is expected to carry; tests compare the latest AlertDialog
     * against it.
     */
    static final String ASK = "이동통신망 사용 알림";
    /**
     * Activity under test, shared with DownloadRulesTest; helpers like rows and send fail with a
     * null pointer if a test calls them before assigning it.
     */
    static MainActivity a;

    @Test
    public void tabsShowTitleAndColoursAndCloseGoesBackToTheWebView() throws Exception {
        a = AppHarness.start();
        Button[] tabs = {a.m_btn_downlist, a.m_btn_savelist, a.m_btn_playlist};
        String[] titles = {"다운로드", "보관함", "재생목록"};
        int[] looks = {R.drawable.tab_downlist_selected, R.drawable.tab_savelist_selected, R.drawable.tab_playlist_selected};
        // Clicks run in the order 1, 2, 0, so each click moves the selection away from a different
        // tab and the last one returns to the first tab.
        for (int t : new int[] {1, 2, 0}) {
            tabs[t].performClick();
            idle();
            assertEquals(titles[t], a.m_main_title.getText().toString());
            assertEquals(View.VISIBLE, a.downsaveView.getVisibility());
            assertEquals(View.GONE, a.webView.getVisibility());
            assertTrue(a.savelistEditButton.isShown());
            for (int o = 0; o < 3; o++) {
                // Only the clicked tab may carry the selected text colour; every other tab must
                // show the unselected one.
                assertEquals(o == t ? 0xFF0092D8 : 0xFF000000, tabs[o].getCurrentTextColor());
                int look = o == t ? looks[t] : R.drawable.tab_unselected;
                // Colours are compared rather than drawables, so the check does not depend on
                // which Drawable instance each call returns.
                assertEquals(((ColorDrawable) a.getDrawable(look)).getColor(), ((ColorDrawable) tabs[o].getBackground()).getColor());
            }
        }
        // Closing hides the list panel and shows the web view again, the reverse of what each tab
        // click did.
        a.savelistCloseButton.performClick();
        assertEquals(View.VISIBLE, a.webView.getVisibility());
        assertEquals(View.GONE, a.downsaveView.getVisibility());
    }

    @Test
    public void categoryButtonsFilterTheRowsAndTakeTheSelectedColour() throws Exception {
        a = AppHarness.start();
        // Four rows whose categories match only some buttons, so several filters are expected to
        // show nothing.
        send(item("1", "m.mp4", "영화"), item("2", "d.mp4", "드라마"), item("3", "e.mp4", "교육"), item("4", "k.mp4", "유아"));
        TextView[] b = {a.btnCataAll, a.btnCataMovie, a.btnCataDrama, a.btnCataVideo, a.btnCataAni, a.btnCataKid, a.btnCataEtc};
        // Entry i is the expected text after clicking b[i]; the two empty entries are buttons no
        // item matches, and the Etc button is expected to show the item whose category no other
        // button takes.
        String[] shown = {"m.mp4 d.mp4 e.mp4 k.mp4", "m.mp4", "d.mp4", "", "", "k.mp4", "e.mp4"};
        // Walking backwards leaves All for last, so every click replaces a selection made by a
        // different button.
        for (int i = b.length - 1; i >= 0; i--) {
            b[i].performClick();
            assertEquals(shown[i], String.join(" ", titles()));
            for (int k = 0; k < b.length; k++) {
                assertEquals(a.getColor(k == i ? R.color.category_selected : R.color.category_unselected), b[k].getCurrentTextColor());
            }
        }
    }

    @Test
    public void rowsFollowTheModeWithPositionAndCachedThumbnail() throws Exception {
        a = AppHarness.start();
        // The show is stored whole, so it belongs to the saved list and the download list keeps
        // only the movie.
        store("sample-show.mp4", portalBytes("sample-show.mp4"));
        JSONArray items = portalItems();
        // Clearing the movie's image address means only 1002 fetches a thumbnail, which the cache
        // check below relies on.
        items.getJSONObject(0).put("imgurl", "");
        send(items);
        DownloadViewHolder row = only(rows());
        assertEquals("sample-movie.mp4", row.downTitle.getText().toString());
        // Info text is category, second category and size; 293.0 KB is the portal file's size as
        // the listing reports it.
        assertEquals("영화 > 액션 | 293.0 KB", row.downInfo.getText().toString());
        assertEquals(0, row.downProgress.getProgress());
        assertEquals(View.VISIBLE, row.btnDown.getVisibility());
        assertEquals(View.GONE, row.btnStop.getVisibility());
        long thumbSize = new File("stubs/portal/data/sample-thumb.png").length();
        // The thumbnail is cached under the item's fileidx and written asynchronously, so the test
        // polls until the cached file matches the source image's length.
        ok(() -> new File(a.getCacheDir(), "1002").length() == thumbSize);

        a.m_btn_savelist.performClick();
        row = only(rows());
        assertEquals("sample-show.mp4", row.saveTitle.getText().toString());
        assertEquals("드라마 > 가족 | 293.0 KB", row.saveInfo.getText().toString());
        assertEquals(View.GONE, row.downloadView.getVisibility());
        assertEquals(View.VISIBLE, row.iconDownload.getVisibility());
        // position holds the item's index in downloadList, 1 here because the show was sent
        // second.
        assertEquals(1, a.downloadList.get(1).position);
        assertTrue(row.thumbnail.getDrawable() instanceof BitmapDrawable);

        // The row that showed a thumbnail is bound again for the item with no image address: no image
        a.getPlayerView().addToPlaylist(a.downloadList.get(1));
        a.getPlayerView().addToPlaylist(a.downloadList.get(0));
        a.m_btn_playlist.performClick();
        assertEquals(Arrays.asList("sample-show.mp4", "sample-movie.mp4"), titles());
        // In the playlist the same item gets its index there, so the show at playlist slot 0 is
        // followed by the movie at 1.
        assertEquals(1, a.getPlayerView().getM_playList().get(1).position);
        assertNull(rows().get(1).thumbnail.getDrawable());
    }

    @Test
    public void editModeSelectsAndDeleteKeepsRunningAndPlayingItems() throws Exception {
        a = AppHarness.start();
        // Only a.mp4 is stored, with 500 of its 1000 bytes, so it is a partial file that deletion
        // must remove through the content resolver.
        store("a.mp4", new byte[500]);
        send(item("1", "a.mp4", "영화"), item("2", "b.mp4", "드라마"), item("3", "c.mp4", "영화"), item("4", "d.mp4", "교육"));
        for (String idx : new String[] {"1", "2", "3", "4"}) {
            // Every row's thumbnail must be cached before deleting, so the cache checks below can
            // tell removed files from ones never written.
            ok(() -> new File(a.getCacheDir(), idx).length() > 0);
        }
        ArrayList<DownloadItem> l = a.downloadList;
        // Item 2 is marked status 3 and items 3 and 1 go to the playlist with item 3 ready and the
        // player shown; deleting all four is then expected to spare items 2 and 3 only.
        l.get(1).status = 3;
        QPlayerView player = a.getPlayerView();
        player.addToPlaylist(l.get(2));
        player.addToPlaylist(l.get(0));
        player.getM_playList().get(0).ready = true;
        player.setVisibility(View.VISIBLE);

        a.savelistEditButton.performClick();
        assertEquals("완료", a.savelistEditButton.getText().toString());
        assertEquals(View.VISIBLE, a.savelistDelLayout.getVisibility());
        assertEquals("전체선택", a.savelistPlayAllButton.getText().toString());
        rows().get(0).itemView.performClick();
        // One digit per downloadList entry, so tapping the first row in edit mode selects item 1
        // alone.
        assertEquals("1000", selected(l));
        assertEquals(View.VISIBLE, rows().get(0).itemView.findViewById(R.id.itemselector).getVisibility());
        a.btnCataMovie.performClick();
        a.savelistPlayAllButton.performClick();
        // With the movie filter on, select-all adds only the rows shown, items 1 and 3.
        assertEquals("1010", selected(l));
        a.savelistSelCancelButton.performClick();
        assertEquals("0000", selected(l));
        a.btnCataAll.performClick();
        a.savelistPlayAllButton.performClick();
        assertEquals("1111", selected(l));

        // Free space is fixed so the storage line written after deletion has a known value.
        AppHarness.setFreeSpace(50 * AppHarness.GB);
        a.savelistDelButton.performClick();
        idle();
        // Items 1 and 4 go; 2 stays because of its status and 3 because it is playing, and neither
        // survivor stays selected.
        assertEquals("2 3", idxs(l));
        assertEquals("00", selected(l));
        assertEquals("2 3", idxs(rowItems()));
        // Item 1 is also dropped from the playlist while item 3 remains.
        assertEquals("3", idxs(player.getM_playList()));
        assertFalse(new File(a.getCacheDir(), "1").exists() || new File(a.getCacheDir(), "4").exists());
        assertTrue(new File(a.getCacheDir(), "2").exists() && new File(a.getCacheDir(), "3").exists());
        // The stored partial a.mp4 is removed by a delete call on this content uri.
        assertTrue(shadowOf(a.getContentResolver()).getDeletedUris().contains(Uri.parse("content://media/external/downloads/0")));
        // The saved list is rewritten to hold only the survivors.
        assertEquals("2 3", savedIdxs(PlaylistCache.readList()));
        assertEquals("저장가능 공간 50 GB  ", a.storageInfo.getText().toString());
    }

    @Test
    public void rowDownloadAsksOnMobileDataThenSavesNotifiesAndStartsTheNext() throws Exception {
        a = AppHarness.start();
        AppUtils.instance.userLogin = true;
        send(portalItems());
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(ASK, shadowOf(ask).getTitle().toString());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // Declining the first prompt leaves the items waiting; a row's download button asks again
        // with a new dialog.
        rows().get(0).btnDown.performClick();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(ask, again);
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Accepting downloads both items one after the other, each posting a completion
        // notification, so two notifications mark the end of both transfers.
        ok(() -> notifications().size() == 2);
        assertEquals(4, a.downloadList.get(0).status);
        assertEquals(4, a.downloadList.get(1).status);
        assertArrayEquals(portalBytes("sample-movie.mp4"), stored("sample-movie.mp4"));
        assertArrayEquals(portalBytes("sample-show.mp4"), stored("sample-show.mp4"));
        HashSet<String> told = new HashSet<>();
        for (Notification n : notifications()) {
            // Title and text are joined and gathered in a set because the order the notifications
            // are stored in is not checked.
            told.add(n.extras.getCharSequence(Notification.EXTRA_TITLE) + " " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        assertEquals(new HashSet<>(Arrays.asList("sample-movie.mp4 다운로드가 완료되었습니다.", "sample-show.mp4 다운로드가 완료되었습니다.")), told);
        // Both items are now stored, so the download list is empty and the saved list shows them.
        assertTrue(titles().isEmpty());
        a.m_btn_savelist.performClick();
        assertEquals(Arrays.asList("sample-movie.mp4", "sample-show.mp4"), titles());
    }

    @Test
    public void mergedListAddsNewRefreshesUnsavedSavesShowsAndStarts() throws Exception {
        // A view intent carrying the down deep link makes the app fetch the listing itself, which
        // the next lines wait for.
        a = AppHarness.start(new Intent(Intent.ACTION_VIEW, Uri.parse("valrevanaos://down?idx=1&str=abc")));
        ok(() -> a.downloadList.size() == 2);
        idle();
        assertEquals(View.VISIBLE, a.downsaveView.getVisibility());
        assertEquals(ASK, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("1001 1002", savedIdxs(PlaylistCache.readList()));

        List<Integer> scrolled = new ArrayList<>();
        // A layout manager that records every scrollToPosition call, to see which row the merge
        // scrolls to.
        a.m_recyclerView.setLayoutManager(new LinearLayoutManager(a) {
            @Override
            public void scrollToPosition(int position) {
                scrolled.add(position);
                super.scrollToPosition(position);
            }
        });
        // Marking 1002 with status 4 makes it an item whose details the merge must not refresh.
        a.downloadList.get(1).status = 4;
        JSONArray web = portalItems();
        web.getJSONObject(0).put("cate", "애니");
        web.getJSONObject(1).put("cate", "애니");
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // Sending the listing again with both categories changed plus a new 1003 entry exercises
        // add and refresh in one merge.
        send(web.put(item("1003", "new.mp4", "기타")));
        assertEquals("1001 1002 1003", idxs(a.downloadList));
        assertEquals("애니", a.downloadList.get(0).category);
        // 1001 takes the new category while 1002 keeps its old one because of its status.
        assertEquals("드라마", a.downloadList.get(1).category);
        // The list scrolls once, to index 2, where the new entry was appended.
        assertEquals(Arrays.asList(2), scrolled);
        // The refreshed category is also written to the saved list.
        assertEquals("애니", new JSONArray(PlaylistCache.readList()).getJSONObject(0).getString("cate"));
        assertEquals("1001 1002 1003", savedIdxs(PlaylistCache.readList()));
        // A new item starts the mobile-data prompt again, so a newer dialog replaces the earlier
        // one.
        assertNotSame(before, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void savedListComesBackAtStartAndConfirmResumesIt() throws Exception {
        AppHarness.portal();
        File dir = RuntimeEnvironment.getApplication().getFileStreamPath("Download");
        dir.mkdirs();
        // The saved list adds an entry with a partial size but no stored file; it is expected to
        // be missing from downloadList after start.
        JSONArray saved = portalItems().put(item("7", "gone.mp4", "영화").put("cursize", 1000));
        FileIo.writeText(new File(dir, "list.json"), saved.toString());
        a = AppHarness.start();
        assertEquals("1001 1002", idxs(a.downloadList));
        AlertDialog resume = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("다운로드 가능한 컨텐츠가 있습니다.\n이어 받으시겠습니까?", shadowOf(resume).getMessage().toString());
        // With mobile data allowed, confirming resumes without the mobile-data prompt and both
        // downloads run to the end.
        AppUtils.instance.mobileDataAllowed = true;
        resume.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(View.VISIBLE, a.downsaveView.getVisibility());
        assertEquals("다운로드", a.m_main_title.getText().toString());
        ok(() -> notifications().size() == 2);
        assertEquals(4, a.downloadList.get(0).status);
        assertEquals(4, a.downloadList.get(1).status);
    }

    @Test
    public void storagePermissionResultsLoadTheSavedList() throws Exception {
        a = AppHarness.start();
        a.getFileStreamPath("Download").mkdirs();
        FileIo.writeText(new File(a.getFileStreamPath("Download"), "list.json"), portalItems().toString());
        // Resetting permissionState to 0 and ignoring all-files access makes the saved-list tab
        // ask for that access first.
        StoragePermission.instance.permissionState = 0;
        ShadowEnvironment.addExternalDir("sdcard");
        allFilesAccess(AppOpsManager.MODE_IGNORED);
        a.m_btn_savelist.performClick();
        // The request is a settings screen started for a result, whose intent the test hands back
        // below.
        Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, asked.getAction());
        allFilesAccess(AppOpsManager.MODE_ALLOWED);
        // Returning RESULT_OK after access is allowed must load the saved list from
        // Download/list.json and record state 1.
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, null);
        idle();
        assertEquals("1001 1002", idxs(a.downloadList));
        assertEquals(1, StoragePermission.instance.permissionState);

        a.downloadList.clear();
        StoragePermission.instance.permissionState = 0;
        // Request code 1000 with a granted result (0) takes the runtime-permission path to the
        // same load.
        a.onRequestPermissionsResult(1000, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, new int[] {0});
        assertEquals("1001 1002", idxs(a.downloadList));
        assertEquals(1, StoragePermission.instance.permissionState);
    }

    @Test
    public void draggingARowByItsHandleReordersTheList() throws Exception {
        a = AppHarness.start();
        send(item("1", "a.mp4", "영화"), item("2", "b.mp4", "영화"), item("3", "c.mp4", "영화"));
        RecyclerView rv = a.m_recyclerView;
        View handle = rows().get(0).itemOrder;
        int[] list = new int[2];
        int[] at = new int[2];
        rv.getLocationInWindow(list);
        handle.getLocationInWindow(at);
        // The handle's centre in RecyclerView coordinates: window positions of handle and list
        // subtracted, plus half the handle's size.
        float x = at[0] - list[0] + handle.getWidth() / 2f;
        float y = at[1] - list[1] + handle.getHeight() / 2f;
        touch(rv, MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= 10; i++) {
            // Ten moves of 12 pixels drag the handle 120 pixels down, enough to pass the second
            // row in this layout.
            touch(rv, MotionEvent.ACTION_MOVE, x, y + i * 12);
        }
        touch(rv, MotionEvent.ACTION_UP, x, y + 120);
        idle();
        assertEquals("2 1 3", idxs(a.downloadList));
        // The moved item's position field follows its new index 1.
        assertEquals(1, a.downloadList.get(1).position);
        assertEquals("b.mp4 a.mp4 c.mp4", String.join(" ", titles()));
    }

    // ---- helpers shared with DownloadRulesTest ----

    static void idle() {
        // Runs main-looper tasks due within 100 ms so posted UI work finishes before the next
        // assertion.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    static void ok(BooleanSupplier condition) throws InterruptedException {
        // Fails the test when AppHarness.waitFor returns false for a condition set by background
        // work.
        assertTrue(AppHarness.waitFor(condition));
    }

    /** One listing entry as the portal's pages send it. */
    static JSONObject item(String idx, String name, String cate) throws Exception {
        // Every field is a string as sent; the expiry lies far ahead, size is 1000 and imgurl is
        // THUMB, so rows built from it are unexpired and fetch a thumbnail.
        return new JSONObject().put("fileidx", idx).put("boardidx", "1").put("userid", "u").put("buyid", "b" + idx)
                .put("file_name", name).put("adult", "0").put("expiredate", "20991231235959").put("duration", "1")
                .put("w", "").put("h", "").put("cate", cate).put("cate2", "c").put("size", "1000").put("imgurl", THUMB);
    }

    static JSONArray portalItems() throws Exception {
        // Parses the listing fetched through UrlTextHelper, so tests get the same entries the
        // deep-link path loads.
        return new JSONArray(new UrlTextHelper().fetch(LIST));
    }

    static void send(Object... items) throws Exception {
        // A single JSONArray argument is sent as it is; otherwise each argument becomes one
        // element, so send(item(...), item(...)) sends a two-entry array.
        JSONArray list = items.length == 1 && items[0] instanceof JSONArray ? (JSONArray) items[0] : new JSONArray(Arrays.asList(items));
        new JsBridge(a).senddown(list.toString());
        // senddown's work is posted to the main looper, so idling lets the rows bind before tests
        // read them.
        idle();
    }

    /** A file already in the Downloads collection. */
    static void store(String name, byte[] bytes) throws Exception {
        // Writes into MediaStand's folder and registers the name, which makes the app find the
        // file as already stored.
        Files.write(new File(AppHarness.MediaStand.dir, name).toPath(), bytes);
        AppHarness.MediaStand.names.add(name);
    }

    static byte[] stored(String name) throws Exception {
        return Files.readAllBytes(new File(AppHarness.MediaStand.dir, name).toPath());
    }

    static byte[] portalBytes(String name) throws Exception {
        return Files.readAllBytes(AppHarness.portalFolder.resolve(name));
    }

    static String idxs(List<DownloadItem> items) {
        List<String> out = new ArrayList<>();
        items.forEach(i -> out.add(i.fileIdx));
        return String.join(" ", out);
    }

    static String selected(List<DownloadItem> items) {
        StringBuilder out = new StringBuilder();
        items.forEach(i -> out.append(i.selected ? 1 : 0));
        return out.toString();
    }

    static String savedIdxs(String json) throws Exception {
        JSONArray list = new JSONArray(json);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            out.add(list.getJSONObject(i).getString("fileidx"));
        }
        return String.join(" ", out);
    }

    /** The rows the list shows, in order. */
    static List<DownloadViewHolder> rows() {
        // Idles first so pending adapter updates are laid out before the children are read.
        idle();
        RecyclerView rv = a.m_recyclerView;
        List<DownloadViewHolder> out = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            DownloadViewHolder holder = (DownloadViewHolder) rv.getChildViewHolder(rv.getChildAt(i));
            // Only visible children count, so rows hidden by the current mode or filter are left
            // out.
            if (holder.itemView.getVisibility() == View.VISIBLE) {
                out.add(holder);
            }
        }
        // Sorted by adapter position because child order need not match the item order.
        out.sort((p, q) -> p.getAdapterPosition() - q.getAdapterPosition());
        return out;
    }

    static List<DownloadItem> rowItems() {
        List<DownloadItem> out = new ArrayList<>();
        // Maps each visible row to the adapter item at its position, giving the items the list
        // actually shows.
        rows().forEach(h -> out.add(a.m_adapter.items.get(h.getAdapterPosition())));
        return out;
    }

    static List<String> titles() {
        List<String> out = new ArrayList<>();
        // Mode 0 binds the download title and other modes the saved title, so the text is read
        // from the field the mode fills.
        rows().forEach(h -> out.add((a.m_adapter.mode == 0 ? h.downTitle : h.saveTitle).getText().toString()));
        return out;
    }

    static DownloadViewHolder only(List<DownloadViewHolder> rows) {
        // Fails unless exactly one row is shown, then returns it.
        assertEquals(1, rows.size());
        return rows.get(0);
    }

    static List<Notification> notifications() {
        return shadowOf((NotificationManager) a.getSystemService(Activity.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    static void allFilesAccess(int mode) {
        // Sets the all-files access mode for this app's uid and package, the state the storage
        // permission check reads.
        shadowOf((AppOpsManager) a.getSystemService(Activity.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, a.getApplicationInfo().uid, a.getPackageName(), mode);
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down and event time are the same, which is enough for the RecyclerView's drag handling.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        // Runs one frame's worth of main-looper work so each move is processed before the next
        // one.
        ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
    }
}
