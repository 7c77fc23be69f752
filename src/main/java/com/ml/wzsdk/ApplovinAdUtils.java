package com.ml.wzsdk;

import android.app.Activity;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.ml.wzsdk.iphone.IphoneDialogWeb;

public class ApplovinAdUtils {
    static String levelreward = "0";
    static String iphonereward = "0";
    static String balancereward = "0";

    private static MaxRewardedAd levelRewardedAd;
    private static MaxRewardedAd iphoneRewardedAd;
    private static MaxRewardedAd balanceRewardedAd;

    public static void initApplovin(Activity activity) {
        preloadLevel(activity);
        preloadbalance(activity);
        preloadiphone(activity);
    }

    private static void preloadLevel(Activity activity) {
        levelRewardedAd = MaxRewardedAd.getInstance("YOUR_LEVEL_AD_UNIT_ID", activity);
        levelRewardedAd.setListener(new MaxRewardedAdListener() {
            @Override
            public void onRewardedVideoStarted(MaxAd maxAd) {

            }

            @Override
            public void onRewardedVideoCompleted(MaxAd maxAd) {

            }

            @Override
            public void onUserRewarded(MaxAd maxAd, MaxReward maxReward) {
                levelreward = "1";
            }

            @Override
            public void onAdLoaded(MaxAd maxAd) {

            }

            @Override
            public void onAdDisplayed(MaxAd maxAd) {

            }

            @Override
            public void onAdHidden(MaxAd maxAd) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogWeb.showAndroidAdRewardCallBack(levelreward);
                    }
                });
                levelreward = "0";
                loadLevel(activity);
            }

            @Override
            public void onAdClicked(MaxAd maxAd) {

            }

            @Override
            public void onAdLoadFailed(String s, MaxError maxError) {

            }

            @Override
            public void onAdDisplayFailed(MaxAd maxAd, MaxError maxError) {

            }
        });
        loadLevel(activity);
    }

    private static void preloadiphone(Activity activity) {
        iphoneRewardedAd = MaxRewardedAd.getInstance("YOUR_IPHONE_AD_UNIT_ID", activity);
        iphoneRewardedAd.setListener(new MaxRewardedAdListener() {
            @Override
            public void onRewardedVideoStarted(MaxAd maxAd) {

            }

            @Override
            public void onRewardedVideoCompleted(MaxAd maxAd) {

            }

            @Override
            public void onUserRewarded(MaxAd maxAd, MaxReward maxReward) {
                iphonereward = "1";
            }

            @Override
            public void onAdLoaded(MaxAd maxAd) {

            }

            @Override
            public void onAdDisplayed(MaxAd maxAd) {

            }

            @Override
            public void onAdHidden(MaxAd maxAd) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        IphoneDialogWeb.showAndroidIPhoneAdRewardCallBack(iphonereward);
                    }
                });
                iphonereward = "0";
                loadIhone(activity);
            }

            @Override
            public void onAdClicked(MaxAd maxAd) {

            }

            @Override
            public void onAdLoadFailed(String s, MaxError maxError) {

            }

            @Override
            public void onAdDisplayFailed(MaxAd maxAd, MaxError maxError) {

            }
        });
        loadIhone(activity);
    }

    private static void preloadbalance(Activity activity) {
        balanceRewardedAd = MaxRewardedAd.getInstance("YOUR_BALANCE_AD_UNIT_ID", activity);
        balanceRewardedAd.setListener(new MaxRewardedAdListener() {
            @Override
            public void onRewardedVideoStarted(MaxAd maxAd) {

            }

            @Override
            public void onRewardedVideoCompleted(MaxAd maxAd) {

            }

            @Override
            public void onUserRewarded(MaxAd maxAd, MaxReward maxReward) {
                balancereward = "1";
            }

            @Override
            public void onAdLoaded(MaxAd maxAd) {

            }

            @Override
            public void onAdDisplayed(MaxAd maxAd) {

            }

            @Override
            public void onAdHidden(MaxAd maxAd) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        BalanceDialog.showAndroidBalanceAdCallBack(balancereward);
                    }
                });
                balancereward = "0";
                loadBalance(activity);
            }

            @Override
            public void onAdClicked(MaxAd maxAd) {

            }

            @Override
            public void onAdLoadFailed(String s, MaxError maxError) {

            }

            @Override
            public void onAdDisplayFailed(MaxAd maxAd, MaxError maxError) {

            }
        });
        loadBalance(activity);
    }

    private static void loadLevel(Activity activity) {
        if (levelRewardedAd != null) {
            levelRewardedAd.loadAd();
        } else {
            preloadLevel(activity);
        }
    }

    public static void showLevel(Activity activity) {
        if (levelRewardedAd.isReady()) {
            levelRewardedAd.showAd();
        } else {
            loadLevel(activity);
        }
    }

    private static void loadIhone(Activity activity) {
        if (iphoneRewardedAd != null) {
            iphoneRewardedAd.loadAd();
        } else {
            preloadiphone(activity);
        }
    }

    public static void showIhone(Activity activity) {
        if (iphoneRewardedAd.isReady()) {
            iphoneRewardedAd.showAd();
        } else {
            loadIhone(activity);
        }
    }

    private static void loadBalance(Activity activity) {
        if (balanceRewardedAd != null) {
            balanceRewardedAd.loadAd();
        } else {
            preloadbalance(activity);
        }
    }

    public static void showBalance(Activity activity) {
        if (balanceRewardedAd.isReady()) {
            balanceRewardedAd.showAd();
        } else {
            loadBalance(activity);
        }
    }

}
