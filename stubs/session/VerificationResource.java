// Stand-in for the ad verification SDK's verification resource: the script URL (no verification service here)
package session;

import java.net.URL;

public class VerificationResource {

    public final URL url;

    public VerificationResource(URL url) {
        this.url = url;
    }

    public URL getUrl() {
        return url;
    }
}
