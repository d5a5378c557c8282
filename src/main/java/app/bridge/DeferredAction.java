/*
 * Wraps one of four small actions in a Runnable: kind picks the action, payload is the object it
 * acts on, and position is its int argument. Kind 0 switches the main activity's adapter to mode
 * 0, reloads the download list and scrolls to the position. Kind 1 sets a side sheet's state. Kind
 * 2 applies an audio focus change to a manager and the player it holds. Any other kind passes the
 * value to a FocusChangeHandler. run casts the payload without checking it, so the payload's type
 * must match the kind given at construction.
 */
package app.bridge;

import android.media.AudioManager;

import androidx.media3.common.Player;
import androidx.media3.common.util.Log;
import androidx.recyclerview.widget.RecyclerView;

import app.download.ItemAdapter;

import com.google.android.material.sidesheet.SideSheetBehavior;
import com.valrevan.aosdown.MainActivity;

import kotlin.jvm.internal.Intrinsics;

import player.AudioFocusListenerHolder;
import player.AudioFocusManager;
import player.PlayerEngine;
import player.PlayerHolder;

import focus.FocusChangeHandler;

// Runs an action that takes a position or focus-change value, selected by kind
public final class DeferredAction implements Runnable {
    public final int kind;
    /**
     * Object the action works on: a MainActivity, SideSheetBehavior, AudioFocusListenerHolder or
     * FocusChangeHandler, depending on kind; a mismatch throws ClassCastException in run.
     */
    public final Object payload;
    /**
     * Int argument of the action: a list index for kind 0, a sheet state for kind 1, and an audio
     * focus change value for kind 2 and every other kind.
     */
    public final int position;

    /**
     * Parameters arrive as position, kind, payload, which is not the order the fields are declared
     * in.
     */
    public DeferredAction(int position, int kind, Object obj) {
        this.kind = kind;
        this.payload = obj;
        this.position = position;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Default reason for the kind 2 player updates; it is replaced only when a loss arrives
        // while playback is requested.
        int reason = Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST;
        int value = this.position;
        switch (this.kind) {
            case 0:
                MainActivity mainActivity = (MainActivity) payload;
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                ItemAdapter itemAdapter = mainActivity.m_adapter;
                if (itemAdapter == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("m_adapter");
                    throw null;
                }
                // Switches to mode 0 and reloads first, so the bounds check below sees the
                // reloaded downloadList.
                itemAdapter.mode = 0;
                mainActivity.showDownloadList(true);
                // scrollToPosition is called only when position is a valid index into downloadList.
                if (value < mainActivity.downloadList.size()) {
                    RecyclerView recyclerView = mainActivity.m_recyclerView;
                    if (recyclerView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("m_recyclerView");
                        throw null;
                    }
                    recyclerView.scrollToPosition(value);
                    return;
                }
                return;
            case 1:
                SideSheetBehavior sideSheetBehavior = (SideSheetBehavior) payload;
                // Settles the sheet's view to the state; before the view is laid out the state is
                // kept for its first layout.
                sideSheetBehavior.setState(value);
                return;
            case 2:
                // Kind 2 acts on the manager the holder refers to; the getClass call throws
                // NullPointerException before any branch if that manager is null.
                AudioFocusManager audioFocusManager = ((AudioFocusListenerHolder) payload).manager;
                audioFocusManager.getClass();
                // Any focus value other than a loss or a gain is only logged.
                if (value != AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK && value != AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                    // A permanent loss updates the player if a holder is attached, then releases
                    // the manager whether or not a player was there.
                    if (value == AudioManager.AUDIOFOCUS_LOSS) {
                        PlayerHolder playerHolder = audioFocusManager.playerHolder;
                        if (playerHolder != null) {
                            PlayerEngine playerEngine = playerHolder.player;
                            boolean playWhenReady = playerEngine.getPlayWhenReady();
                            if (playWhenReady) {
                                // The focus loss is the reason only when playback was requested.
                                reason = Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS;
                            }
                            // The player gets its own current playWhenReady back with -1; a loss
                            // while paused keeps the USER_REQUEST reason.
                            playerEngine.updatePlayWhenReady(-1, reason, playWhenReady);
                        }
                        audioFocusManager.release();
                        return;
                    } else if (value != AudioManager.AUDIOFOCUS_GAIN) {
                        Log.w("AudioFocusManager", "Unknown focus change type: " + value);
                        return;
                    } else {
                        audioFocusManager.setState(1);
                        PlayerHolder playerHolder = audioFocusManager.playerHolder;
                        if (playerHolder != null) {
                            PlayerEngine playerEngine = playerHolder.player;
                            // On a gain the state becomes 1 first, then the player gets its
                            // current playWhenReady back with 1 and USER_REQUEST.
                            playerEngine.updatePlayWhenReady(1, Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST, playerEngine.getPlayWhenReady());
                            return;
                        }
                        return;
                    }
                } else if (value == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                    PlayerHolder playerHolder = audioFocusManager.playerHolder;
                    if (playerHolder != null) {
                        PlayerEngine playerEngine = playerHolder.player;
                        boolean playWhenReady = playerEngine.getPlayWhenReady();
                        if (playWhenReady) {
                            reason = Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS;
                        }
                        playerEngine.updatePlayWhenReady(0, reason, playWhenReady);
                    }
                    audioFocusManager.setState(2);
                    return;
                } else {
                    // Only AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK reaches here; it sets state 3 and
                    // leaves the player as it is.
                    audioFocusManager.setState(3);
                    return;
                }
            default:
                ((FocusChangeHandler) payload).handle(value);
                return;
        }
    }
}
