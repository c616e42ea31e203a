// Stand-in for the ad verification SDK's verification spec: the resources by their keys (no verification service here)
package session;

import java.util.Map;

public class AdVerificationSpec {

    public final Map<String, VerificationResource> resources;

    public AdVerificationSpec(Map<String, VerificationResource> resources) {
        this.resources = resources;
    }

    public Map<String, VerificationResource> getResources() {
        return resources;
    }
}
