/*
 * Enables JavaScript on the given WebView when it is off, then passes the view, which may be null,
 * to the inherited c.
 */
package app.ads;

import android.annotation.SuppressLint;
import android.webkit.WebView;

import com.iab.omid.library.startapp.publisher.AdSessionStatePublisher;

public class HtmlAdSessionPublisher extends AdSessionStatePublisher {

    @SuppressLint("SetJavaScriptEnabled")
    public HtmlAdSessionPublisher(WebView webView) {
        if (webView != null && (webView.getSettings().getJavaScriptEnabled() == false)) {
            webView.getSettings().setJavaScriptEnabled(true);
        }

        c(webView);
    }
}
