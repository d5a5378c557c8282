/*
 * Tests the app's video player under Robolectric, driving it the way the page and the user would.
 * Files are written into the downloads collection as generated 8-bit WAV data, and list 1 is
 * fetched and handed to the JavaScript bridge. Buttons, touch gestures, the playlist panel and
 * orientation callbacks then act on the QPlayerView, and assertions read the ExoPlayer state and
 * the views. The helpers app, stream and paused build that state step by step. until advances the
 * main looper in 100 ms steps, so the player's position moves without any sound being played.
 */
package com.valrevan.aosdown;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.bridge.JsBridge;
import app.download.DownloadItem;
import app.download.DownloadViewHolder;
import app.net.UrlTextHelper;
import app.support.AppUtils;

import com.valrevan.aosdown.player.QPlayerView;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import playerui.PlaylistHolder;

/** The video player (issue 6), reached as the app reaches it, on WAV files the tests make. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * Resource ids compared with the id that icon() reads from the play button's drawable; the
     * tests expect the pause icon while playWhenReady is true and the play icon once it is false.
     */
    static final int PAUSE_ICON = 0x7f080167;
    static final int PLAY_ICON = 0x7f080168;
    /**
     * Prefix of the content URI a saved file plays from. The tests expect suffix 0 for the file
     * saved first and 1 for the second, so app(8000, MOVIE, SHOW) gives MOVIE at SAVED + "0".
     */
    static final String SAVED = "content://media/external/downloads/";
    /**
     * The address uri(p) is expected to reach once an item that has no saved file is streamed.
     */
    static final String STREAM = "https://m.filebox.example/files/sample-show.mp4";
    static final String MOVIE = "sample-movie.mp4";
    static final String SHOW = "sample-show.mp4";

    /** 8-bit mono WAV holding the given samples: 300000 of them (the listed size) last 37.5 s at 8000 Hz. */
    static byte[] wav(int samples, int rate) {
        // The 44-byte header plus one byte per sample, so wav(300000, 8000) is 300044 bytes.
        ByteBuffer b = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
        // Canonical PCM WAV header: RIFF size (36 + data bytes, the file size less 8), a 16-byte
        // fmt chunk, format 1, one channel, the sample rate, a byte rate equal to the rate because
        // each sample is one byte, block align 1, 8 bits, then the data size. The data bytes stay
        // zero.
        b.put("RIFF".getBytes()).putInt(36 + samples).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(rate).putInt(rate).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes()).putInt(samples);
        return b.array();
    }

    /** A file in the Downloads collection, as a download leaves it. */
    static void save(String name, byte[] data) throws Exception {
        // The name is registered with MediaStand before the bytes are written, so the downloads
        // query can list it alongside its file in MediaStand.dir.
        AppHarness.MediaStand.names.add(name);
        Files.write(new File(AppHarness.MediaStand.dir, name).toPath(), data);
    }

    /**
     * Calls AppHarness.portal() before fetching, so UrlTextHelper gets the list 1 reply; the
     * returned JSON text is what the tests pass to senddown and sendstream.
     */
    static String list1() throws Exception {
        AppHarness.portal();
        return new UrlTextHelper().fetch("https://m.filestore.example/android/down.list.php?idx=1");
    }

    /** The app started with the named files saved whole (a WAV at rate), and a logged-in user. */
    static MainActivity app(int rate, String... saved) throws Exception {
        MainActivity a = AppHarness.start();
        for (String name : saved) {
            save(name, wav(300000, rate));
        }
        // Login is set only after start() returns, so startup code still sees a logged-out user; a
        // test that needs that state sets it back to false.
        AppUtils.instance.userLogin = true;
        return a;
    }

    static JsBridge bridge(MainActivity a) {
        // The bridge object the activity registered on its WebView under the name valrevan_aos,
        // called directly as the page's JavaScript would call it.
        return (JsBridge) shadowOf(a.webView).getJavascriptInterface("valrevan_aos");
    }

    /** The page hands list 1 to the player (sendstream, then RefreshTask 8 plays its first item). */
    static QPlayerView stream(MainActivity a) throws Exception {
        // No sound is rendered: the player's clock (the looper's) moves the position
        ExoPlayer player = a.playerView.m_player;
        // Changed before sendstream, so the first item is already prepared with audio disabled.
        player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, true).build());
        bridge(a).sendstream(list1());
        // Runs the work sendstream posted, so the first item is loaded and playing when stream
        // returns.
        ShadowLooper.idleMainLooper();
        return a.playerView;
    }

    /** Paused on its first item, once the player knows the item. */
    static QPlayerView paused(MainActivity a) throws Exception {
        QPlayerView p = stream(a);
        // stream leaves the player playing, so one click pauses it; waiting for STATE_READY means
        // the duration is known and seeks land at once.
        p.m_btnPlay.performClick();
        assertTrue(until(() -> p.m_player.getPlaybackState() == Player.STATE_READY));
        return p;
    }

    /** Runs the main looper 100 ms at a time (the player's thread follows that clock) until the condition holds. */
    static boolean until(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds, 20 s of looper time; the 20 ms real sleep gives the player's own
        // thread time to handle what each looper step posted.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        // The condition is checked once more, so the caller's assertTrue fails when 200 rounds
        // were not enough.
        return condition.getAsBoolean();
    }

    static String uri(QPlayerView p) {
        MediaItem item = p.m_player.getCurrentMediaItem();
        // Empty when nothing is loaded, which lets a test compare with "" after the player was
        // refused.
        return item == null ? "" : item.localConfiguration.uri.toString();
    }

    static int icon(QPlayerView p) {
        // The resource id the current drawable was created from, compared with PAUSE_ICON and
        // PLAY_ICON.
        return shadowOf(p.m_btnPlay.getDrawable()).getCreatedFromResId();
    }

    static void touch(View v, int action, long time, float x, float y) {
        // Down time and event time are both the given time and meta state is 0; the event goes
        // straight to the view's dispatchTouchEvent, so its own gesture handling sees it.
        MotionEvent e = MotionEvent.obtain(time, time, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    static void tap(View v, long time, float x, float y) {
        touch(v, MotionEvent.ACTION_DOWN, time, x, y);
        // The finger lifts 30 ms later at the same point, which is well inside a tap's timeout.
        touch(v, MotionEvent.ACTION_UP, time + 30, x, y);
    }

    /**
     * Down, then moves to the midpoint at +30 ms and the end point at +60 ms. No ACTION_UP is
     * sent, so a caller ends the gesture itself when the lift matters.
     */
    static void drag(View v, long time, float x, float y, float x2, float y2) {
        touch(v, MotionEvent.ACTION_DOWN, time, x, y);
        touch(v, MotionEvent.ACTION_MOVE, time + 30, (x + x2) / 2, (y + y2) / 2);
        touch(v, MotionEvent.ACTION_MOVE, time + 60, x2, y2);
    }

    static RecyclerView.ViewHolder row(RecyclerView rv, int position) {
        // A 320 x 1000 measure and layout make the RecyclerView bind its rows; without them
        // findViewHolderForAdapterPosition finds no holder.
        rv.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 320, 1000);
        return rv.findViewHolderForAdapterPosition(position);
    }

    static String info(QPlayerView p) {
        return p.m_infoTextView.getText().toString();
    }

    /**
     * The fileIdx of each playlist entry in play order, so tests can check both deletions and
     * reordering.
     */
    static List<String> fileIdxs(QPlayerView p) {
        List<String> out = new ArrayList<>();
        for (DownloadItem item : p.getM_playList()) {
            out.add(item.fileIdx);
        }
        return out;
    }

    @Test
    public void savedFilePlaysFromDiskAndAnUnsavedOneStreamsFromThePortal() throws Exception {
        // Only MOVIE is saved, so the first row plays from disk and the second row must stream.
        MainActivity a = app(8000, MOVIE);
        bridge(a).senddown(list1());
        // Allowed in advance, so streaming the unsaved row does not stop at the mobile-data
        // dialog.
        AppUtils.instance.mobileDataAllowed = true;
        QPlayerView p = a.playerView;

        a.m_btn_savelist.performClick();
        ((DownloadViewHolder) row(a.m_recyclerView, 0)).btnSavePlay.performClick();
        assertEquals(View.VISIBLE, p.getVisibility());
        assertEquals(SAVED + "0", uri(p));
        assertEquals(MOVIE, p.m_title.getText().toString());

        a.m_btn_downlist.performClick();
        ((DownloadViewHolder) row(a.m_recyclerView, 1)).btnDownPlay.performClick();
        // The stream address is fetched before the player gets it, so the check waits rather than
        // reading once.
        assertTrue(AppHarness.waitFor(() -> STREAM.equals(uri(p))));
        assertEquals(SHOW, p.m_title.getText().toString());
        // Playing one row still loads the whole list into the player, in the page's order.
        assertEquals(List.of("1001", "1002"), fileIdxs(p));
    }

    @Test
    public void playSelectedNeedsLoginSkipsAnExpiredItemAndAsksBeforeMobileData() throws Exception {
        MainActivity a = app(8000);
        AppUtils.instance.userLogin = false;
        // Replaces the first item's date with an earlier one; the app then treats that item as
        // expired and skips it.
        bridge(a).senddown(list1().replaceFirst("20991231235959", "20000101000000"));
        QPlayerView p = a.playerView;
        // Three rounds: first logged out and refused, then answering No to the mobile-data dialog,
        // then answering Yes.
        for (int i = 0; i < 3; i++) {
            for (DownloadItem item : a.downloadList) {
                item.selected = true;
            }
            a.savelistPlayAllButton.performClick();
            ShadowLooper.idleMainLooper();
            if (i == 0) {
                assertEquals("로그인 후 이용해주세요.", ShadowToast.getTextOfLatestToast());
                assertEquals("", uri(p));
                AppUtils.instance.userLogin = true;
                continue;
            }
            assertEquals("만료된 콘텐츠 입니다.", ShadowToast.getTextOfLatestToast());
            // The expired first item is skipped, so play moves to index 1 before the dialog is
            // shown.
            assertEquals(1, p.getM_playIdx());
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("이동통신망 사용 알림", shadowOf(dialog).getTitle().toString());
            // No: the player closes. Yes: mobile data is allowed and the address is fetched.
            dialog.getButton(i == 1 ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            if (i == 1) {
                assertEquals(View.GONE, p.getVisibility());
                assertFalse(AppUtils.instance.mobileDataAllowed);
            }
        }
        // The Yes in the last round is what allows mobile data and lets the address be fetched.
        assertTrue(AppUtils.instance.mobileDataAllowed);
        assertTrue(AppHarness.waitFor(() -> STREAM.equals(uri(p))));
    }

    @Test
    public void controlsDriveThePlayerAndHideThreeSecondsAfterATap() throws Exception {
        QPlayerView p = stream(app(8000, MOVIE, SHOW));
        assertEquals(PAUSE_ICON, icon(p));
        p.m_btnPlay.performClick();
        assertEquals(PLAY_ICON, icon(p));
        assertFalse(p.m_player.getPlayWhenReady());
        assertTrue(until(() -> p.m_player.getPlaybackState() == Player.STATE_READY));
        // 300000 samples at 8000 Hz last 37.5 s; the display shows whole seconds, so 00:00:37.
        assertEquals("00:00:37", p.m_duration.getText().toString());

        p.m_btnSeekFastFoward.performClick();
        // Fast-forward moves 10 s from 0 to 10000 ms, and the current-time text follows at once.
        assertEquals(10000, p.m_player.getCurrentPosition());
        assertEquals("00:00:10", p.m_curDuration.getText().toString());
        assertTrue(until(() -> p.m_player.getPlaybackState() == Player.STATE_READY));
        p.m_btnSeekReWind.performClick();
        // Rewind moves 10 s back from 10000 ms, to 0.
        assertEquals(0, p.m_player.getCurrentPosition());

        p.m_btnNext.performClick();
        assertEquals(SAVED + "1", uri(p));
        // Moving to the next item starts it playing, so the pause icon shows again.
        assertEquals(PAUSE_ICON, icon(p));
        p.m_btnPrev.performClick();
        assertEquals(SAVED + "0", uri(p));
        p.m_btnMute.performClick();
        assertEquals(0f, p.m_player.getVolume(), 0f);
        assertTrue(p.m_btnMute.isSelected());

        // The pressed look of a button
        touch(p.m_btnMute, MotionEvent.ACTION_DOWN, SystemClock.uptimeMillis(), 5, 5);
        // While pressed a button is drawn at half alpha; a cancel, like an up, restores full
        // alpha.
        assertEquals(0.5f, p.m_btnMute.getAlpha(), 0f);
        touch(p.m_btnMute, MotionEvent.ACTION_CANCEL, SystemClock.uptimeMillis(), 5, 5);
        assertEquals(1f, p.m_btnMute.getAlpha(), 0f);

        // A click on m_btnUnLock locks the player: the default controller hides and m_btnLock
        // shows. A click on m_btnLock unlocks it.
        p.m_btnUnLock.performClick();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertTrue(p.getM_isLock());
        assertEquals(View.GONE, p.m_default_controller.getVisibility());
        assertEquals(View.VISIBLE, p.m_btnLock.getVisibility());
        p.m_btnLock.performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(p.getM_isLock());
        assertEquals(View.GONE, p.m_btnLock.getVisibility());
        assertEquals(View.VISIBLE, p.m_default_controller.getVisibility());
        // After unlocking, the controller hides again once 3 s pass without a touch.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(View.GONE, p.m_default_controller.getVisibility());

        p.m_btn_player_list.performClick();
        // 400 ms covers the panel's show and hide animation before visibility is read.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, p.m_list_controller.getVisibility());
        p.m_btn_player_list.performClick();
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, p.m_list_controller.getVisibility());

        p.m_btnViewMode.performClick();
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, p.m_exoPlayerView.getResizeMode());
        p.m_btnClose.performClick();
        assertEquals(View.GONE, p.getVisibility());
        assertFalse(p.m_player.getPlayWhenReady());
    }

    @Test
    public void gesturesChangeVolumeBrightnessAndPositionAndTapsSeekOrToggleTheControls() throws Exception {
        // Paused, so the position moves only through the gestures below.
        QPlayerView p = paused(app(8000, MOVIE, SHOW));
        long t = SystemClock.uptimeMillis();
        assertEquals(320, p.getWidth());
        assertEquals(180, p.getHeight());

        int volume = p.getCurVolume();
        // An upward drag of 90 px on the right half (x 240 of 320) raises the volume; the test
        // expects 7 steps, capped at the maximum.
        drag(p, t, 240, 170, 240, 80);
        assertTrue(p.getM_isVolumeMode());
        assertEquals(Math.min(p.getMaxVolume(), volume + 7), p.getCurVolume());
        assertEquals("  " + p.getCurVolume() + "  \n  [ 볼륨 ]  ", info(p));
        // Lifting the finger ends the gesture and clears the text.
        touch(p, MotionEvent.ACTION_UP, t + 90, 240, 80);
        assertEquals("", info(p));

        // The same kind of drag on the left half sets window brightness; 45 px up gives 0.75,
        // shown as 75%.
        drag(p, t + 200, 80, 170, 80, 125);
        assertEquals(0.75f, p.getM_activity().getWindow().getAttributes().screenBrightness, 0.001f);
        assertEquals("  75%  \n  [ 밝기 ]  ", info(p));
        touch(p, MotionEvent.ACTION_UP, t + 290, 80, 125);

        // Sideways: the whole width is 100 s; +50 s is held to the end (37 s) when the finger lifts
        drag(p, t + 400, 100, 90, 260, 90);
        assertEquals("  00:37  \n  [ + 00:50 ]  ", info(p));
        touch(p, MotionEvent.ACTION_UP, t + 490, 260, 90);
        assertEquals(37000, p.m_player.getCurrentPosition());
        assertTrue(until(() -> p.m_player.getPlaybackState() == Player.STATE_READY));

        // Two taps 100 ms apart on the left side make a double tap, which seeks back 10 s, from
        // 37000 to 27000.
        tap(p, t + 600, 60, 90);
        tap(p, t + 700, 60, 90);
        assertEquals(27000, p.m_player.getCurrentPosition());
        assertEquals("  00:27  \n  [ - 00:10 ]  ", info(p));
        // The seek text clears on its own within 1.5 s.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertEquals("", info(p));

        assertEquals(View.GONE, p.m_default_controller.getVisibility());
        tap(p, SystemClock.uptimeMillis(), 160, 90);
        // A single tap is acted on only after the double-tap wait, hence 700 ms of looper time
        // before the controller is checked.
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, p.m_default_controller.getVisibility());
        tap(p, SystemClock.uptimeMillis(), 10, 170);
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, p.m_default_controller.getVisibility());
    }

    @Test
    public void theEndOfAnItemPlaysTheNextAndTheButtonFollowsThePlayer() throws Exception {
        // 300000 samples at 88200 Hz: 3.4 s each
        QPlayerView p = stream(app(88200, MOVIE, SHOW));
        assertEquals(SAVED + "0", uri(p));
        assertTrue(until(() -> p.getM_playIdx() == 1));
        assertEquals(SAVED + "1", uri(p));
        assertEquals(SHOW, p.m_title.getText().toString());
        // Pausing the player directly, not through the button, still switches the button's icon.
        p.m_player.pause();
        ShadowLooper.idleMainLooper();
        assertEquals(PLAY_ICON, icon(p));
    }

    @Test
    public void turningTheDeviceTurnsFullscreenOnAndOff() throws Exception {
        MainActivity a = app(8000, MOVIE, SHOW);
        QPlayerView p = stream(a);
        // Angle 0 is portrait, which leaves the player out of fullscreen.
        p.m_orien.onOrientationChanged(0);
        assertFalse(p.m_isFullScreen);

        // Angle 90 turns fullscreen on and requests reverse landscape; the page is hidden and the
        // list button shown.
        p.m_orien.onOrientationChanged(90);
        assertTrue(p.m_isFullScreen);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, a.getRequestedOrientation());
        assertEquals(View.GONE, a.webView.getVisibility());
        assertEquals(View.VISIBLE, p.m_btn_player_list.getVisibility());

        p.m_orien.onOrientationChanged(0);
        assertFalse(p.m_isFullScreen);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
        assertEquals(View.VISIBLE, a.webView.getVisibility());
        // Back in portrait the player view gets its 180 px height again.
        assertEquals(180, p.getLayoutParams().height);

        // The button asks for fullscreen; the sensor picks the landscape side
        p.m_btnOrien.performClick();
        assertTrue(p.m_isFullScreen);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.getRequestedOrientation());
    }

    @Test
    public void thePlaylistPanelPlaysARowAndDeletesTheCheckedOnes() throws Exception {
        QPlayerView p = stream(app(8000, MOVIE, SHOW));
        p.m_btn_player_list.performClick();
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        RecyclerView rv = p.m_playlistView;
        PlaylistHolder second = (PlaylistHolder) row(rv, 1);
        assertEquals(SHOW, second.getTitle().getText().toString());
        // Outside edit mode a row's checkbox stays hidden and a click on the row plays it.
        assertEquals(View.GONE, second.getSelect().getVisibility());

        second.itemView.performClick();
        assertEquals(1, p.getM_playIdx());
        assertEquals(SAVED + "1", uri(p));

        // Edit mode renames the button, shows the delete bar and each row's checkbox.
        p.m_btn_playerlist_edit.performClick();
        assertEquals("완료", p.m_btn_playerlist_edit.getText().toString());
        assertEquals(View.VISIBLE, p.m_layout_playerlist_del.getVisibility());
        PlaylistHolder first = (PlaylistHolder) row(rv, 0);
        assertEquals(View.VISIBLE, first.getSelect().getVisibility());
        first.itemView.performClick();
        // In edit mode a row click checks the row instead of playing it, so the URI stays on the
        // second item.
        assertEquals(SAVED + "1", uri(p));
        assertTrue(((PlaylistHolder) row(rv, 0)).getSelect().isChecked());

        p.m_btn_playerlist_del.performClick();
        assertEquals(List.of("1002"), fileIdxs(p));
        // Deleting the checked first item leaves 1002, the item playing, at index 0.
        assertEquals(0, p.getM_playIdx());
        row(rv, 0);
        assertEquals(1, rv.getChildCount());
    }

    @Test
    public void thePlaylistIsKeptInPlaylistJsonAndReadAtStartForALoggedInUser() throws Exception {
        MainActivity a = app(8000, MOVIE, SHOW);
        QPlayerView p = paused(a);
        // playlist.json sits in the app storage path and already exists once a list is streamed.
        File json = new File(AppUtils.getStoragePath(), "playlist.json");
        assertTrue(json.exists());
        p.m_btnSeekFastFoward.performClick();
        p.m_btnNext.performClick();
        // Leaving the first item after the 10 s forward seek saves its position, 10000, into its
        // currentplaytime.
        assertEquals("10000", new JSONArray(new String(Files.readAllBytes(json.toPath()))).getJSONObject(0).getString("currentplaytime"));

        // Drag the first row's handle below the second: the playing item is found again and the order saved
        p.m_btn_player_list.performClick();
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        p.m_btn_playerlist_edit.performClick();
        RecyclerView rv = p.m_playlistView;
        PlaylistHolder first = (PlaylistHolder) row(rv, 0);
        // 10 px inside the left edge of the first row's drag handle, so the touch starts a drag.
        int x = first.getDrag().getLeft() + 10;
        long t = SystemClock.uptimeMillis();
        touch(rv, MotionEvent.ACTION_DOWN, t, x, 30);
        // Moves from y 30 down to 120 in 20 px steps, 20 ms apart, past the second row.
        for (int y = 40; y <= 120; y += 20) {
            touch(rv, MotionEvent.ACTION_MOVE, t += 20, x, y);
        }
        touch(rv, MotionEvent.ACTION_UP, t + 20, x, 120);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(List.of("1002", "1001"), fileIdxs(p));
        // The playing item, 1002, is found again at its new index 0.
        assertEquals(0, p.getM_playIdx());
        JSONArray saved = new JSONArray(new String(Files.readAllBytes(json.toPath())));
        assertEquals("1002", saved.getJSONObject(0).getString("fileidx"));

        // Started again with the login the page left saved: logged out, nothing is read; logged in,
        // the list comes back with its positions, and the 재생목록 tab shows it and keeps the file
        for (boolean login : new boolean[] {false, true}) {
            // userlogin saves the login flag that the next start reads.
            bridge(a).userlogin(login ? "Y" : "N");
            // The environment is prepared again, so both files are saved again before the new
            // activity starts.
            AppHarness.prepare(100 * AppHarness.GB);
            save(MOVIE, wav(300000, 8000));
            save(SHOW, wav(300000, 8000));
            a = Robolectric.buildActivity(MainActivity.class).setup().get();
            QPlayerView q = a.playerView;
            // A logged-out start reads nothing; a logged-in start restores the saved order.
            assertEquals(login ? List.of("1002", "1001") : List.of(), fileIdxs(q));
        }
        // The position saved for 1001 comes back with the list, now at index 1.
        assertEquals(10000, a.playerView.getM_playList().get(1).playTime);
        String kept = new String(Files.readAllBytes(json.toPath()));
        // 2.5 s lets the intro hide and the list adapter be set before the tab is clicked.
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        a.m_btn_playlist.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, a.m_recyclerView.getChildCount());
        // Showing the tab reads the file and leaves it as it was.
        assertEquals(kept, new String(Files.readAllBytes(json.toPath())));
    }

    @Test
    public void aPartlySavedFilePlaysUpToItsSavedPart() throws Exception {
        MainActivity a = app(8000, SHOW);
        // 150045 of 300000 bytes saved: 18.75 s, of which 95 % of the saved share (8.55 s) may play.
        // An odd size: the unknown length (C.TIME_UNSET) times it wraps negative before the player knows it.
        save(MOVIE, wav(150001, 8000));
        QPlayerView p = stream(a);
        assertTrue(p.m_player.getPlayWhenReady());
        // Playback starts, then stops by itself once it passes the playable part.
        assertTrue(until(() -> !p.m_player.getPlayWhenReady()));
        long stopped = p.m_player.getCurrentPosition();
        // Between 8550 ms, where the playable part ends, and a margin for the looper steps before
        // the stop is seen.
        assertTrue(stopped > 8550 && stopped < 12000);
        assertEquals(PLAY_ICON, icon(p));
        assertEquals("00:00:08", p.m_duration.getText().toString());
        // Duration text and seek bar count whole seconds of the playable part: 8.55 s gives
        // 00:00:08 and a maximum of 8.
        assertEquals(8, p.m_seekBar.getMax());
        p.m_btnSeekFastFoward.performClick();
        // Fast-forward is held at 8000 ms, the whole seconds of the playable part.
        assertEquals(8000, p.m_player.getCurrentPosition());
    }

    @Test
    public void timeFormatsAndInfoText() throws Exception {
        QPlayerView p = app(8000).playerView;
        p.setDuration(3725, true);
        // 3725 s is 1 h 2 min 5 s, so 01:02:05.
        assertEquals("01:02:05", p.m_duration.getText().toString());
        p.setDuration(60, false);
        // With false, only the seek bar's maximum changes and the duration text keeps 01:02:05.
        assertEquals(60, p.m_seekBar.getMax());
        assertEquals("01:02:05", p.m_duration.getText().toString());
        p.setSeek(3599);
        assertEquals("00:59:59", p.m_curDuration.getText().toString());
        p.setSeek(-5);
        // A negative second count is shown as zero.
        assertEquals("00:00:00", p.m_curDuration.getText().toString());

        p.setInfoText("  5  \n  [ 볼륨 ]  \n");
        // The trailing newline is dropped while the padding spaces are kept.
        assertEquals("  5  \n  [ 볼륨 ]  ", info(p));
        // Non-empty info text hides the middle layout, and empty text shows it again.
        assertEquals(View.GONE, p.m_playerMiddleLayout.getVisibility());
        p.setInfoText("");
        assertEquals(View.VISIBLE, p.m_playerMiddleLayout.getVisibility());
    }

    @Test
    public void lockedGesturesDoNothingAndInfoModeKeepsItsText() throws Exception {
        QPlayerView p = paused(app(8000, MOVIE, SHOW));
        p.m_btnUnLock.performClick();
        // Locked first; 700 ms covers the lock animation and any pending tap.
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
        int volume = p.getCurVolume();
        long position = p.m_player.getCurrentPosition();
        long t = SystemClock.uptimeMillis();
        drag(p, t, 240, 170, 240, 80);
        touch(p, MotionEvent.ACTION_UP, t + 90, 240, 80);
        // A double tap on the right side, which would normally seek, leaves the position as it
        // was.
        tap(p, t + 200, 240, 90);
        tap(p, t + 300, 240, 90);
        assertEquals(volume, p.getCurVolume());
        assertEquals(position, p.m_player.getCurrentPosition());
        assertEquals("", info(p));
        assertEquals(View.VISIBLE, p.m_btnLock.getVisibility());
        // A tap while locked hides or shows the lock button alone
        tap(p, t + 1000, 160, 90);
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, p.m_btnLock.getVisibility());
        assertEquals(View.GONE, p.m_default_controller.getVisibility());

        p.m_btnLock.performClick();
        p.setInfoText("  정보  \n  [ 720p ]  \n");
        // With info mode on, a single tap leaves the info text in place.
        p.setM_isInfoMode(true);
        QPlayerView.handleSingleTap(p);
        assertEquals("  정보  \n  [ 720p ]  ", info(p));
    }
}
