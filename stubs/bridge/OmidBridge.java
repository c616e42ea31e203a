// Stand-in for the ad verification SDK's JavaScript bridge: runs small scripts in the session's WebView (no verification service here)
package bridge;

import android.webkit.WebView;

import org.json.JSONObject;

public class OmidBridge {

    public static OmidBridge instance = new OmidBridge();

    public static OmidBridge getInstance() {
        return instance;
    }

    /** Hands the page the app's reference data. */
    public void setReferenceData(WebView webView, String referenceData) {
        webView.evaluateJavascript("window.customReferenceData=" + JSONObject.quote(referenceData) + ";", null);
    }

    /** Adds a script tag that loads url, with id as its element id. */
    public void injectScript(WebView webView, String url, String id) {
        webView.evaluateJavascript("var s=document.createElement('script');s.id=" + JSONObject.quote(id)
                + ";s.src=" + JSONObject.quote(url) + ";document.body.appendChild(s);", null);
    }
}
