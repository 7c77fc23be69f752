/*
 * Preloads rewarded video ads from AdMob and Unity Ads, shows one on request, and reports to a web
 * page whether the user earned the reward. It also asks IphoneAdUtils and WZActivityAdUtils to
 * preload. Static fields hold shared state: the loaded AdMob ad, and a reward flag string that ad
 * callbacks set to "1" when the reward is earned and reset to "0" after reporting it.
 * preLoadReward must run before showReward, because it starts the first AdMob load and registers
 * the Unity listener. That single Unity listener sends each finished placement's result to one of
 * three web callbacks.
 */
package com.ml.wzsdk;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.ml.wzsdk.iphone.IphoneAdUtils;
import com.ml.wzsdk.iphone.IphoneDialogWeb;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

public class AdUtils {

    private static Context mContext;

    /**
     * Admob
     */
    static RewardedAd sRewardedAd;

    /**
     * Unity
     */
    static String placementId = "Rewarded_Android";

    /**
     * 奖励结果
     */
    static String reward = "0";

    /**
     * Keeps the activity, starts an AdMob load, initializes Unity Ads and registers its finish
     * listener, then triggers the preloads of the other two helpers.
     */
    public static void preLoadReward(Activity activity) {
        mContext = activity;
        loadAdmobVideoAd(activity);
        initUnity(activity);
        IphoneAdUtils.preLoadReward(activity);
        WZActivityAdUtils.preLoadReward(activity);
    }

    /**
     * Everything runs on the UI thread. A loaded AdMob ad is used first. Without one, the Unity
     * placement is used if it is ready; otherwise a toast appears and no reward result is sent to
     * the page.
     */
    public static void showReward(Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (sRewardedAd != null) {
                    sRewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdShowedFullScreenContent() {
                        }

                        @Override
                        public void onAdDismissedFullScreenContent() {
                            // A dismissed ad cannot be shown again, so it is dropped before
                            // reloading. Until the new load succeeds, showReward falls back to
                            // Unity.
                            sRewardedAd = null;
                            loadAdmobVideoAd(activity);
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    DialogWeb.showAndroidAdRewardCallBack(reward);
                                }
                            });
                            // Resets the flag so that the next ad starts as not earned.
                            reward = "0";
                        }
                    });
                    sRewardedAd.show(activity, new OnUserEarnedRewardListener() {
                        @Override
                        public void onUserEarnedReward(RewardItem rewardItem) {
                            // Only sets the flag. The report to the page happens later, when the
                            // ad is dismissed.
                            reward = "1";
                        }
                    });
                } else {
                    if (UnityAds.isReady(placementId)) {
                        showUnity(activity);
                    } else {
                        Toast.makeText(activity, "Advertisement loading failed.", Toast.LENGTH_LONG).show();
                    }
                    // Starts a new AdMob load even when Unity handled this request, so a later
                    // call can use AdMob again.
                    loadAdmobVideoAd(activity);
                }
            }
        });
    }

    /**
     * Loads on the UI thread. Only a successful, non-null load replaces sRewardedAd; a failed load
     * leaves it as it was, which is null after a dismissal.
     */
    private static void loadAdmobVideoAd(Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AdRequest adRequest = new AdRequest.Builder().build();
                RewardedAd.load(activity, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", adRequest, new RewardedAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                    }

                    @Override
                    public void onAdLoaded(RewardedAd rewardedAd) {
                        if (rewardedAd != null) {
                            sRewardedAd = rewardedAd;
                        }
                    }
                });
            }
        });

    }

    /**
     * Initializes Unity Ads with the application context and adds one listener for all placements.
     * Finish events from IphoneAdUtils and WZActivityAdUtils placements are therefore routed here
     * as well.
     */
    public static void initUnity(Activity activity) {
        UnityAds.initialize(activity.getApplicationContext(), "YOUR_UNITY_GAME_ID", new IUnityAdsInitializationListener() {
            @Override
            public void onInitializationComplete() {

            }

            @Override
            public void onInitializationFailed(UnityAds.UnityAdsInitializationError unityAdsInitializationError, String message) {

            }
        });

        UnityAds.addListener(new IUnityAdsListener() {
            @Override
            public void onUnityAdsReady(String placement) {
            }

            @Override
            public void onUnityAdsStart(String placement) {
            }

            @Override
            public void onUnityAdsFinish(String placement, UnityAds.FinishState finishState) {
                // Only a COMPLETED finish counts as earned. A skipped or errored finish leaves the
                // flag at "0".
                if (UnityAds.FinishState.COMPLETED == finishState) {
                    reward = "1";
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.e("Game", "onUnityAdsFinish" + placement);
                        // Example: placement "Rewarded_Android" goes to DialogWeb, and
                        // IphoneAdUtils.placementId goes to IphoneDialogWeb. A placement that
                        // matches none of the three gets no report, but the flag is still reset.
                        if (placementId.equals(placement)) {
                            DialogWeb.showAndroidAdRewardCallBack(reward);
                        } else if (IphoneAdUtils.placementId.equals(placement)) {
                            IphoneDialogWeb.showAndroidIPhoneAdRewardCallBack(reward);
                        } else if (WZActivityAdUtils.placementId.equals(placement)) {
                            BalanceDialog.showAndroidBalanceAdCallBack(reward);
                        }
                    }
                });
                // Clears the flag after the finish is handled, ready for the next placement's
                // result.
                reward = "0";
            }

            @Override
            public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String placement) {
            }
        });
    }

    /**
     * Checks readiness again, so a call with no ready ad does nothing.
     */
    private static void showUnity(Activity activity) {
        if (UnityAds.isReady(placementId)) {
            UnityAds.show(activity, placementId);
        }
    }
}
