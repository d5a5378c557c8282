/*
 * Checks the rules the download list is built on, calling DownloadItem directly where possible:
 * checkExpired results, what parseDetail derives from a listing entry and the stored file, how
 * downloadTask transfers against local HttpServer instances, halting by stop button or low space,
 * and select-all and delete in the saved and playlist modes. It reuses DownloadListTest's helpers
 * and its shared field a, so every test that touches the activity calls AppHarness.start first.
 * parse builds an item bound to that activity, and serve starts a loopback server whose handler
 * decides each reply.
 */
package com.valrevan.aosdown;

import static com.valrevan.aosdown.DownloadListTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import app.download.DownloadItem;
import app.download.DownloadViewHolder;
import app.io.FileIo;
import app.support.AppUtils;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The rules the download list's jobs rest on: expiry, parsing, transfer, halting, select-all and delete. */
@RunWith(RobolectricTestRunner.class)
public class DownloadRulesTest {
    /**
     * An expiry long past, in the same fourteen-digit form the listing uses.
     */
    static final String PAST = "20000101000000";

    @Test
    public void checkExpiredRules() {
        DownloadItem item = new DownloadItem(RuntimeEnvironment.getApplication());
        String[] dates = {"-1", PAST, "", "20991231235959"};
        // Result per date: -1 gives 2, a past or empty date gives 1, the far-future date gives 0.
        int[] expected = {2, 1, 1, 0};
        for (int i = 0; i < dates.length; i++) {
            item.expireDate = dates[i];
            assertEquals(dates[i], expected[i], item.checkExpired());
        }
        item.status = 4;
        item.expireDate = PAST;
        // Status 4 overrides the date, so a past expiry still gives 0.
        assertEquals(0, item.checkExpired());
    }

    @Test
    public void parseDetailTrimsTheNameAndSetsStatusFromTheStoredFile() throws Exception {
        a = AppHarness.start();
        store("full.mp4", new byte[1000]);
        store("part.mp4", new byte[400]);
        // Leading ideographic space and trailing tab are trimmed; the stored full.mp4 matches the
        // 1000-byte size, so status is 4 even though the entry is expired.
        DownloadItem full = parse(item("1", "\u3000 full.mp4 \t", "영화").put("expiredate", PAST));
        assertEquals("full.mp4", full.fileName);
        // An empty w becomes "0", while a given value such as 320 is kept.
        assertEquals("0", full.width);
        assertEquals(4, full.status);
        DownloadItem part = parse(item("2", "part.mp4", "영화").put("w", "320"));
        assertEquals("320", part.width);
        assertEquals(1, part.status);
        // A stored file shorter than size gives status 1, with its length taken as downloadedSize.
        assertEquals(400, part.downloadedSize);
        assertEquals(7, parse(item("3", "none.mp4", "영화").put("cursize", 1000)).status);
        // With cursize set and no stored file, status is 7, or 6 when also expired.
        assertEquals(6, parse(item("4", "none.mp4", "영화").put("cursize", 1000).put("expiredate", PAST)).status);
        JSONObject noUser = item("5", "x.mp4", "영화");
        noUser.remove("userid");
        // userid is required; its absence surfaces as the JSONException from reading the missing
        // key.
        assertThrows(JSONException.class, () -> parse(noUser));
    }

