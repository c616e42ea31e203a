// Stand-in for the Google Mobile Ads SDK's LoadAdError: the code and message of a failed load (no ad network here)
package com.google.android.gms.ads;

/**
 * The SDK's LoadAdError extends AdError, with getters and a domain; this one has two bare fields.
 */
public class LoadAdError {

    public final int code;
    public final String message;

    public LoadAdError(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
