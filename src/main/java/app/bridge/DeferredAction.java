package app.bridge;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.download.ItemAdapter;

import com.google.android.material.sidesheet.SideSheetBehavior;
import com.valrevan.aosdown.MainActivity;

import kotlin.jvm.internal.Intrinsics;

import logging.LogHelper;

import player.AudioFocusListenerHolder;
import player.AudioFocusManager;
import player.PlayerEngine;
import player.PlayerHolder;

import focus.FocusChangeHandler;

// Runs an action that takes a position or focus-change value, selected by kind
public final class DeferredAction implements Runnable {
    public final int kind;
    public final Object payload;
    public final int position;

    /**
     * Arguments come in the order position, kind, payload, and the type of payload must match the
     * kind.
     */
    public DeferredAction(int position, int kind, Object obj) {
        this.kind = kind;
        this.payload = obj;
        this.position = position;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = 1;
        int i2 = this.position;
        Object obj = this.payload;
        switch (this.kind) {
            case 0:
                MainActivity mainActivity = (MainActivity) obj;
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                ItemAdapter itemAdapter = mainActivity.m_adapter;
                if (itemAdapter == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("m_adapter");
                    throw null;
                }
                // Switches to mode 0 and reloads first, so the bounds check below sees the
                // reloaded itemList.
                itemAdapter.mode = 0;
                mainActivity.showDownloadList(true);
                // scrollToPosition is called only when position is a valid index into itemList.
                if (i2 < mainActivity.downloadList.size()) {
                    RecyclerView recyclerView = mainActivity.m_recyclerView;
                    if (recyclerView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("m_recyclerView");
                        throw null;
                    }
                    recyclerView.scrollToPosition(i2);
                    return;
                }
                return;
            case 1:
                SideSheetBehavior sideSheetBehavior = (SideSheetBehavior) obj;
                // Settles the sheet's view to the state; before the view is laid out the state is
                // kept for its first layout.
                sideSheetBehavior.setState(i2);
                return;
            case 2:
                AudioFocusManager audioFocusManager = ((AudioFocusListenerHolder) obj).manager;
                audioFocusManager.getClass();
                // Focus values follow AudioManager: -3 is a transient loss with ducking, -2 a
                // transient loss, -1 a permanent loss and 1 a gain. Any other value is only
                // logged.
                if (i2 != -3 && i2 != -2) {
                    if (i2 == -1) {
                        PlayerHolder playerHolder = audioFocusManager.playerHolder;
                        if (playerHolder != null) {
                            PlayerEngine playerEngine = playerHolder.player;
                            boolean playWhenReady = playerEngine.getPlayWhenReady();
                            if (playWhenReady) {
                                // The second argument is 2 when playback was requested, else 1.
                                i = 2;
                            }
                            playerEngine.updatePlayWhenReady(-1, i, playWhenReady);
                        }
                        // A permanent loss also releases the manager after the player is updated.
                        audioFocusManager.release();
                        return;
                    } else if (i2 != 1) {
                        LogHelper.warn(i2, "Unknown focus change type: ", "AudioFocusManager");
                        return;
                    } else {
                        audioFocusManager.setState(1);
                        PlayerHolder playerHolder2 = audioFocusManager.playerHolder;
                        if (playerHolder2 != null) {
                            PlayerEngine playerEngine2 = playerHolder2.player;
                            playerEngine2.updatePlayWhenReady(1, 1, playerEngine2.getPlayWhenReady());
                            return;
                        }
                        return;
                    }
                } else if (i2 == -2) {
                    PlayerHolder playerHolder3 = audioFocusManager.playerHolder;
                    if (playerHolder3 != null) {
                        PlayerEngine playerEngine3 = playerHolder3.player;
                        boolean playWhenReady = playerEngine3.getPlayWhenReady();
                        if (playWhenReady) {
                            i = 2;
                        }
                        playerEngine3.updatePlayWhenReady(0, i, playWhenReady);
                    }
                    audioFocusManager.setState(2);
                    return;
                } else {
                    // On a loss with ducking only the state changes; the player is not updated.
                    audioFocusManager.setState(3);
                    return;
                }
            default:
                ((FocusChangeHandler) obj).handle(i2);
                return;
        }
    }
}
