/*
 * Loads and shows AdMob interstitial ads, falling back to a Unity Ads placement when none is
 * loaded, and manages an adaptive AdMob banner at the bottom of the activity. The loaded
 * interstitial lives in a static field: it is filled by a successful load, cleared on dismissal,
 * and then reloaded. initBanner adds a hidden container to the activity and loads the banner into
 * it, but only when the screen is interactive and the app is judged to be in the foreground.
 * showBanner and hideBanner only toggle the container's visibility on the UI thread. They do
 * nothing until initBanner has created the container.
 */
package com.ml.wzsdk;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.unity3d.ads.UnityAds;

import java.util.List;

public class Ads_2 {

    /**
     * 插屏广告
     */
    static InterstitialAd sInterstitialAd;
    /**
     * 横幅广告
     */
    static FrameLayout bannerGroup;


    /**
     * Runs the load on the UI thread. Only a successful, non-null load replaces sInterstitialAd; a
     * failure leaves the field unchanged.
     */
    public static void loadAdmobInterstitial(Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AdRequest adRequest = new AdRequest.Builder().build();

                InterstitialAd.load(activity, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", adRequest,
                        new InterstitialAdLoadCallback() {
                            @Override
                            public void onAdFailedToLoad(LoadAdError loadAdError) {
                            }

                            @Override
                            public void onAdLoaded(InterstitialAd interstitialAd) {
                                if (interstitialAd != null) {
                                    sInterstitialAd = interstitialAd;
                                }
                            }
                        });
            }
        });

    }

    /**
     * Shows the cached interstitial if there is one. Otherwise it tries the Unity placement and
     * starts an AdMob load for the next call.
     */
    public static void showAdmobInterstitial(Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (sInterstitialAd != null) {
                    sInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            // Called when fullscreen content is dismissed.
                            super.onAdDismissedFullScreenContent();
                            // The shown ad cannot be reused, so the field is cleared before the
                            // reload. Calls made before the new load completes fall back to Unity.
                            sInterstitialAd = null;
                            //再次加载广告
                            loadAdmobInterstitial(activity);
                        }
                    });
                    sInterstitialAd.show(activity);
                } else {
                    showUnity(activity);
                    // Loads an AdMob ad whether or not Unity showed anything.
                    loadAdmobInterstitial(activity);
                }
            }
        });
    }

    /**
     * Shows the Unity placement only if it is ready; otherwise it does nothing.
     */
    private static void showUnity(Activity activity) {
        if (UnityAds.isReady("andrchaye")) {
            UnityAds.show(activity, "andrchaye");
        }
    }

    /**
     * Adds views to the activity directly, so it must be called on the UI thread, and only once
     * per activity. Each call adds another container and replaces the static reference.
     */
    public static void initBanner(Activity activity) {
        bannerGroup = new FrameLayout(activity);
        FrameLayout.LayoutParams layoutParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParam.gravity = Gravity.BOTTOM;
        // Margins in layout params are in pixels, so the container sits 300 px above the bottom
        // edge whatever the screen density.
        layoutParam.bottomMargin = 300;
        activity.addContentView(bannerGroup, layoutParam);
        // Starts GONE, so the banner stays out of sight until showBanner, even if it loads first.
        bannerGroup.setVisibility(View.GONE);
        loadBannerADM(activity, bannerGroup);
    }

    /**
     * 显示banner广告
     */
    public static void showBanner(Activity activity) {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The null check covers calls made before initBanner. The visibility check
                    // skips redundant updates.
                    if (bannerGroup != null && bannerGroup.getVisibility() != View.VISIBLE) {
                        bannerGroup.setVisibility(View.VISIBLE);
                    }
                }
            });
        }

    }

    /**
     * 隐藏banner广告
     */
    public static void hideBanner(Activity activity) {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (bannerGroup != null && bannerGroup.getVisibility() != View.INVISIBLE) {
                        bannerGroup.setVisibility(View.INVISIBLE);
                    }
                }
            });
        }

    }

    /**
     * The parameter shadows the static field with the same container. If the screen is off or the
     * foreground check fails, no AdView is created, and nothing else in this class retries the
     * load.
     */
    private static void loadBannerADM(Activity activity, ViewGroup bannerGroup) {
        PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        if (pm.isInteractive()) {
            if (isForeground(activity, activity.getLocalClassName())) {
                // Built on the application context, not the activity.
                AdView adView = new AdView(activity.getApplicationContext());
                adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        if (bannerGroup != null) {
                            // Clearing first keeps a single child. Adding adView while it already
                            // has a parent would throw, which matters if the load callback fires
                            // again.
                            bannerGroup.removeAllViews();
                            bannerGroup.addView(adView);
                        }
                    }

                    public void onAdFailedToLoad(int i) {
                    }
                });

                adView.setAdSize(getAdSize(activity));

                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
            }
        }
    }

    /**
     * Any exception, such as an empty or null list, is caught and gives false. On API 21 and
     * above, only the importance of the first running process is checked, and className is not
     * used.
     */
    private static boolean isForeground(Context context, String className) {
        boolean isForeground = false;
        ActivityManager activityManager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
                ActivityManager.RunningAppProcessInfo topAppProcess = processes.get(0);
                if (topAppProcess != null) {
                    if (topAppProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        isForeground = true;
                    }
                }
            } else {
                List<ActivityManager.RunningTaskInfo> tasks = activityManager
                        .getRunningTasks(1);
                ActivityManager.RunningTaskInfo topTask = tasks.get(0);
                // getLocalClassName is relative to the package, so a substring match is used. For
                // example, "MainActivity" matches "com.ml.wzsdk.MainActivity".
                if (topTask.topActivity.getClassName().contains(className)) {
                    isForeground = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isForeground;

    }

    private static AdSize getAdSize(Activity activity) {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Converts the screen width from pixels to dp for the ad size. Example: 1080 px at density
        // 2.625 gives 411.43, which is truncated to 411 dp.
        int adWidth = (int) (widthPixels / density);

        // The SDK picks the banner height for that width in the current orientation.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
    }
}
