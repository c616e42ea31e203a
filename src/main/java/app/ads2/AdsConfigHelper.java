/*
 * Reads one boolean preference through StorageDirs, defaulting to true. getAdConfig ignores its
 * context and returns a fresh, stateless instance on every call.
 */
package app.ads2;

import android.content.Context;

import app.media.StorageDirs;

/**
 * The app's ad settings. Ads are on unless the "ads_enabled" preference is set to false.
 */
public class AdsConfigHelper {

    public static AdsConfigHelper getAdConfig(Context context) {
        return new AdsConfigHelper();
    }

    public boolean isAdsEnabled() {
        return StorageDirs.getBooleanPref("ads_enabled", true);
    }
}
