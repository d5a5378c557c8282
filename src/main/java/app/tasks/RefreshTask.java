package app.tasks;

import android.graphics.BitmapFactory;
import android.view.View;

import com.valrevan.aosdown.MainActivity;
import com.valrevan.aosdown.UTIL.QCashImageView;
import com.valrevan.aosdown.player.QPlayerView;

import java.io.File;

import kotlin.jvm.internal.Ref;

/**
 * UI-thread work. Kind 8: target is MainActivity and obj an ObjectRef holding a fileIdx; plays that
 * item of the player's list and shows the player unless playAt refused it. Kind 11: target is a
 * QCashImageView and obj the path of an image file to show in it (no image while there is none).
 */
public final class RefreshTask implements Runnable {
    public final Object target;
    public final int kind;
    public final Object obj;

    public RefreshTask(Object target, int kind, Object obj) {
        this.target = target;
        this.kind = kind;
        this.obj = obj;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 8:
                QPlayerView playerView = ((MainActivity) this.target).getPlayerView();
                String fileIdx = (String) ((Ref.ObjectRef) this.obj).element;
                if (!playerView.playAt(playerView.indexOfFile(fileIdx))) {
                    playerView.setVisibility(View.VISIBLE);
                    playerView.m_orien.enable();
                }
                return;
            default:
                QCashImageView imageView = (QCashImageView) this.target;
                File file = new File((String) this.obj);
                if (file.exists()) {
                    imageView.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
                } else {
                    imageView.setImageDrawable(null);
                }
                return;
        }
    }
}
