/* Stand-in for Google Mobile Ads (an ad service, not rebuilt here): the callbacks of a banner. */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError adError) {
    }
}
