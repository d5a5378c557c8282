package app.bridge;

import android.view.View;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

import app.player.PlayerViewListener;

import com.valrevan.aosdown.MainActivity;
import com.valrevan.aosdown.player.QPlayerView;

// Back closes what is open: the player, then the list screen, then the web view's history;
// otherwise the app is left
public final class BackCallback extends OnBackPressedCallback {
    public final MainActivity activity;

    public BackCallback(MainActivity activity) {
        super(true);
        this.activity = activity;
    }

    @Override
    public final void handleOnBackPressed() {
        MainActivity activity = this.activity;
        // The player closes as DialogClickListener 1 closes it.
        QPlayerView player = activity.getPlayerView();
        if (player != null && player.getVisibility() == View.VISIBLE) {
            player.stopPlayback();
            player.setFullscreen(false, false);
            PlayerViewListener listener = player.getM_playerViewListener();
            if (listener != null) {
                listener.hidePlayer();
            }
            return;
        }
        // The list screen closes as ListActionClickListener 3 closes it.
        View downsave = activity.downsaveView;
        if (downsave != null && downsave.getVisibility() == View.VISIBLE) {
            activity.getWebView().setVisibility(View.VISIBLE);
            downsave.setVisibility(View.GONE);
            return;
        }
        WebView webView = activity.getWebView();
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return;
        }
        setEnabled(false);
        activity.finish();
    }
}
