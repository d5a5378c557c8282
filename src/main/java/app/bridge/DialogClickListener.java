/*
 * Dialog button handler whose action depends on the mode. Mode 0 treats the target as the main
 * activity and queues one of its numbered UI tasks. Any other mode treats the target as the player
 * view: it stops playback, leaves fullscreen and asks the listener to hide the player. Both paths
 * then dismiss the dialog when one is given.
 */
package app.bridge;

import android.content.DialogInterface;
import android.view.KeyEvent;

import com.valrevan.aosdown.MainActivity;
import com.valrevan.aosdown.player.QPlayerView;

import app.player.PlayerViewListener;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    /**
     * Typed as KeyEvent.Callback so one field can hold either the activity or the player view.
     * onClick casts it according to mode, so pairing a mode with the wrong target throws
     * ClassCastException.
     */
    public final KeyEvent.Callback target;
    public final int mode;

    public DialogClickListener(KeyEvent.Callback target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.mode) {
            case 0:
                MainActivity activity = (MainActivity) this.target;
                activity.runOnUiThread(new MainActivityTask(activity, 14));
                if (dialog != null) {
                    dialog.dismiss();
                }
                return;

            default:
                QPlayerView player = (QPlayerView) this.target;
                player.stopPlayback();
                player.setFullscreen(false, false);
                PlayerViewListener listener = player.getM_playerViewListener();
                if (listener != null) {
                    listener.hidePlayer();
                }
                if (dialog != null) {
                    dialog.dismiss();
                }
                return;
        }
    }
}
