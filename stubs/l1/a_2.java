// Stand-in for the Google Mobile Ads SDK's ad listener: l() loaded, g() closed, j(LoadAdError) failed (no ad network here)
package l1;

import com.google.android.gms.ads.LoadAdError;

public abstract class a_2 {

    /** An ad was loaded. */
    public void l() {
    }

    /** The ad was closed. */
    public void g() {
    }

    /** The load failed. */
    public void j(LoadAdError loadAdError) {
    }
}