    @Test
    public void transferResumesFromTheStoredLengthAndRetriesRefusedCodes() throws Exception {
        a = AppHarness.start();
        AppUtils.instance.mobileDataAllowed = true;
        byte[] movie = portalBytes("sample-movie.mp4");
        // Storing the first 100000 bytes of the movie makes the download continue from there; the
        // final bytes must equal the whole file.
        store("sample-movie.mp4", Arrays.copyOf(movie, 100000));
        send(portalItems().getJSONObject(0));
        ok(() -> a.downloadList.get(0).status == 4);
        assertArrayEquals(movie, stored("sample-movie.mp4"));

        byte[] body = new byte[5000];
        new Random(2).nextBytes(body);
        AtomicInteger calls = new AtomicInteger();
        HttpServer server = serve(ex -> {
            // The first call answers 503 with a short body and later calls 200 with the full body,
            // so a completed file proves one retry after the refusal.
            byte[] reply = calls.incrementAndGet() == 1 ? "busy".getBytes() : body;
            ex.sendResponseHeaders(reply == body ? 200 : 503, reply.length);
            ex.getResponseBody().write(reply);
            ex.close();
        });
        DownloadItem item = parse(item("9", "codes.mp4", "영화").put("size", "5000"));
        item.setDownloadCallback(a.downloadCallback);
        // start runs on the calling thread, so status and call count can be checked right after it
        // returns.
        item.downloadTask.start("http://127.0.0.1:" + server.getAddress().getPort() + "/f");
        server.stop(0);
        assertEquals(4, item.status);
        assertEquals(2, calls.get());
        assertArrayEquals(body, stored("codes.mp4"));

        // A file already whole in the store is done at once, with no retries
        DownloadItem whole = parse(item("10", "whole.mp4", "영화").put("size", "5000"));
        whole.setDownloadCallback(a.downloadCallback);
        store("whole.mp4", body);
        HttpServer rest = serve(ex -> {
            // A 416 answer, which a server gives when the requested range starts at the end of the
            // file.
            ex.sendResponseHeaders(416, -1);
            ex.close();
        });
        whole.downloadTask.start("http://127.0.0.1:" + rest.getAddress().getPort() + "/f");
        rest.stop(0);
        assertEquals(4, whole.status);

        // Space runs out one byte short of the end: the item waits, it is not complete
        AppHarness.setFreeSpace(AppHarness.GB / 2);
        DownloadItem cut = parse(item("11", "cut.mp4", "영화").put("size", "2"));
        cut.setDownloadCallback(a.downloadCallback);
        HttpServer oneByte = serve(ex -> {
            // Length 0 makes HttpServer send a chunked body of any length; one byte is written
            // against a declared size of 2.
            ex.sendResponseHeaders(200, 0);
            ex.getResponseBody().write(7);
            ex.close();
        });
        cut.downloadTask.start("http://127.0.0.1:" + oneByte.getAddress().getPort() + "/f");
        oneByte.stop(0);
        assertEquals(1, cut.status);
        // Exactly the one byte received is counted.
        assertEquals(1, cut.downloadedSize);
    }

