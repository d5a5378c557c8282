/*
 * Decides for each navigation whether the web view loads it or another app receives it, and
 * forwards page-finished events to an optional WebCallbacks. activity and callbacks are set from
 * outside after construction; activity has to be set before a non-web link is followed.
 */
package app.webclient;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.webcallback.WebCallbacks;

import com.valrevan.aosdown.MainActivity;

import java.net.URISyntaxException;

/**
 * Web pages (http, https) stay in the web view; any other scheme (intent:, market:, tel: ...) is
 * handed to the app that views it.
 */
public final class AppWebViewClient extends WebViewClient {
    public MainActivity activity;
    public WebCallbacks callbacks;

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        String scheme = uri.getScheme();
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            // Returning false lets the web view load the page itself.
            return false;
        }
        try {
            Intent intent;
            if ("intent".equalsIgnoreCase(scheme)) {
                // The intent is limited to browsable activities, and its explicit component and
                // selector are cleared, so the link cannot name a specific component to start.
                intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
            } else {
                intent = new Intent(Intent.ACTION_VIEW, uri);
            }
            this.activity.startActivity(intent);
        } catch (URISyntaxException | ActivityNotFoundException e) {
        }
        // True in every non-web case, even when no app took the link, so the web view never tries
        // to load such a scheme itself.
        return true;
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        WebCallbacks callbacks = this.callbacks;
        if (callbacks != null) {
            callbacks.onPageFinished(view, url);
        }
    }
}
