package app.bridge;

import android.content.DialogInterface;
import android.view.KeyEvent;

import com.valrevan.aosdown.MainActivity;
import com.valrevan.aosdown.player.QPlayerView;

import app.player.PlayerViewListener;

public final class DialogClickListener implements DialogInterface.OnClickListener {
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
                MainActivity host = (MainActivity) this.target;
                host.runOnUiThread(new MainActivityTask(host, 14));
                if (dialog != null) {
                    dialog.dismiss();
                }
                return;

            default:
                QPlayerView host2 = (QPlayerView) this.target;
                host2.stopPlayback();
                host2.setFullscreen(false, false);
                PlayerViewListener l = host2.getM_playerViewListener();
                if (l != null) {
                    ((PlaylistCache) l).hidePlayer();
                }
                if (dialog != null) {
                    dialog.dismiss();
                }
                return;
        }
    }
}
