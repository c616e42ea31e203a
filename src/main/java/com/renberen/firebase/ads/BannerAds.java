/*
 * Builds a vertical, horizontally centered layout that holds an AdView and, as a fallback, a
 * Banner from the startapp SDK, and shows whichever one last reported an ad. Loading starts in the
 * constructor only when AdsConfigHelper reports ads as enabled. An AdView failure moves to the
 * Banner, and the first Banner failure moves back to the AdView. The destroyed and showAds flags
 * stop later loads and keep the callbacks from showing a view.
 */
package com.renberen.firebase.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.startapp.sdk.ads.banner.Banner;
import com.startapp.sdk.ads.banner.BannerListener;

import l1.a_2;
import l1.d_2;
import l1.e_2;

import app.ads2.AdsConfigHelper;

public class BannerAds extends LinearLayout {

    public AdView adView;
    public Banner startAppBanner;
    public boolean destroyed;
    public boolean showAds = true;
    /**
     * Set on the first Banner failure, so only that failure returns to the AdView. A later AdView
     * failure still builds a new Banner, but that Banner's failure ends the chain.
     */
    public boolean startAppFailed;

    public BannerAds(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        if (AdsConfigHelper.getAdConfig(context).isAdsEnabled()) {
            loadAdView();
        }
    }

    public final void loadAdView() {
        if (!showAds || destroyed) return;
        // The AdView and its listener are built only once. Later calls, including the one from
        // g(), reuse them, hide the view and call b again.
        if (adView == null) {
            adView = new AdView(getContext());
            adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            adView.setAdSize(getAdSize());
            addView(adView);

            adView.setAdListener(new a_2() {
                @Override
                public void l() {
                    if (destroyed) return;
                    if (showAds) adView.setVisibility(View.VISIBLE);
                    if (startAppBanner != null) startAppBanner.setVisibility(View.GONE);
                }

                @Override
                public void g() {
                    loadAdView();
                }

                @Override
                public void j(@NonNull LoadAdError loadAdError) {
                    loadStartAppBanner();
                }
            });
        }

        adView.setVisibility(View.GONE);
        adView.b(new d_2.a_2().c());
    }

    public final void loadStartAppBanner() {
        if (!showAds || destroyed) return;
        // Each call replaces the previous Banner, so the layout never holds more than one.
        if (startAppBanner != null) removeView(startAppBanner);
        startAppBanner = new Banner(getContext(), new BannerListener() {
            @Override
            public void onReceiveAd(View view) {
                if (destroyed) return;
                if (showAds) startAppBanner.setVisibility(View.VISIBLE);
                if (adView != null) adView.setVisibility(View.GONE);
            }

            @Override
            public void onFailedToReceiveAd(View view) {
                if (!startAppFailed) {
                    startAppFailed = true;
                    loadAdView();
                }
            }

            @Override
            public void onImpression(View view) {
            }

            @Override
            public void onClick(View view) {
            }
        });
        startAppBanner.setVisibility(View.GONE);
        addView(startAppBanner);
    }

    public void onDestroy() {
        // Once this is set, later loads and the show branches of both listeners return early.
        destroyed = true;
        if (adView != null) {
            adView.a();
        }
    }

    public void onResume() {
        if (adView != null) {
            adView.c();
        }
    }

    public void onPause() {
        if (adView != null) {
            adView.d();
        }
    }

    public void setShowAds(boolean show) {
        showAds = show;
        // Setting this to true makes both views visible, but loadAdView then hides the AdView
        // again until its l() callback runs.
        if (adView != null) adView.setVisibility(show ? VISIBLE : GONE);
        if (startAppBanner != null) startAppBanner.setVisibility(show ? VISIBLE : GONE);
        if (AdsConfigHelper.getAdConfig(getContext()).isAdsEnabled()) {
            loadAdView();
        }
    }

    private e_2 getAdSize() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        // Screen width in dp, truncated: 1080 px at density 2.75 gives 392.
        int adWidth = (int) (displayMetrics.widthPixels / displayMetrics.density);
        return e_2.a(getContext(), adWidth);
    }
}
