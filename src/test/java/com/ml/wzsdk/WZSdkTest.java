/*
 * Robolectric tests that launch the game activity and drive the SDK's icons, web dialogs,
 * JavaScript bridges and ad helpers, then check what they leave behind: the last URL each WebView
 * loaded, the latest toast or dialog, stored preferences and balance texts. Most state under test
 * is static (WZManager's views and balances, each dialog class's page field, the ad helpers'
 * loaded ads), so tests reset or overwrite those fields before relying on them. A test usually
 * stores a referrer, launches through `launch`, then drives clicks and bridge calls.
 * Clock-dependent steps are run by advancing the main looper with `idleFor`.
 */
package com.ml.wzsdk;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.android.installreferrer.api.InstallReferrerClient;
import com.ml.wzsdk.iphone.IphoneAdUtils;
import com.ml.wzsdk.iphone.IphoneDialogWeb;
import com.ml.wzsdk.iphone.IphoneIconView;
import com.ml.wzsdk.iphone.IphoneWZDialogJavascriptInterface;
import com.ml.wzsdk.share.ShareDialogJavascriptInterface;
import com.ml.wzsdk.share.ShareDialogWeb;
import com.ml.wzsdk.share.ShareIconView;
import com.ml.wzsdk.share.ShareUtils;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

