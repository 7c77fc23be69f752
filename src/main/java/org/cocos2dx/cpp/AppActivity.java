/*
 * Hosts the game and wires the app-level services into the activity lifecycle. onCreate stores
 * this instance for static access, then starts analytics and the SDK, preloads a rewarded ad,
 * places three icon views and asks for the install referrer. Resume, pause and destroy are
 * forwarded to the ad managers and the purchase manager. Analytics only hears about resumes.
 * IronSource gets pause and resume but no destroy.
 */
package org.cocos2dx.cpp;

import Ads.AdManager;
import Ads.sdk.IronSourceInit;

import Analysis.ThinkingAnalytics.TAManager;

import IAP.IAPManager;

import android.os.Bundle;

import com.ml.wzsdk.AdUtils;
import com.ml.wzsdk.IconView;
import com.ml.wzsdk.WZManager;
import com.ml.wzsdk.iphone.IphoneIconView;
import com.ml.wzsdk.share.ShareIconView;
import com.ml.wzsdk.share.ShareUtils;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's activity. It starts the parts that need a Context or an Activity and passes the
 * lifecycle on to them.
 */
public class AppActivity extends Cocos2dxActivity {
    // The icons are 200 x 200 px, stacked down the left edge.
    private static final int kIconLeft = 20;
    /**
     * Icon tops are kIconTop + n * kIconStep: 200, 440 and 680 px for the three views, leaving 40
     * px between icons.
     */
    private static final int kIconTop = 200;
    private static final int kIconStep = 240;

    /**
     * Holds the latest created activity. It is not cleared in onDestroy, so sharedInstance can
     * still return a destroyed activity.
     */
    private static AppActivity sInstance = null;

    public static AppActivity sharedInstance() {
        return sInstance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the services start, so any of them that call sharedInstance during init get
        // this activity.
        sInstance = this;

        // Analytics starts first, before the SDK, the ad preload and the views.
        TAManager.init(this);
        WZManager.init(this);
        AdUtils.preLoadReward(this);
        // Each view gets the same left edge and a top one step lower than the previous one. The
        // last two arguments are 0 for all three.
        IconView.initIconView(this, kIconLeft, kIconTop, 0, 0);
        ShareIconView.initIconView(this, kIconLeft, kIconTop + kIconStep, 0, 0);
        IphoneIconView.initIconView(this, kIconLeft, kIconTop + 2 * kIconStep, 0, 0);
        ShareUtils.getInstallReferrer(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Super runs first, then the ad, IronSource, purchase and analytics resumes, in that
        // order.
        AdManager.onResume(this);
        IronSourceInit.onResume(this);
        IAPManager.sharedInstance().onResume();
        TAManager.appResume();
    }

    @Override
    protected void onPause() {
        // Only the two ad services are paused; purchases and analytics get no pause call.
        super.onPause();
        AdManager.onPause(this);
        IronSourceInit.onPause(this);
    }

    @Override
    protected void onDestroy() {
        // Ads and purchases are torn down before super.onDestroy, while the activity is still in
        // its destroy step.
        AdManager.onDestroy(this);
        IAPManager.sharedInstance().onDestroy();
        super.onDestroy();
    }
}
