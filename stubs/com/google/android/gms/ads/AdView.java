// Stand-in for the Google Mobile Ads SDK's AdView: an empty View whose loads fail (no ad network here)
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import l1.a_2;
import l1.d_2;
import l1.e_2;

public class AdView extends View {

    public String adUnitId;
    public e_2 adSize;
    public a_2 adListener;

    public AdView(Context context) {
        super(context);
    }

    /**
     * Calling this again replaces the id here; the SDK's AdView throws IllegalStateException when
     * the ad unit ID is set twice.
     */
    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(e_2 adSize) {
        this.adSize = adSize;
    }

    public void setAdListener(a_2 adListener) {
        this.adListener = adListener;
    }

    /**
     * Loads an ad for the request. With no ad network the load fails; the failure reaches the
     * listener on the main Looper, never from inside this call.
     */
    public void b(d_2 request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                adListener.j(new LoadAdError(2, "No ad network"));
            }
        });
    }

    /** Destroy: no ad is held, so there is nothing to release. */
    public void a() {
    }

    /** Resume: nothing is running. */
    public void c() {
    }

    /** Pause: nothing is running. */
    public void d() {
    }
}
