/*
 * Robolectric tests that call app classes implementing library callbacks the way the platform or
 * library would, then check the result the library sees. The audio focus cases build a
 * PlayerEngine and AudioFocusManager through focusChanges, feed raw focus codes to
 * AudioFocusListenerHolder, and read the manager state and engine flags after the main looper
 * drains. Other cases lay out a SideSheetBehavior and a SearchView, release an AudioTrack, copy a
 * ResolvedPlaylist by stream keys, read codec tags from bit arrays and count toasts. Toast counts
 * are shared across tests, so that test compares against a count taken just before.
 */
package app;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.graphics.Rect;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.SearchView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.media3.common.StreamKey;
import androidx.media3.common.util.ParsableBitArray;

import app.bridge.DeferredAction;
import app.bridge.ToastRunnable;
import app.net.UrlTextHelper;
import app.playlist.PlaylistItem;
import app.playlist.Rendition;
import app.playlist.ResolvedPlaylist;
import app.search.SearchViewLayoutListener;

import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.android.material.sidesheet.SideSheetBehavior;
import com.valrevan.aosdown.AppHarness;

import focus.FocusChangeHandler;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import player.AudioFocusListenerHolder;
import player.AudioFocusManager;
import player.AudioTrackReleaser;
import player.PlayerEngine;
import player.PlayerHolder;

/** The library pieces held in app classes, each called as its library calls it. */
@RunWith(RobolectricTestRunner.class)
public class LibraryPiecesTest {
    /**
     * Replaced by each focusChanges call, so it always refers to the engine behind the manager
     * built last.
     */
    private PlayerEngine engine;

    /** A manager whose player has playback requested, after the platform reports each change. */
    private AudioFocusManager focusChanges(int... changes) {
        engine = new PlayerEngine();
        engine.playWhenReady = true;
        AudioFocusManager manager = new AudioFocusManager(new PlayerHolder(engine));
        // Starts the manager in state 1, the same value a regained focus gives back in the test
        // below.
        manager.setState(1);
        AudioFocusListenerHolder listener = new AudioFocusListenerHolder(manager);
        for (int change : changes) {
            listener.onAudioFocusChange(change);
        }
        // Draining the main looper runs any work the listener posted, so callers see the settled
        // state.
        ShadowLooper.idleMainLooper();
        return manager;
    }