    @Test
    public void errorStopAndLowSpaceHaltTheDownload() throws Exception {
        a = AppHarness.start();
        AppUtils.instance.userLogin = true;
        AppUtils.instance.mobileDataAllowed = true;
        // A missing file, the portal movie and an item for the gate server, all downloaded in that
        // order.
        send(item("1009", "missing.mp4", "영화"), portalItems().getJSONObject(0), item("8", "gate.mp4", "영화").put("size", "300000"));
        ArrayList<DownloadItem> l = a.downloadList;
        // The missing file ends in status 5, which lets the next item proceed.
        ok(() -> l.get(0).status == 5);

        CountDownLatch gate = new CountDownLatch(1);
        // Sends the first 100000 bytes, then blocks on the latch, so the transfer is still running
        // when the stop button is pressed.
        HttpServer server = serve(ex -> {
            ex.sendResponseHeaders(200, 300000);
            OutputStream out = ex.getResponseBody();
            try {
                out.write(new byte[100000]);
                out.flush();
                gate.await();
                out.write(new byte[200000]);
                ex.close();
            } catch (Exception e) {
                // the app closed the connection
            }
        });
        DownloadItem gated = l.get(2);
        // start blocks until the transfer ends, so it runs on its own thread while the test
        // presses stop.
        new Thread(() -> gated.downloadTask.start("http://127.0.0.1:" + server.getAddress().getPort() + "/f")).start();
        ok(() -> gated.status == 3 && gated.downloadedSize > 0);
        DownloadViewHolder row = rows().get(2);
        assertEquals(View.VISIBLE, row.btnStop.getVisibility());
        row.btnStop.performClick();
        // The gate opens only after stop, so the remaining bytes come after the app has halted.
        gate.countDown();
        ok(() -> gated.status == 1);
        server.stop(0);
        // The stored file is shorter than 300000, so the rest was never written.
        assertTrue(stored("gate.mp4").length < 300000);
        assertEquals(View.VISIBLE, rows().get(2).btnDown.getVisibility());

        // Free space is dropped before the movie download starts; the warning must stay hidden
        // until the download meets it.
        AppHarness.setFreeSpace(AppHarness.GB / 2);
        assertEquals(View.GONE, a.storageWarningText.getVisibility());
        rows().get(1).btnDown.performClick();
        DownloadItem movie = l.get(1);
        ok(() -> movie.status == 1 && movie.downloadedSize > 0);
        idle();
        assertEquals("용량이 부족합니다.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, a.storageWarningText.getVisibility());
        int progress = rows().get(1).downProgress.getProgress();
        // The row keeps partial progress, above 0 and below 100.
        assertTrue(progress > 0 && progress < 100);
    }

    @Test
    public void selectAllAndDeleteFollowSavedAndPlaylistModes() throws Exception {
        a = AppHarness.start();
        store("s1.mp4", new byte[1000]);
        store("s2.mp4", new byte[1000]);
        // Only s1 and s2 are stored, so only they appear in the saved list.
        send(item("1", "s1.mp4", "영화"), item("2", "s2.mp4", "교육"), item("3", "p.mp4", "영화"));
        ArrayList<DownloadItem> l = a.downloadList;
        a.m_btn_savelist.performClick();
        a.savelistEditButton.performClick();
        a.savelistPlayAllButton.performClick();
        // Select-all in saved mode selects just the two stored items, leaving p unselected.
        assertEquals("110", selected(l));
        a.savelistSelCancelButton.performClick();
        a.btnCataEtc.performClick();
        a.savelistPlayAllButton.performClick();
        // The Etc filter shows only s2, whose category no other button takes.
        assertEquals("010", selected(l));
        // A second click on the edit button leaves edit mode before the playlist part begins.
        a.savelistEditButton.performClick();

        a.getPlayerView().addToPlaylist(l.get(0));
        a.getPlayerView().addToPlaylist(l.get(1));
        a.m_btn_playlist.performClick();
        assertTrue(a.savelistEditButton.isShown());
        a.savelistEditButton.performClick();
        a.btnCataMovie.performClick();
        a.savelistPlayAllButton.performClick();
        // Playlist selection is read from the playlist itself; with the movie filter only s1 is
        // selected.
        assertEquals("10", selected(a.getPlayerView().getM_playList()));
        a.savelistSelCancelButton.performClick();
        // With the movie filter on, tapping the one row shown reselects s1.
        only(rows()).itemView.performClick();
        assertEquals("10", selected(a.getPlayerView().getM_playList()));
        a.savelistDelButton.performClick();
        idle();
        assertEquals("2", idxs(a.getPlayerView().getM_playList()));
        // Deleting in playlist mode removes the entry from the playlist only; downloadList, the
        // stored s1 bytes and the content resolver are untouched.
        assertEquals("1 2 3", idxs(l));
        assertTrue(shadowOf(a.getContentResolver()).getDeletedUris().isEmpty());
        assertArrayEquals(new byte[1000], stored("s1.mp4"));
        // The remaining playlist is written to playlist.json under the storage path.
        assertEquals("2", savedIdxs(FileIo.readText(new File(AppUtils.getStoragePath(), "playlist.json"))));
    }

    static DownloadItem parse(JSONObject json) throws Exception {
        DownloadItem item = new DownloadItem(a);
        item.parseDetail(json);
        return item;
    }

    static HttpServer serve(HttpHandler handler) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", handler);
        // A cached pool lets a handler wait on a latch without blocking other exchanges.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }
}
