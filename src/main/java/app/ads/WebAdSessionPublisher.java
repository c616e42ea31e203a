/*
 * Owns a WebView it builds itself: a() runs the inherited step and then setUpWebView, which
 * enables JavaScript, passes the view to c, sets the custom reference data and injects one script
 * per verification resource through OmidBridge. j() copies the spec's resources into a JSON object
 * keyed by name and passes it to k(). n() schedules the view's destruction at least 2000 ms ahead
 * and clears the field.
 */
package app.ads;

import bridge.AppContextProvider;
import bridge.OmidBridge;
import util.Clock;
import util.JsonUtils;
import session.AdSessionOwner;
import session.AdVerificationSpec;
import session.VerificationResource;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.webkit.WebView;

import com.iab.omid.library.startapp.publisher.AdSessionStatePublisher;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class WebAdSessionPublisher extends AdSessionStatePublisher {

    public final String customReferenceData;
    public final Map<String, VerificationResource> verificationResources;
    public Long lastUpdateTime = null;
    public WebView webView;

    public WebAdSessionPublisher(Map<String, VerificationResource> verificationResources,
                                 String customReferenceData) {
        super();
        this.verificationResources = verificationResources;
        this.customReferenceData = customReferenceData;
    }

    @Override
    public void a() {
        super.a();
        setUpWebView();
    }

    @Override
    public void j(AdSessionOwner adSessionOwner, AdVerificationSpec adVerificationSpec) {
        JSONObject sessionDataJson = new JSONObject();
        Map<String, VerificationResource> resources = adVerificationSpec.getResources();

        for (String key : resources.keySet()) {
            JsonUtils.put(sessionDataJson, key, resources.get(key));
        }

        k(adSessionOwner, adVerificationSpec, sessionDataJson);
    }

    @Override
    public void n() {
        super.n();
        // Time left in a 4000 ms window from setup: setup 1500 ms ago gives 2500, and with no
        // setup recorded it gives 0; Math.max then raises any value under 2000 to 2000.
        Long delay = 4000 - (lastUpdateTime == null ? 4000 :
                TimeUnit.MILLISECONDS.convert(
                        Clock.nanoTime() - lastUpdateTime, TimeUnit.NANOSECONDS));

        // Copied to a local because the field is nulled below before the Runnable runs.
        final WebView webView = this.webView;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                webView.destroy();
            }
        }, Math.max(delay, 2000));

        this.webView = null;
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void setUpWebView() {
        webView = new WebView(AppContextProvider.getInstance().getContext());
        webView.getSettings().setJavaScriptEnabled(true);
        c(webView);

        OmidBridge.getInstance().setReferenceData(webView, customReferenceData);

        for (String key : verificationResources.keySet()) {
            final String url = verificationResources.get(key).getUrl().toExternalForm();
            OmidBridge.getInstance().injectScript(webView, url, key);
        }

        // Stamped with nanoTime, which the delay in n() is measured against.
        lastUpdateTime = Clock.nanoTime();
    }
}
