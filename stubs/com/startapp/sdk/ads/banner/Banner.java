// Stand-in for the StartApp SDK's Banner: an empty View whose load fails (no ad network here)
package com.startapp.sdk.ads.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class Banner extends View {

    public final BannerListener listener;

    /**
     * Starts loading at once. With no ad network the load fails; the failure reaches the listener
     * on the main Looper, after the constructor has returned.
     */
    public Banner(Context context, BannerListener listener) {
        super(context);
        this.listener = listener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Banner.this.listener.onFailedToReceiveAd(Banner.this);
            }
        });
    }
}
