// Stand-in for the ad verification SDK's registry of ad sessions (no verification service here)
package adregistry;

import session.AdSessionOwner;

import java.util.ArrayList;
import java.util.List;

public class AdSessionRegistry {

    public static AdSessionRegistry instance = new AdSessionRegistry();

    public final List<AdSessionOwner> adSessions = new ArrayList<>();

    public static AdSessionRegistry getInstance() {
        return instance;
    }

    public List<AdSessionOwner> getAdSessions() {
        return adSessions;
    }
}
