/*
 * Drives three AppLovin MAX rewarded ad units, each tied to one web dialog: level reports to
 * DialogWeb, iphone to IphoneDialogWeb, and balance to BalanceDialog. Each unit has its own reward
 * flag. onUserRewarded sets it to "1"; when the ad is hidden, the flag is reported to the dialog
 * on the UI thread, reset to "0", and a new load starts. initApplovin must run before any show
 * method, because the show methods use the ad fields without a null check. Load and display
 * failures are ignored; a show call on a unit that is not ready starts a load instead of showing
 * anything.
 */
package com.ml.wzsdk;

import android.app.Activity;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.ml.wzsdk.iphone.IphoneDialogWeb;

public class ApplovinAdUtils {
    /**
     * One flag per unit, so one unit's earned reward is never reported through another unit's
     * dialog.
     */
    static String levelReward = "0";
    static String iphoneReward = "0";
    static String balanceReward = "0";

    /**
     * Each field stays null until its preload method creates the instance and attaches its
     * listener.
     */
    private static MaxRewardedAd levelRewardedAd;
    private static MaxRewardedAd iphoneRewardedAd;
    private static MaxRewardedAd balanceRewardedAd;

    /**
     * For each unit in turn, creates the instance, registers its listener, and starts the first
     * load.
     */
    public static void initApplovin(Activity activity) {
        preloadLevel(activity);
        preloadBalance(activity);
        preloadIphone(activity);
    }

    /**
     * The listener captures this activity. It uses it to post the report to the UI thread and to
     * reload the unit after each close.
     */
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
                levelReward = "1";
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
                        // Reports "1" only if onUserRewarded fired during this showing; otherwise
                        // it reports "0".
                        DialogWeb.showAndroidAdRewardCallBack(levelReward);
                    }
                });
                levelReward = "0";
                // Reloads right after the close, so the unit is ready for the next showLevel.
                loadLevel(activity);
            }

            @Override
            public void onAdClicked(MaxAd maxAd) {

            }

            @Override
            public void onAdLoadFailed(String adUnitId, MaxError maxError) {

            }

            @Override
            public void onAdDisplayFailed(MaxAd maxAd, MaxError maxError) {

            }
        });
        loadLevel(activity);
    }

    /**
     * Same lifecycle as the level unit, but it reports to IphoneDialogWeb through iphoneReward.
     */
    private static void preloadIphone(Activity activity) {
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
                iphoneReward = "1";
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
                        IphoneDialogWeb.showAndroidIPhoneAdRewardCallBack(iphoneReward);
                    }
                });
                iphoneReward = "0";
                loadIphone(activity);
            }

            @Override
            public void onAdClicked(MaxAd maxAd) {

            }

            @Override
            public void onAdLoadFailed(String adUnitId, MaxError maxError) {

            }

            @Override
            public void onAdDisplayFailed(MaxAd maxAd, MaxError maxError) {

            }
        });
        loadIphone(activity);
    }

    /**
     * Same lifecycle as the level unit, but it reports to BalanceDialog through balanceReward.
     */
    private static void preloadBalance(Activity activity) {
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
                balanceReward = "1";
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
                        BalanceDialog.showAndroidBalanceAdCallBack(balanceReward);
                    }
                });
                balanceReward = "0";
                loadBalance(activity);
            }

            @Override
            public void onAdClicked(MaxAd maxAd) {

            }

            @Override
            public void onAdLoadFailed(String adUnitId, MaxError maxError) {

            }

            @Override
            public void onAdDisplayFailed(MaxAd maxAd, MaxError maxError) {

            }
        });
        loadBalance(activity);
    }

    /**
     * Falls back to a full preload if the instance was never created. The preload creates it,
     * attaches the listener, and loads.
     */
    private static void loadLevel(Activity activity) {
        if (levelRewardedAd != null) {
            levelRewardedAd.loadAd();
        } else {
            preloadLevel(activity);
        }
    }

    /**
     * When the ad is not ready, it only starts a load. No result reaches DialogWeb for this call,
     * so the caller must try again later.
     */
    public static void showLevel(Activity activity) {
        if (levelRewardedAd.isReady()) {
            levelRewardedAd.showAd();
        } else {
            loadLevel(activity);
        }
    }

    private static void loadIphone(Activity activity) {
        if (iphoneRewardedAd != null) {
            iphoneRewardedAd.loadAd();
        } else {
            preloadIphone(activity);
        }
    }

    /**
     * Same as showLevel, for the iphone unit.
     */
    public static void showIhone(Activity activity) {
        if (iphoneRewardedAd.isReady()) {
            iphoneRewardedAd.showAd();
        } else {
            loadIphone(activity);
        }
    }

    private static void loadBalance(Activity activity) {
        if (balanceRewardedAd != null) {
            balanceRewardedAd.loadAd();
        } else {
            preloadBalance(activity);
        }
    }

    /**
     * Same as showLevel, for the balance unit. A call that is not ready sends nothing to
     * BalanceDialog.
     */
    public static void showBalance(Activity activity) {
        if (balanceRewardedAd.isReady()) {
            balanceRewardedAd.showAd();
        } else {
            loadBalance(activity);
        }
    }

}