    @Test
    public void audioFocusChangesUpdateThePlayer() {
        // A duck loss moves the manager to state 3 yet leaves playback requested and unsuppressed,
        // with reason 0.
        AudioFocusManager manager = focusChanges(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(3, manager.state);
        assertTrue(engine.playWhenReady);
        assertFalse(engine.suppressed);
        assertEquals(0, engine.changeReason);

        // A transient loss keeps playWhenReady true but suppresses playback with reason 2, so the
        // player can resume once focus returns.
        manager = focusChanges(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(2, manager.state);
        assertTrue(engine.playWhenReady);
        assertTrue(engine.suppressed);
        assertEquals(2, engine.changeReason);

        // A permanent loss gives state 0 and clears playWhenReady itself instead of suppressing.
        manager = focusChanges(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(0, manager.state);
        assertFalse(engine.playWhenReady);

        // Loss and then gain in one sequence: the state is back at 1 and the suppression is
        // lifted.
        manager = focusChanges(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1, manager.state);
        assertTrue(engine.playWhenReady);
        assertFalse(engine.suppressed);

        // An unknown code 7 leaves state 1 and is only logged, checked through the last entry for
        // the tag.
        manager = focusChanges(7);
        assertEquals(1, manager.state);
        assertFalse(engine.suppressed);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("AudioFocusManager");
        assertEquals("Unknown focus change type: 7", logs.get(logs.size() - 1).msg);
    }

    @Test
    public void sideSheetSettlesAndOtherKindHandsOnTheFocusChange() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CoordinatorLayout parent = new CoordinatorLayout(
                new ContextThemeWrapper(activity, com.google.android.material.R.style.Theme_MaterialComponents));
        View sheet = new View(parent.getContext());
        SideSheetBehavior<View> behavior = new SideSheetBehavior<>();
        // The sheet is 200 px wide in a 600 px parent, so hidden it sits at left 600 and expanded
        // at 600 - 200 = 400.
        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(200, ViewGroup.LayoutParams.MATCH_PARENT);
        params.setBehavior(behavior);
        parent.addView(sheet, params);
        activity.setContentView(parent, new ViewGroup.LayoutParams(600, 800));
        ShadowLooper.idleMainLooper();
        assertEquals(SideSheetBehavior.STATE_HIDDEN, behavior.getState());
        assertEquals(600, sheet.getLeft());

        // DeferredAction kind 1 drives the behavior toward the given state; settling is animated,
        // so the loop advances the clock in 50 ms steps for at most 2.5 s.
        new DeferredAction(SideSheetBehavior.STATE_EXPANDED, 1, behavior).run();
        for (int i = 0; i < 50 && behavior.getState() != SideSheetBehavior.STATE_EXPANDED; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertEquals(SideSheetBehavior.STATE_EXPANDED, behavior.getState());
        assertEquals(400, sheet.getLeft());

        // With no codes, focusChanges gives a fresh manager in state 1; kind 3 passes the focus
        // code through FocusChangeHandler to the listener, ending in state 2 as a direct transient
        // loss does.
        AudioFocusManager manager = focusChanges();
        new DeferredAction(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, 3,
                new FocusChangeHandler(new AudioFocusListenerHolder(manager))).run();
        ShadowLooper.idleMainLooper();
        assertEquals(2, manager.state);
    }

    @Test
    public void audioTrackIsReleasedOnItsThreadThenTheSinkOpens() throws Exception {
        AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT, 4096, AudioTrack.MODE_STREAM);
        AudioTrackReleaser sink = new AudioTrackReleaser();
        // Release runs on another thread; block waits up to 5000 ms for trackReleased to open and
        // returns false on timeout.
        sink.releaseAudioTrack(track);
        assertTrue(sink.trackReleased.block(5000));
        assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());
    }

    @Test
    public void playlistKeepsEachUriOnceAndTheSelectedTracks() {
        Uri a = Uri.parse("https://media.test/a.m3u8");
        Uri b = Uri.parse("https://media.test/b.m3u8");
        Uri c = Uri.parse("https://media.test/c.m3u8");
        Uri d = Uri.parse("https://media.test/d.vtt");
        PlaylistItem itemA = new PlaylistItem(a);
        PlaylistItem itemB = new PlaylistItem(b);
        PlaylistItem itemA2 = new PlaylistItem(a);
        Rendition audioC = new Rendition(c);
        Rendition videoB = new Rendition(b);
        Rendition videoD = new Rendition(d);
        Rendition subC = new Rendition(c);
        Rendition subD = new Rendition(d);
        Rendition other = new Rendition(a);
        ResolvedPlaylist playlist = new ResolvedPlaylist("https://media.test/", Collections.emptyList(),
                Arrays.asList(itemA, itemB, itemA2), Arrays.asList(audioC), Arrays.asList(videoB, videoD),
                Arrays.asList(subC, subD), Arrays.asList(other), null, null, false, Collections.emptyMap(),
                Collections.emptyList());
        // URIs are gathered across items and renditions in first-seen order without repeats: items
        // give a, b (the second a is dropped), audio gives c, video adds d after b, and subtitles
        // add nothing new.
        assertEquals(Arrays.asList(a, b, c, d), playlist.uris);

        // The keys are out of order and one of them appears twice.
        ResolvedPlaylist copy = playlist.copy(Arrays.asList(
                new StreamKey(0, 2), new StreamKey(1, 1), new StreamKey(0, 0),
                new StreamKey(2, 1), new StreamKey(2, 1), new StreamKey(3, 0)));
        // Items keep list order, not key order, and the repeated key still yields videoD once; the
        // copy's URIs are worked out again from what is kept.
        assertEquals(Arrays.asList(itemA, itemA2), copy.items);
        assertEquals(Arrays.asList(videoD), copy.videoItems);
        assertEquals(Arrays.asList(subD), copy.subtitleItems);
        assertTrue(copy.audioItems.isEmpty());
        assertTrue(copy.otherItems.isEmpty());
        assertEquals(Arrays.asList(a, d), copy.uris);
    }

    /**
     * Packs the low 8 bits of each int into a byte and returns the parsed tag's text, or null when
     * readCodecTag gives no tag.
     */
    private static String codec(int... bytes) {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            data[i] = (byte) bytes[i];
        }
        UrlTextHelper tag = UrlTextHelper.readCodecTag(new ParsableBitArray(data));
        return tag == null ? null : tag.getText();
    }

    @Test
    public void codecTagFromProfileBitsAndJoin() {
        // Dolby Vision configuration: version major 1 and minor 0, then profile (7 bits), level (6 bits)
        assertEquals("hev1.08.37", codec(1, 0, 0x11, 0x28, 0x03));
        assertEquals("dvhe.05.06", codec(1, 0, 0x0A, 0x30, 0x03));
        assertEquals("dvhe.04.09", codec(1, 0, 0x08, 0x48, 0x03));
        assertEquals("dvhe.07.06", codec(1, 0, 0x0E, 0x30, 0x03));
        assertEquals("avc3.09.10", codec(1, 0, 0x12, 0x50, 0x03));
        // This configuration yields no tag at all.
        assertNull(codec(1, 0, 0x0C, 0x30, 0x03));

        // joinWith puts the separator only between elements and turns each element, whatever its
        // type, into its text; an empty list joins to an empty string.
        assertEquals("a, 1, b", new UrlTextHelper(", ").joinWith(Arrays.asList("a", 1, new StringBuilder("b"))));
        assertEquals("", new UrlTextHelper(", ").joinWith(Collections.emptyList()));
    }