import host.Host;
import host.NativeGame;
import host.ShareServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.cocos2dx.cpp.AppActivity;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static host.Probe.getStatic;
import static host.Probe.idle;
import static host.Probe.idleFor;
import static host.Probe.setStatic;
import static host.Probe.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric supplies shadows for the framework classes, which is what lets `shadowOf` read back
 * loaded URLs, started intents, toasts and dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class WZSdkTest {
    /**
     * Invite-style referrer; the tests expect every icon and page to be shown when this value is
     * stored.
     */
    private static final String REFERRER = "utm_source=google-play&utm_medium=invite";
    /**
     * Organic referrer; the tests expect it to hide everything, the same as no referrer.
     */
    private static final String ORGANIC = "utm_source=(not%20set)&utm_medium=organic";

    /**
     * The package-named preferences in mode 0, where the tests store "referrer" and later find the
     * "isReport" flag, so a value written here is what `WZManager.getReferrer` returns.
     */
    private static SharedPreferences preferences() {
        Application application = RuntimeEnvironment.getApplication();
        return application.getSharedPreferences(application.getPackageName(), 0);
    }

    /** Launches the app with this referrer already stored (null for none), its ads loaded. */
    private static AppActivity launch(String storedReferrer) throws Exception {
        // `commit` writes synchronously, so the referrer is already stored when the activity
        // starts and reads it; `apply` could still be pending.
        if (storedReferrer != null)
            preferences().edit().putString("referrer", storedReferrer).commit();
        AppActivity activity = Host.launch().get();
        // Runs the work the launch posted to the main looper before the test touches any views.
        idle();
        return activity;
    }

    /**
     * JavaScript callbacks into a page are also loaded as "javascript:" URLs, so this one accessor
     * checks both page navigation and script calls.
     */
    private static String lastUrl(WebView page) {
        return shadowOf(page).getLastLoadedUrl();
    }

    /**
     * Returns the object registered under the name "AndroidView"; the cast is unchecked, so a
     * wrong target type fails only at the caller's assignment with a ClassCastException.
     */
    private static <T> T bridge(WebView page) {
        @SuppressWarnings("unchecked")
        T bridge = (T) shadowOf(page).getJavascriptInterface("AndroidView");
        return bridge;
    }

    /**
     * The icon is found as the parent of its balance text, so re-initialising the icons moves this
     * lookup to the new icon.
     */
    private static View cashOutIcon() {
        return (View) WZManager.textView.getParent();
    }

    private static View shareIcon() {
        return (View) WZManager.textShareView.getParent();
    }

    /**
     * Read by reflection because the test has no other access to the icon field.
     */
    private static View iphoneIcon() throws Exception {
        return getStatic(IphoneIconView.class, "icon");
    }

    /** An SSL error handler that remembers the user's answer. */
    private static class Answer extends SslErrorHandler {
        String given = null;

        @Override
        public void proceed() {
            given = "proceed";
        }

        @Override
        public void cancel() {
            given = "cancel";
        }
    }

    /** The page's client answers a certificate error by cancelling the load. */
    private static void assertRefusesABadCertificate(WebView page) {
        Answer answer = new Answer();
        // The error carries no certificate and the page's current URL, so the client decides from
        // the error alone.
        shadowOf(page).getWebViewClient().onReceivedSslError(page, answer,
                new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, lastUrl(page)));
        assertEquals("cancel", answer.given);
    }

    @Test
    public void startMakesTheBalanceViewsReadsTheGaidAndAddsTheTestReferrerButton() throws Exception {
        // Cleared so the later wait proves the advertising id is fetched again during this launch.
        WZManager.gaid = null;
        AppActivity activity = launch(null);
        // Before any balance is set both texts read "$ 0"; setting "12.5" shows "$ 12.5" while the
        // getter returns the bare string.
        assertEquals("$ 0", WZManager.textView.getText().toString());
        assertEquals("$ 0", WZManager.textShareView.getText().toString());
        WZManager.setTotalBalance("12.5");
        WZManager.setShareBalance("3");
        assertEquals("12.5", WZManager.getTotalBalance());
        assertEquals("$ 12.5", WZManager.textView.getText().toString());
        assertEquals("3", WZManager.getShareBalance());
        assertEquals("$ 3", WZManager.textShareView.getText().toString());

        // The advertising id arrives from another thread, so the test polls while running the main
        // looper.
        waitUntil(() -> WZManager.gaid != null);
        assertEquals(NativeGame.property("advertisingId"), WZManager.getGaid());

        WZManager.addTestReferrer(activity);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // `addTestReferrer` appends its button to the content view, so it is the last child;
        // clicking it stores the "test" medium referrer.
        View button = content.getChildAt(content.getChildCount() - 1);
        assertTrue(button instanceof Button);
        button.performClick();
        assertEquals("utm_source=google-play&utm_medium=test", WZManager.getReferrer(activity));
    }

    @Test
    public void theInstallReferrerIsStoredAndReportedOnce() throws Exception {
        AppActivity activity = launch(null);
        // Counts earlier reports so the assertions stay independent of what previous launches
        // sent.
        int before = ShareServer.reports().size();
        // Moves the clock just past five seconds so the delayed referrer read runs.
        idleFor(5100);
        assertEquals(NativeGame.property("referrer"), WZManager.getReferrer(activity));
        waitUntil(() -> preferences().getBoolean("isReport", false));
        assertEquals(before + 1, ShareServer.reports().size());
        JSONObject report = new JSONObject(ShareServer.reports().get(before));
        assertEquals(NativeGame.property("referrer"), report.getString("referrer"));
        assertEquals("invite_share", report.getString("eventName"));
        assertEquals("org.cocos2dx.cpp", report.getString("appid"));
        assertFalse(report.getString("gaid").isEmpty());

        // A second fetch after "isReport" is set must not send another report; the sleep gives any
        // background send time to arrive before the count is checked.
        ShareUtils.getInstallReferrer(activity);
        idleFor(5100);
        Thread.sleep(300);
        assertEquals(before + 1, ShareServer.reports().size());
    }

    @Test
    public void withoutAReferrerNothingIsStoredAndTheIconsStayHidden() throws Exception {
        Host.setUp();
        // The install referrer client now returns nothing, and the activity is built directly
        // rather than through `launch`.
        InstallReferrerClient.setReferrer(null);
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // Six seconds covers the delayed referrer read; with nothing stored all three icons stay
        // GONE.
        idleFor(6000);
        assertNull(WZManager.getReferrer(activity));
        assertEquals(View.GONE, cashOutIcon().getVisibility());
        assertEquals(View.GONE, shareIcon().getVisibility());
        assertEquals(View.GONE, iphoneIcon().getVisibility());
    }

    @Test
    public void everyIconAndPageIsHiddenForNoOrAnOrganicReferrer() throws Exception {
        AppActivity activity = launch(null);
        // Each pass stores a referrer (null removes the key), reapplies every icon's visibility
        // and reopens every page.
        for (String referrer : new String[]{null, ORGANIC, REFERRER}) {
            preferences().edit().putString("referrer", referrer).commit();
            IconView.setVisibility(activity);
            ShareIconView.setVisibility(activity);
            IphoneIconView.setVisibility(activity);
            // Page fields are cleared first so a non-null field afterwards shows that `showWeb`
            // built a new page for this referrer.
            DialogWeb.mDialogWebView = null;
            IphoneDialogWeb.mIphoneDialogWebView = null;
            ShareDialogWeb.mShareDialogWebView = null;
            DialogWeb.showWeb(activity);
            IphoneDialogWeb.showWeb(activity);
            ShareDialogWeb.showWeb(activity);
            // Identity comparison is enough because the loop iterates over the very constants it
            // compares against.
            boolean shown = referrer == REFERRER;
            for (View icon : new View[]{cashOutIcon(), shareIcon(), iphoneIcon()})
                assertEquals(String.valueOf(referrer), shown ? View.VISIBLE : View.GONE, icon.getVisibility());
            assertEquals(shown, DialogWeb.mDialogWebView != null);
            assertEquals(shown, IphoneDialogWeb.mIphoneDialogWebView != null);
            assertEquals(shown, ShareDialogWeb.mShareDialogWebView != null);
        }
    }

    @Test
    public void aCashOutClickOpensAPageByBalanceWaitsTwentySecondsPerPageAndNeedsTheNetwork() throws Exception {
        AppActivity activity = launch(REFERRER);
        // With a balance of 60 the click opens the balance page; with 10 it opens the game page
        // instead.
        WZManager.setTotalBalance("60");
        cashOutIcon().performClick();
        assertEquals("https://h5.example/#/Balance", lastUrl(BalanceDialog.mBalanceDialogWebView));

        WZManager.setTotalBalance("10");
        cashOutIcon().performClick();
        WebView gamePage = DialogWeb.mDialogWebView;
        assertEquals("https://webgame.example", lastUrl(gamePage));
        // A second click soon after opening the game page gives only a toast and no new page.
        cashOutIcon().performClick();
        assertEquals("Wait a moment.", ShadowToast.getTextOfLatestToast());
        // The iPhone page is timed apart from the game page, so its icon still opens its page
        // right after the game page opened.
        assertTrue(IphoneDialogWeb.diffTime(activity));
        iphoneIcon().performClick();
        assertEquals("https://h5.example/#/IPhone", lastUrl(IphoneDialogWeb.mIphoneDialogWebView));

        // After more than twenty seconds the click builds a new game page object.
        idleFor(21000);
        cashOutIcon().performClick();
        assertNotSame(gamePage, DialogWeb.mDialogWebView);

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, even after the wait, the click shows the network toast instead
        // of a page.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        idleFor(21000);
        cashOutIcon().performClick();
        assertEquals("Check network connection.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theGamePageGetsTheGaidAdRewardsBalanceLinksAndRefusesABadCertificate() throws Exception {
        AppActivity activity = launch(REFERRER);
        // Waits for the advertising id because the page-finished callback passes it to the page.
        waitUntil(() -> WZManager.gaid != null);
        cashOutIcon().performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        WebView page = DialogWeb.mDialogWebView;
        WebViewClient client = shadowOf(page).getWebViewClient();
        // When loading finishes the client calls `loadH5Finish` with the advertising id and
        // "org.cocos2dx.cpp".
        client.onPageFinished(page, "https://webgame.example");
        assertEquals("javascript:loadH5Finish('" + WZManager.gaid + "','org.cocos2dx.cpp')", lastUrl(page));

        WZDialogJavascriptInterface game = bridge(page);
        game.showAndroidAd("level");
        // A filled ad rewards the page with '1'.
        assertEquals("javascript:showAndroidAdReward('1')", lastUrl(page));
        // Without fill the ad fails with a toast; `finally` restores fill because the ads setting
        // is static and later tests expect ads to fill.
        UnityAds.setFill(false);
        try {
            game.showAndroidAd("level");
        } finally {
            UnityAds.setFill(true);
        }
        assertEquals("Advertisement loading failed.", ShadowToast.getTextOfLatestToast());

        // A URL on the game host loads inside the page, while the store URL leaves the page and
        // starts a VIEW intent.
        client.shouldOverrideUrlLoading(page, "https://webgame.example/level/2");
        assertEquals("https://webgame.example/level/2", lastUrl(page));
        client.shouldOverrideUrlLoading(page, "https://store.example/app");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://store.example/app", view.getDataString());

        assertRefusesABadCertificate(page);
        // Refusing the certificate does not open another dialog.
        assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());

        // Stores the balance and shows the message at once, then closes the dialog about 3.6
        // seconds later and clears the page field.
        game.totalBalance("30", "level", "Well done");
        assertEquals("30", WZManager.getTotalBalance());
        assertEquals("Well done", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        idleFor(3600);
        assertFalse(dialog.isShowing());
        assertNull(DialogWeb.mDialogWebView);

        // The twenty-second wait lets a new game page open; its `closeH5` dismisses the dialog
        // straight away.
        idleFor(21000);
        cashOutIcon().performClick();
        AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
        WZDialogJavascriptInterface again = bridge(DialogWeb.mDialogWebView);
        again.closeH5();
        assertFalse(second.isShowing());
    }

    @Test
    public void theBalancePagePlaysItsAdAndStoresTheBalance() throws Exception {
        AppActivity activity = launch(REFERRER);
        BalanceDialog.showWeb(activity);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        WebView page = BalanceDialog.mBalanceDialogWebView;
        WZActivityJavascriptInterface balance = bridge(page);
        // The balance page's ad reward arrives through its own script function,
        // `showAndroidBalanceAdReward`.
        balance.showAndroidBalanceAd();
        assertEquals("javascript:showAndroidBalanceAdReward('1')", lastUrl(page));
        balance.totalBalance("75");
        assertEquals("75", WZManager.getTotalBalance());
        assertEquals("$ 75", WZManager.textView.getText().toString());
        balance.androidToast("Cashed out");
        assertEquals("Cashed out", ShadowToast.getTextOfLatestToast());
        WebViewClient client = shadowOf(page).getWebViewClient();
        // The "#/Record" URL on the page's host loads in place; the other host leaves the page
        // unchanged and opens in a VIEW intent.
        client.shouldOverrideUrlLoading(page, "https://h5.example/#/Record");
        assertEquals("https://h5.example/#/Record", lastUrl(page));
        client.shouldOverrideUrlLoading(page, "https://other.example/");
        assertEquals("https://h5.example/#/Record", lastUrl(page));
        assertEquals("https://other.example/", shadowOf(activity).getNextStartedActivity().getDataString());
        // The page allows mixed content in compatibility mode.
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, page.getSettings().getMixedContentMode());
        balance.closeH5();
        assertFalse(dialog.isShowing());
        // The static page and activity fields are cleared only after the looper runs, so clearing
        // happens after the dismissal, not inside `closeH5`.
        idle();
        assertNull(BalanceDialog.mBalanceDialogWebView);
        assertNull(getStatic(BalanceDialog.class, "mActivity"));
    }

    @Test
    public void theIphonePageOpensFromItsIconAndGetsItsAdReward() throws Exception {
        launch(REFERRER);
        iphoneIcon().performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        WebView page = IphoneDialogWeb.mIphoneDialogWebView;
        assertEquals("https://h5.example/#/IPhone", lastUrl(page));
        IphoneWZDialogJavascriptInterface iphone = bridge(page);
        // The iPhone page gets its reward through `showAndroidIPhoneAdReward`.
        iphone.showAndroidIPhoneAd();
        assertEquals("javascript:showAndroidIPhoneAdReward('1')", lastUrl(page));
        assertRefusesABadCertificate(page);
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, page.getSettings().getMixedContentMode());
        iphone.closeH5();
        assertFalse(dialog.isShowing());
        idle();
        assertNull(IphoneDialogWeb.mIphoneDialogWebView);
    }

    @Test
    public void initialisingTheIconsAgainMovesTheBalanceTextsToTheNewIcons() throws Exception {
        AppActivity activity = launch(REFERRER);
        View cashOut = cashOutIcon();
        View share = shareIcon();
        // Re-initialising at new coordinates creates new icons, and each balance text moves to the
        // new icon.
        IconView.initIconView(activity, 20, 200, 0, 0);
        ShareIconView.initIconView(activity, 20, 440, 0, 0);
        assertNotSame(cashOut, cashOutIcon());
        assertNotSame(share, shareIcon());
    }

    @Test
    public void theSharePageSharesTextUpdatesItsBalanceAndGoesToTheBalancePage() throws Exception {
        AppActivity activity = launch(REFERRER);
        shareIcon().performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        WebView page = ShareDialogWeb.mShareDialogWebView;
        assertEquals("https://share.example/#/Invite", lastUrl(page));
        ShareDialogJavascriptInterface share = bridge(page);

        // Sharing starts a chooser whose wrapped intent carries the text.
        share.shareText("Join me");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Join me", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        share.shareBalance("3.5");
        assertEquals("3.5", WZManager.getShareBalance());
        assertEquals("$ 3.5", WZManager.textShareView.getText().toString());
        // This callback passes its argument through in double quotes, unlike the fixed '1' of the
        // other reward calls.
        ShareDialogWeb.showAndroidIPhoneAdRewardCallBack("5");
        assertEquals("javascript:showAndroidIPhoneAdReward(\"5\")", lastUrl(page));

        assertRefusesABadCertificate(page);

        // The share page can open the balance page, and closing the share page clears its field
        // after the looper runs.
        share.goToBalance();
        assertEquals("https://h5.example/#/Balance", lastUrl(BalanceDialog.mBalanceDialogWebView));
        share.closeH5();
        assertFalse(dialog.isShowing());
        idle();
        assertNull(ShareDialogWeb.mShareDialogWebView);
    }

    @Test
    public void withoutAnAdmobAdAReadyUnityAdRewardsThePageThatAskedForIt() throws Exception {
        AppActivity activity = launch(REFERRER);
        DialogWeb.showWeb(activity);
        IphoneDialogWeb.showWeb(activity);
        BalanceDialog.showWeb(activity);
        // With every rewarded ad gone, each helper falls back to a ready Unity ad; the iPhone
        // field is private, so it is cleared by reflection.
        AdUtils.sRewardedAd = null;
        setStatic(IphoneAdUtils.class, "sIphoneRewardedAd", null);
        WZActivityAdUtils.sWZRewardedAd = null;

        AdUtils.showReward(activity);
        assertEquals("javascript:showAndroidAdReward('1')", lastUrl(DialogWeb.mDialogWebView));
        // Each helper rewards only the page that asked: after the game reward the iPhone page
        // still shows its initial URL, and so on.
        assertEquals("https://h5.example/#/IPhone", lastUrl(IphoneDialogWeb.mIphoneDialogWebView));
        IphoneAdUtils.showReward(activity);
        assertEquals("javascript:showAndroidIPhoneAdReward('1')", lastUrl(IphoneDialogWeb.mIphoneDialogWebView));
        assertEquals("https://h5.example/#/Balance", lastUrl(BalanceDialog.mBalanceDialogWebView));
        WZActivityAdUtils.showReward(activity);
        assertEquals("javascript:showAndroidBalanceAdReward('1')", lastUrl(BalanceDialog.mBalanceDialogWebView));
    }

    @Test
    public void appLovinRewardsReachTheGameIphoneAndBalancePages() throws Exception {
        AppActivity activity = launch(REFERRER);
        DialogWeb.showWeb(activity);
        IphoneDialogWeb.showWeb(activity);
        BalanceDialog.showWeb(activity);
        // AppLovin needs initialising, and its posted work run, before the show calls reward.
        ApplovinAdUtils.initApplovin(activity);
        idle();

        ApplovinAdUtils.showLevel(activity);
        assertEquals("javascript:showAndroidAdReward('1')", lastUrl(DialogWeb.mDialogWebView));
        ApplovinAdUtils.showIhone(activity);
        assertEquals("javascript:showAndroidIPhoneAdReward('1')", lastUrl(IphoneDialogWeb.mIphoneDialogWebView));
        ApplovinAdUtils.showBalance(activity);
        assertEquals("javascript:showAndroidBalanceAdReward('1')", lastUrl(BalanceDialog.mBalanceDialogWebView));
        idle();
        // After the game page is sent "0" directly, another level ad still ends with the '1'
        // reward.
        DialogWeb.showAndroidAdRewardCallBack("0");
        ApplovinAdUtils.showLevel(activity);
        assertEquals("javascript:showAndroidAdReward('1')", lastUrl(DialogWeb.mDialogWebView));
    }

    @Test
    public void secondHelperShowsInterstitialsWithUnityFallbackAndTogglesItsBanner() throws Exception {
        AppActivity activity = launch(null);
        // Loading is asynchronous; after `idle` an interstitial is ready.
        Ads_2.loadAdmobInterstitial(activity);
        idle();
        assertNotNull(Ads_2.sInterstitialAd);
        // Showing consumes the ad, and the next idle loads a replacement.
        Ads_2.showAdmobInterstitial(activity);
        assertNull(Ads_2.sInterstitialAd);
        idle();
        assertNotNull(Ads_2.sInterstitialAd);

        // Records Unity placement starts to prove which fallback ran.
        List<String> unityStarts = Collections.synchronizedList(new ArrayList<>());
        UnityAds.addListener(new IUnityAdsListener() {
            public void onUnityAdsReady(String placementId) { }
            public void onUnityAdsStart(String placementId) { unityStarts.add(placementId); }
            public void onUnityAdsFinish(String placementId, UnityAds.FinishState state) { }
            public void onUnityAdsError(UnityAds.UnityAdsError error, String placementId) { }
        });
        // With no AdMob interstitial loaded, showing starts the Unity placement instead.
        Ads_2.sInterstitialAd = null;
        Ads_2.showAdmobInterstitial(activity);
        assertEquals(Collections.singletonList("andrchaye"), unityStarts);

        PowerManager power = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        // The process is reported as foreground and the screen as interactive.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = activity.getPackageName();
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        shadowOf(power).setIsInteractive(true);
        // The banner group starts GONE, and after the looper runs it holds one banner; hiding sets
        // INVISIBLE, not GONE.
        Ads_2.initBanner(activity);
        assertEquals(View.GONE, Ads_2.bannerGroup.getVisibility());
        idle();
        assertEquals(1, Ads_2.bannerGroup.getChildCount());
        Ads_2.showBanner(activity);
        assertEquals(View.VISIBLE, Ads_2.bannerGroup.getVisibility());
        Ads_2.hideBanner(activity);
        assertEquals(View.INVISIBLE, Ads_2.bannerGroup.getVisibility());

        // With the screen not interactive, initialising again leaves the group without a banner.
        shadowOf(power).setIsInteractive(false);
        Ads_2.initBanner(activity);
        idle();
        assertEquals(0, Ads_2.bannerGroup.getChildCount());
    }
}
