/*
 * Shows one AdMob adaptive banner anchored to the bottom of the game activity, and tells native
 * code on the GL thread when it is displayed (with its height in pixels) or dismissed. Native code
 * calls the static show and dismiss methods, which post to the UI thread and act on a lazily
 * created singleton. The AdListener callbacks record whether a load filled or failed. Four flags
 * (fill, display, dismiss and should-request) decide whether a show starts a new load, and they
 * keep the display notification from going out more than once until the next dismiss or destroy.
 */
package Ads;

import Ads.sdk.AdmobAdapter;

import Global.GlobalConfig;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import org.cocos2dx.cpp.AppActivity;

public class AdBanner extends AdListener {
    public static native void jniAdBannerDidGetHeight(float height);
    public static native void jniAdBannerWillDismiss();
    public static native void jniAdBannerWillDisplay();

    /**
     * Guards creation of the singleton and the lifecycle forwarding below, so a pause, resume or
     * destroy never races with first creation.
     */
    private static final Object __shareAdBannerLock = new Object();
    private static AdBanner __sharedAdBannerInstance;
    /**
     * View id given to the wrapper RelativeLayout that holds the banner.
     */
    private static final int __AdViewLayoutTag = 1000;
    public static AdBanner sharedInstance() {
        synchronized (AdBanner.__shareAdBannerLock) {
            if (AdBanner.__sharedAdBannerInstance == null) {
                AdBanner.__sharedAdBannerInstance = new AdBanner();
            }
            return AdBanner.__sharedAdBannerInstance;
        }
    }
    /**
     * Lifecycle forwarding only acts on an existing instance and never creates one.
     */
    public static void onPause(Context context) {
        synchronized (AdBanner.__shareAdBannerLock) {
            if (AdBanner.__sharedAdBannerInstance != null)
                AdBanner.__sharedAdBannerInstance.pause(context);
        }
    }
    public static void onResume(Context context) {
        synchronized (AdBanner.__shareAdBannerLock) {
            if (AdBanner.__sharedAdBannerInstance != null)
                AdBanner.__sharedAdBannerInstance.resume(context);
        }
    }
    public static void onDestroy(Context context) {
        synchronized (AdBanner.__shareAdBannerLock) {
            if (AdBanner.__sharedAdBannerInstance != null)
                AdBanner.__sharedAdBannerInstance.destroy(context);
        }
    }

