/*
 * Keeps one preloaded AdMob rewarded ad in a static field and shows it on request, falling back to
 * a Unity Ads placement when none is loaded. The reward flag starts at "0" and becomes "1" when
 * the user earns the reward. On dismissal it is passed to
 * BalanceDialog.showAndroidBalanceAdCallBack and then reset. Each dismissal, and each request made
 * without a loaded AdMob ad, starts a new load so the next request is more likely to have an ad.
 */
package com.ml.wzsdk;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.unity3d.ads.UnityAds;

public class WZActivityAdUtils {

    /**
     * Null until a load succeeds, and reset to null on each dismissal, because a shown rewarded ad
     * is single-use.
     */
    static RewardedAd sWZRewardedAd;

    static String placementId = "Rewarded_20ewai";

    private static Context mContext;
    /**
     * "1" only between the earned-reward callback and the dismissal that reports it.
     */
    static String reward = "0";

    /**
     * 预加载激励广告
     */
    public static void preLoadReward(Activity activity) {
        mContext = activity;
        loadAdmobVideoAd(activity);
    }


    public static void showReward(final Activity activity) {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (sWZRewardedAd != null) {

                    sWZRewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdShowedFullScreenContent() {
                        }

                        @Override
                        public void onAdDismissedFullScreenContent() {
                            // The spent ad is dropped before the reload begins, so a request
                            // arriving during loading takes the fallback path.
                            sWZRewardedAd = null;
                            loadAdmobVideoAd(activity);

                            // When this callback runs on the UI thread, runOnUiThread executes
                            // immediately, so the reward is read before the reset below.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    BalanceDialog.showAndroidBalanceAdCallBack(reward);
                                }
                            });

                            reward = "0";
                        }
                    });

                    sWZRewardedAd.show(activity, new OnUserEarnedRewardListener() {
                        @Override
                        public void onUserEarnedReward(RewardItem rewardItem) {
                            // Fires before dismissal, so the dismissal callback sees "1" only when
                            // the reward was earned.
                            reward = "1";
                        }
                    });
                } else {

                    // The Unity path does not report a reward through BalanceDialog.
                    if (UnityAds.isReady(placementId)) {
                        showUnity(activity);
                    } else {
                        Toast.makeText(activity, "Advertisement loading failed.", Toast.LENGTH_LONG).show();
                    }

                    // A reload is started whether or not the fallback showed anything.
                    loadAdmobVideoAd(activity);
                }
            }
        });
    }

    /**
     * 加载admob 视频.
     */
    private static void loadAdmobVideoAd(Activity activity) {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Loading is asynchronous. A failure is ignored, so the field stays null until a
                // later load succeeds.
                RewardedAd.load(activity, "YOUR_ADMOB_REWARDED_AD_UNIT_ID",
                        new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
                            @Override
                            public void onAdLoaded(RewardedAd rewardedAd) {
                                if (rewardedAd != null) {
                                    sWZRewardedAd = rewardedAd;
                                }
                            }

                            @Override
                            public void onAdFailedToLoad(LoadAdError adError) {
                            }
                        });
            }
        });
    }

    private static void showUnity(Activity activity) {

        // Readiness is checked again here, since the placement may have changed state since the
        // caller checked it.
        if (UnityAds.isReady(placementId)) {
            UnityAds.show(activity, placementId);
        }
    }
}
