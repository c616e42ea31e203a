// Stand-in for the ad verification SDK's session state publisher: keeps the session's WebView and start data (no verification service here)
package com.iab.omid.library.startapp.publisher;

import android.webkit.WebView;

import org.json.JSONObject;

import session.AdSessionOwner;
import session.AdVerificationSpec;

public class AdSessionStatePublisher {

    /** The WebView the session's state goes to, set by c and dropped by n. */
    public WebView sessionWebView;
    /** The data the session was started with, set by k. */
    public JSONObject sessionData;

    /** Prepares the publisher; this one needs nothing more. */
    public void a() {
    }

    /** Takes the WebView the session's state goes to. */
    public void c(WebView webView) {
        sessionWebView = webView;
    }

    /** Starts the session with no extra data. */
    public void j(AdSessionOwner adSessionOwner, AdVerificationSpec adVerificationSpec) {
        k(adSessionOwner, adVerificationSpec, new JSONObject());
    }

    /** Starts the session with the given data. */
    public void k(AdSessionOwner adSessionOwner, AdVerificationSpec adVerificationSpec, JSONObject data) {
        sessionData = data;
    }

    /** Ends the session and lets go of its WebView. */
    public void n() {
        sessionWebView = null;
    }
}
