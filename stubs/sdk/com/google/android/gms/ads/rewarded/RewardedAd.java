/* Stand-in for Google Mobile Ads (an ad service, not rebuilt here): a rewarded ad loads on the main looper for a
 * non-empty unit id (an empty one fails) and show plays it at once: shown, reward, dismissed. */
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.ResponseInfo;

public class RewardedAd {
    private FullScreenContentCallback callback = null;

    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback loadCallback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (TextUtils.isEmpty(adUnitId))
                loadCallback.onAdFailedToLoad(new LoadAdError(3, "No fill"));
            else
                loadCallback.onAdLoaded(new RewardedAd());
        });
    }

    public ResponseInfo getResponseInfo() {
        return new ResponseInfo();
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity, OnUserEarnedRewardListener rewardListener) {
        if (callback != null)
            callback.onAdShowedFullScreenContent();
        rewardListener.onUserEarnedReward(new RewardItem());
        if (callback != null)
            callback.onAdDismissedFullScreenContent();
    }
}
