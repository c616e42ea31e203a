// Stand-in for the ad verification SDK's ad session: its id, ad view, obstructions and whether it is running (no verification service here)
package session;

import android.view.View;

import adregistry.ObstructionEntry;

import java.util.ArrayList;
import java.util.List;

public class AdSessionOwner {

    public final String adSessionId;
    public View adView;
    public boolean active = true;
    public final List<ObstructionEntry> obstructions = new ArrayList<>();

    public AdSessionOwner(String adSessionId, View adView) {
        this.adSessionId = adSessionId;
        this.adView = adView;
    }

    public String getAdSessionId() {
        return adSessionId;
    }

    public View getAdView() {
        return adView;
    }

    public boolean isActive() {
        return active;
    }

    public List<ObstructionEntry> getObstructions() {
        return obstructions;
    }
}
