/* Stand-in for Google Mobile Ads (an ad service, not rebuilt here): the error of a failed load (an empty ad unit id). */
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message) {
        super(code, message);
    }
}
