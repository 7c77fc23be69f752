/*
 * Stand-in for AppLovin MAX (an ad service, not rebuilt here). A load succeeds on the main looper
 * for a non-empty unit id and fails for an empty one; showAd plays a loaded ad at once: displayed,
 * started, completed, rewarded, hidden.
 */
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

public class MaxRewardedAd {
    private final String adUnitId;
    private MaxRewardedAdListener listener = null;
    private boolean ready = false;

    private MaxRewardedAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public static MaxRewardedAd getInstance(String adUnitId, Activity activity) {
        return new MaxRewardedAd(adUnitId);
    }

    public void setListener(MaxRewardedAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (TextUtils.isEmpty(adUnitId)) {
                if (listener != null)
                    listener.onAdLoadFailed(adUnitId, new MaxError());
                return;
            }
            ready = true;
            if (listener != null)
                listener.onAdLoaded(new MaxAd());
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void showAd() {
        if (!ready || listener == null)
            return;
        ready = false;
        MaxAd ad = new MaxAd();
        listener.onAdDisplayed(ad);
        listener.onRewardedVideoStarted(ad);
        listener.onRewardedVideoCompleted(ad);
        listener.onUserRewarded(ad, new MaxReward());
        listener.onAdHidden(ad);
    }
}