    /**
     * Lays the view out at 600 x 100 in the given direction and presets the drop-down offset and
     * width to -999, so the assertions prove the listener set them, then fires the edit frame's
     * layout change.
     */
    private static AutoCompleteTextView laidOutSearchView(SearchView searchView, int direction) {
        searchView.setLayoutDirection(direction);
        searchView.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        searchView.layout(0, 0, 600, 100);
        AutoCompleteTextView text = searchView.findViewById(androidx.appcompat.R.id.search_src_text);
        text.setDropDownHorizontalOffset(-999);
        text.setDropDownWidth(-999);
        View anchor = searchView.findViewById(androidx.appcompat.R.id.search_edit_frame);
        new SearchViewLayoutListener(searchView, 1).onLayoutChange(anchor, 0, 0, 600, 100, 0, 0, 0, 0);
        return text;
    }

    @Test
    public void searchDropDownFollowsItsAnchorInBothDirections() {
        // The application must declare RTL support for the RTL layout direction to take effect.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_SUPPORTS_RTL;
        android.content.Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
                androidx.appcompat.R.style.Theme_AppCompat);
        SearchView searchView = new SearchView(context);
        searchView.setIconified(false);
        AutoCompleteTextView text = laidOutSearchView(searchView, View.LAYOUT_DIRECTION_LTR);
        Rect padding = new Rect();
        text.getDropDownBackground().getPadding(padding);
        int anchorWidth = searchView.findViewById(androidx.appcompat.R.id.search_edit_frame).getWidth();
        int platePadding = searchView.findViewById(androidx.appcompat.R.id.search_plate).getPaddingLeft();
        android.content.res.Resources res = context.getResources();
        int inset = res.getDimensionPixelSize(androidx.appcompat.R.dimen.abc_dropdownitem_icon_width)
                + res.getDimensionPixelSize(androidx.appcompat.R.dimen.abc_dropdownitem_text_padding_left);
        assertTrue(anchorWidth > 1 && inset > 0);
        // In LTR the offset is the plate's left padding minus the background's left padding and
        // the icon-plus-text inset.
        assertEquals(platePadding - padding.left - inset, text.getDropDownHorizontalOffset());
        assertEquals(anchorWidth + padding.left + padding.right + inset - platePadding, text.getDropDownWidth());

        text = laidOutSearchView(searchView, View.LAYOUT_DIRECTION_RTL);
        // In RTL only the background padding shifts the drop-down, while the width matches the LTR
        // width.
        assertEquals(-padding.left, text.getDropDownHorizontalOffset());
        assertEquals(anchorWidth + padding.left + padding.right + inset - platePadding, text.getDropDownWidth());

        // Built around a BottomAppBar.Behavior, kind 0 throws NullPointerException when handed a
        // SearchView layout change.
        SearchViewLayoutListener kindZero = new SearchViewLayoutListener(new BottomAppBar.Behavior(), 0);
        assertThrows(NullPointerException.class, () -> kindZero.onLayoutChange(searchView, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void toastRunnablesShowTheirMessages() throws Exception {
        // The app is started first; each ToastRunnable is then run directly on the test thread.
        AppHarness.start();
        String[] messages = {"\uC6A9\uB7C9\uC774 \uBD80\uC871\uD569\uB2C8\uB2E4.",
                "\uB9CC\uB8CC\uB41C \uCF58\uD150\uCE20 \uC785\uB2C8\uB2E4."};
        int[] kinds = {0, 1, 2, 4, 5};
        for (int kind : kinds) {
            int before = ShadowToast.shownToastCount();
            new ToastRunnable(kind).run();
            ShadowLooper.idleMainLooper();
            assertEquals(before + 1, ShadowToast.shownToastCount());
            // Kind 0 shows the first message; kinds 1, 2, 4 and 5 all show the second.
            assertEquals(messages[kind == 0 ? 0 : 1], ShadowToast.getTextOfLatestToast());
        }
        // Kinds 3 and 6 show no toast, checked by an unchanged count.
        int before = ShadowToast.shownToastCount();
        new ToastRunnable(3).run();
        new ToastRunnable(6).run();
        ShadowLooper.idleMainLooper();
        assertEquals(before, ShadowToast.shownToastCount());
    }
}
