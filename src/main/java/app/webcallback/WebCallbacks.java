package app.webcallback;

import android.webkit.CookieManager;
import android.webkit.WebView;

// Page events that AppWebViewClient hands on
public final class WebCallbacks {
    // Writes the portal's cookies out once a page has loaded, so the login outlives the process.
    public final void onPageFinished(WebView view, String url) {
        CookieManager.getInstance().flush();
    }
}
