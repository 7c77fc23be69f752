/*
 * Loads and shows rewarded video ads for the H5 dialog, and reports back to the page whether a
 * reward was earned. preLoadReward starts an AdMob load, and the load callback stores the ad in a
 * shared static field. showReward plays that ad if one is held; otherwise it falls back to a Unity
 * Ads placement or a toast, and in both cases it starts another load. The earned-reward listener
 * sets the reward flag to "1", and the dismiss callback reads it, sends it to the page and resets
 * it to "0".
 */
package com.ml.wzsdk.iphone;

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

public class IphoneAdUtils {

    /**
     * Holds at most one loaded AdMob ad. The load callback writes it, and it is cleared on
     * dismissal so a finished ad is not shown again.
     */
    static RewardedAd sIphoneRewardedAd;

    public static String placementId = "shping-iphonejiangli";
    private static Context mContext;
    /**
     * Value sent to the H5 page: "1" once the user earns the reward during the current ad,
     * otherwise "0". It is reset after each report.
     */
    static  String reward = "0";

    public static void preLoadReward(Activity activity) {
        mContext = activity;
        // Loading early lets an ad be ready before the page first asks for one.
        loadAdmobVideoAd(activity);
    }

    public static void showReward(Activity activity) {

        // The caller may be the WebView bridge thread, so every ad SDK call and the toast are
        // moved onto the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (sIphoneRewardedAd != null) {
                    sIphoneRewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdShowedFullScreenContent() {
                            // Called when ad is shown.
                        }

                        @Override
                        public void onAdDismissedFullScreenContent() {
                            // Called when ad is dismissed.
                            // Don't forget to set the ad reference to null so you
                            // don't show the ad a second time.
                            sIphoneRewardedAd = null;
                            // The next load starts right away so a later request from the page can
                            // be served.
                            loadAdmobVideoAd(activity);
                            // If this callback is already on the UI thread, runOnUiThread runs the
                            // Runnable at once, so the page receives the flag before the reset
                            // below.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    IphoneDialogWeb.showAndroidIPhoneAdRewardCallBack(reward);
                                }
                            });
                            // Resetting means the next ad starts from "no reward".
                            reward = "0";
                        }

                    });
                    // The listener only sets the flag; the report to the page waits for dismissal.
                    sIphoneRewardedAd.show(activity, new OnUserEarnedRewardListener() {
                        @Override
                        public void onUserEarnedReward(RewardItem rewardItem) {
                            // Handle the reward.
                            reward = "1";
                        }
                    });
                } else {
                    // This fallback sends no reward result back to the page.
                    if (UnityAds.isReady(placementId)) {
                        showUnity(activity);
                    } else {
                        Toast.makeText(activity, "Advertisement loading failed.", Toast.LENGTH_LONG)
                                .show();
                    }
                    // A new AdMob load starts whether or not the fallback played, so the next
                    // request may find an ad ready.
                    loadAdmobVideoAd(activity);
                }
            }
        });
    }

    private static void loadAdmobVideoAd(Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AdRequest adRequest = new AdRequest.Builder().build();
                RewardedAd.load(activity, "ca-app-pub-0000000000000000/0000000000",
                        adRequest, new RewardedAdLoadCallback() {
                            // A failed load leaves the field unchanged, so showReward keeps taking
                            // the Unity or toast branch until a later load succeeds.
                            @Override
                            public void onAdFailedToLoad(LoadAdError loadAdError) {
                            }

                            @Override
                            public void onAdLoaded(RewardedAd rewardedAd) {
                                if (rewardedAd != null) {
                                    sIphoneRewardedAd = rewardedAd;
                                }
                            }
                        });
            }
        });
    }
    private static void showUnity(Activity activity) {
        // Checks readiness again, so the method does nothing when the placement is not ready,
        // whoever calls it.
        if(UnityAds.isReady(placementId)) {
            UnityAds.show(activity, placementId);
        }
    }
}