    /**
     * Only m_adBannerDidDisplay is guarded, because staticIsBannerDisplaying reads it from
     * arbitrary threads. The other flags are read and written by the instance methods and listener
     * callbacks.
     */
    private static final Object __adBannerDidDisplayLock = new Object();
    private String m_bannerID = null;
    /**
     * When true, the next showBanner calls loadAd even if an ad already filled. Dismiss, destroy
     * and a failed load set it back to true.
     */
    private boolean m_adBannerShouldRequest = true;
    private boolean m_adBannerDidDisplay = false;
    /**
     * Starts true so that an ad which loads before any show does not send the display
     * notification.
     */
    private boolean m_adBannerDidDismiss = true;
    /**
     * Set by onAdLoaded and cleared only by destroy, so a hidden banner still counts as filled.
     */
    private boolean m_adBannerDidFill = false;
    private Point m_adBannerPosition = new Point(0,0);
    private AdView m_bannerView = null;
    /**
     * Stays BANNER until showBanner computes the adaptive size. The height sent to native code
     * comes from this field.
     */
    private AdSize m_adSize = AdSize.BANNER;
    private void adBannerWillDismissCallback() {
        AppActivity.sharedInstance().runOnGLThread(
                new Runnable() {
                    @Override
                    public void run() {
                        jniAdBannerWillDismiss();
                    }
                }
        );
    }
    private void adBannerWillDisplayCallback() {
        // The height is read here and captured as a final value. Native code receives it before
        // the display notification, so it is known when the display is handled.
        final float height = m_adSize.getHeightInPixels(AppActivity.sharedInstance());
        AppActivity.sharedInstance().runOnGLThread(
                new Runnable() {
                    @Override
                    public void run() {
                        jniAdBannerDidGetHeight(height);
                        jniAdBannerWillDisplay();
                    }
                }
        );
    }
    /**
     * Reads the ID from GlobalConfig on first use and caches it for the life of this instance.
     */
    private String bannerID() {
        if (m_bannerID == null) {
            m_bannerID = GlobalConfig.getAdmobBannerID();
        }
        return m_bannerID;
    }
    /**
     * Detaches the listener before destroying the view so no late callback touches the flags. It
     * then restores the initial flag values, so the next show builds a new view and requests
     * again.
     */
    private void destroy(Context context) {
        if (m_bannerView != null) {
            m_bannerView.setAdListener(null);
            m_bannerView.destroy();
            m_bannerView = null;
            synchronized (AdBanner.__adBannerDidDisplayLock) {
                m_adBannerDidDisplay = false;
            }
            m_adBannerDidFill = false;
            m_adBannerShouldRequest = true;
            m_adBannerDidDismiss = true;
        }
    }
    /**
     * Hides the view instead of destroying it, so the next show reuses it. Setting should-request
     * makes that show load a fresh ad.
     */
    private void dismissBanner() {
        synchronized (__adBannerDidDisplayLock) {
            m_adBannerDidDisplay = false;
        }
        m_adBannerDidDismiss = true;
        m_adBannerShouldRequest = true;
        if (m_bannerView != null) {
            m_bannerView.setVisibility(View.INVISIBLE);
        }
        adBannerWillDismissCallback();
    }
    /**
     * Width in dp is widthPixels divided by density; for example, 1080 px at density 3.0 gives 360
     * dp. Any exception falls back to the fixed BANNER size.
     */
    private AdSize getAdSize() {
        try {
            Activity activity = AppActivity.sharedInstance();
            Display display = activity.getWindowManager().getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);

            float density  = outMetrics.density;
            float adWidthPixels = outMetrics.widthPixels;
            int adWidth = (int) (adWidthPixels / density);
            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
        } catch (Exception exception) {
            return AdSize.BANNER;
        }
    }
    /**
     * From API 17 the real metrics are used, which count the system bars. If that throws, plain
     * metrics are tried, and the result is 0 when both fail.
     */
    private int getScreenHeightInPixel() {
        Activity activity = AppActivity.sharedInstance();
        DisplayMetrics metrics = new DisplayMetrics();
        int height = 0;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
            } else {
                activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            }
            height = metrics.heightPixels;
        } catch (Exception exception) {
            try {
                activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                height = metrics.heightPixels;
            } catch (Exception exception2) {
            }
        }
        return height;
    }
    private boolean isBannerEnable() {
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            if (TextUtils.equals(Build.VERSION.RELEASE, "4.4.2")) {
                return false;
            }
        }
        return true;
    }
    private void pause(Context context) {
        if (m_bannerView != null) {
            m_bannerView.pause();
        }
    }
    private void resume(Context context) {
        if (m_bannerView != null) {
            m_bannerView.resume();
        }
    }
    /**
     * On the first call it builds a wrapper layout plus the AdView; later calls only make the view
     * visible. It then either notifies display for an already filled ad or requests one.
     */
    private void showBanner() {
        if (AdManager.isAdDisable()) {
            return;
        }
        try {
            Activity activity = AppActivity.sharedInstance();
            if (m_bannerView == null) {
                AdmobAdapter.initialize(GlobalConfig.jniGameTarget());
                int realHeight = getScreenHeightInPixel();
                m_adSize = getAdSize();
                int viewHeight = m_adSize.getHeightInPixels(activity);
                m_adBannerPosition.x = 0;
                // The top edge is the screen height minus the banner height; for example, 2400 −
                // 150 = 2250.
                m_adBannerPosition.y = realHeight - viewHeight;
                RelativeLayout adLayout = new RelativeLayout(activity);
                adLayout.setId(__AdViewLayoutTag);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                activity.addContentView(adLayout, params);

                m_bannerView = new AdView(activity);
                m_bannerView.setAdUnitId(bannerID());
                m_bannerView.setAdSize(m_adSize);
                m_bannerView.setAdListener(this);
                m_bannerView.setBackgroundColor(Color.TRANSPARENT);

                RelativeLayout.LayoutParams bannerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                bannerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

                adLayout.addView(m_bannerView, bannerParams);
            }
            m_bannerView.setVisibility(View.VISIBLE);
        } catch (Exception exception) {}

        // These flag updates run even if view setup threw. In that case m_bannerView may be null,
        // and loadAd then throws inside the second try.
        m_adBannerDidDismiss = false;
        // This covers a show after a dismiss while the earlier ad is still filled: display is
        // announced at once rather than waiting for onAdLoaded.
        if (m_adBannerDidFill && !m_adBannerDidDisplay) {
            synchronized (__adBannerDidDisplayLock) {
                m_adBannerDidDisplay = true;
            }
            adBannerWillDisplayCallback();
        }
        try {
            // A load starts when nothing has filled yet or a request is pending. For example, a
            // first show loads, a show after a dismiss loads again, but repeated shows of a filled
            // banner return here.
            if (!m_adBannerDidFill || m_adBannerShouldRequest) {
                m_adBannerShouldRequest = false;
            } else {
                return;
            }
            AdRequest adRequest = new AdRequest.Builder().build();
            m_bannerView.loadAd(adRequest);
        } catch (Exception exception1) { }
    }
    /**
     * Posts to the UI thread. The dismiss creates the singleton if it does not exist yet.
     */
    static public void staticDismissBanner() {
        AppActivity.sharedInstance().runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        sharedInstance().dismissBanner();
                    }
                }
        );
    }
    /**
     * Can be called from any thread; reads the flag under the display lock. The instance is taken
     * first, so the instance lock is never awaited while the display lock is held (onDestroy takes
     * them the other way round).
     */
    static public boolean staticIsBannerDisplaying() {
        AdBanner banner = sharedInstance();
        synchronized (__adBannerDidDisplayLock) {
            return banner.m_adBannerDidDisplay;
        }
    }
    static public void staticShowBanner() {
        AppActivity.sharedInstance().runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        sharedInstance().showBanner();
                    }
                }
        );
    }
    /// AdListener
    @Override
    public void onAdLoaded() {
        // Display is announced only if a show is active and has not been announced yet. If the
        // banner was dismissed meanwhile, fill stays true so the next show announces at once.
        m_adBannerDidFill = true;
        try {
            if (!m_adBannerDidDisplay && !m_adBannerDidDismiss) {
                synchronized (__adBannerDidDisplayLock) {
                    m_adBannerDidDisplay = true;
                }
                adBannerWillDisplayCallback();
            }
        } catch (Exception exception) {}
    }
    @Override
    public void onAdFailedToLoad(LoadAdError adError) {
        // There is no retry here; the next showBanner sees the flag and loads again.
        m_adBannerShouldRequest = true;
    }
}
