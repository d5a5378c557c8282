/*
 * Handles each broadcast on the main thread and looks up the activity's player anew per intent, so
 * it drives whatever player the activity holds at that moment.
 */
package app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valrevan.aosdown.MainActivity;
import com.valrevan.aosdown.player.QPlayerView;

/**
 * Takes the picture-in-picture actions ("media_control"): control_type 1 plays, 2 pauses. The
 * player's play() and pause() then offer the opposite action through updatePipActions.
 */
public final class MediaControlReceiver extends BroadcastReceiver {
    public final MainActivity activity;
    public final int kind;

    public MediaControlReceiver(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // A null intent or any other action is ignored.
        if (intent == null || !"media_control".equals(intent.getAction())) {
            return;
        }
        QPlayerView player = this.activity.getPlayerView();
        // A missing extra reads as 0, which matches neither branch, so nothing happens.
        int controlType = intent.getIntExtra("control_type", 0);
        if (controlType == 1) {
            player.play();
        } else if (controlType == 2) {
            player.pause();
        }
    }
}
