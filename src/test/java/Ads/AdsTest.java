/*
 * Robolectric tests of the ad layer: AdManager's prepare/show flow, the rewarded-video and
 * interstitial groups, AdmobAdapter's reload and expiry rules, InterstitialCache's fallback, and
 * AdBanner's display, locking and lifecycle. Each test starts from a freshly launched AppActivity,
 * with the ad singletons and the Admob init flags reset through reflection. Results are read from
 * the native calls NativeGame records and from ShadowLog tags, after idle or idleFor lets queued
 * main-thread work and delays run. Several tests depend on the order of those native calls, not
 * just their presence.
 */
package Ads;

import Ads.core.Interstitial;
import Ads.core.RewardedVideo;
import Ads.core.VideoListener;
import Ads.sdk.AdmobAdapter;
import Ads.sdk.IronSourceInit;
import Ads.sdk.UnityConsent;

import Global.GlobalConfig;

import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;

import host.Host;
import host.NativeGame;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import static host.Probe.getStatic;
import static host.Probe.idle;
import static host.Probe.idleFor;
import static host.Probe.nativeCalls;
import static host.Probe.setStatic;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /**
     * The 10 is the value passed to AdManager.staticInit, which the tests expect back in every
     * AdManager callback.
     */
    private static final String VIDEO_CACHED = "native <- AdManager.jniAdVideoDidCache(10)";
    private static final String INTERSTITIAL_CACHED = "native <- AdManager.jniAdInterstitialDidCache(10)";

    private ActivityController<AppActivity> controller;

    /**
     * Nulls the AdManager and AdBanner instances and clears Admob's initialized and initializing
     * flags, so each test rebuilds them from scratch. The recorded calls are cleared after idle,
     * so calls made during launch don't count.
     */
    @Before
    public void launchWithNewAds() throws Exception {
        controller = Host.launch();
        setStatic(AdManager.class, "__sharedAdManagerInstance", null);
        setStatic(AdBanner.class, "__sharedAdBannerInstance", null);
        setStatic(AdmobAdapter.class, "initialized", false);
        setStatic(AdmobAdapter.class, "initializing", false);
        idle();
        NativeGame.clearCalls();
    }

    /**
     * Creates the AdManager with the id 10 and lets its queued setup run before the test
     * continues.
     */
    private static void initAds() {
        AdManager.staticInit(10);
        idle();
    }

    /**
     * Walks the direct children of the content view and returns the AdView wrapped as the first
     * child of one of them. Returns null when no banner has been added.
     */
    private AdView bannerView() {
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            if (child instanceof ViewGroup && ((ViewGroup) child).getChildCount() > 0 && ((ViewGroup) child).getChildAt(0) instanceof AdView)
                return (AdView) ((ViewGroup) child).getChildAt(0);
        }
        return null;
    }

    /**
     * Asserts are checked before idle, so consent must be logged synchronously inside staticInit.
     * Both prepares are asked while Admob is still initialising. After idle no AdManager callback
     * has arrived yet; after 1000 ms both cache callbacks have, so the early prepares were kept
     * rather than dropped. The consent and IronSource flags are reset so that consent is sent
     * again in this test.
     */
    @Test
    public void setupSendsConsentAndRunsThePreparesAskedWhileAdmobInitialises() throws Exception {
        setStatic(UnityConsent.class, "consentSent", false);
        setStatic(IronSourceInit.class, "initialized", false);
        ShadowLog.clear();

        AdManager.staticInit(10);
        AdManager.staticPrepareAdVideo(false);
        AdManager.staticPrepareInterstitial(false);
        assertTrue(AdmobAdapter.isInitializing());
        assertTrue(ShadowLog.getLogsForTag("UnityAds").get(0).msg.contains("\"gdpr.consent\":true"));
        assertEquals("setConsent true", ShadowLog.getLogsForTag("IronSource").get(0).msg);

        idle();
        assertTrue(nativeCalls("AdManager").isEmpty());
        idleFor(1000);
        assertTrue(NativeGame.calls().contains(VIDEO_CACHED));
        assertTrue(NativeGame.calls().contains(INTERSTITIAL_CACHED));
    }

    /**
     * With nothing prepared, show returns false. After one prepare, a show gives exactly show,
     * dismiss and then a new cache callback, in that order, because a dismiss starts the next
     * load.
     */
    @Test
    public void interstitialShowsAfterAPrepareAndLoadsAgainAfterTheDismiss() {
        initAds();
        assertFalse(AdManager.staticShowInterstitial(false));
        idle();
        AdManager.staticPrepareInterstitial(false);
        idleFor(1000);
        assertTrue(NativeGame.calls().contains(INTERSTITIAL_CACHED));

        NativeGame.clearCalls();
        assertTrue(AdManager.staticShowInterstitial(false));
        idle();
        assertEquals(Arrays.asList("native <- AdManager.jniAdInterstitialDidShow(10)",
                "native <- AdManager.jniAdInterstitialDidDismiss(10)", INTERSTITIAL_CACHED), nativeCalls("AdManager"));
    }

    /**
     * Uses a bare adapter, without AdManager. The second ad loads while the first is still on
     * screen. The first ad's late dismissal must not clear the ready state of the ad that loaded
     * after it.
     */
    @Test
    public void anInterstitialLoadedWhileTheShownOneIsOnScreenOutlivesItsDismissal() {
        AdmobAdapter adapter = new AdmobAdapter();
        adapter.prepareInterstitial(false);
        idle();
        assertTrue(adapter.showInterstitial(false));
        adapter.prepareInterstitial(false);
        idle();
        // The shown ad's dismissal arrives after the next ad has loaded.
        adapter.onInterstitialDismissed();
        assertTrue(adapter.isInterstitialReady());
    }

    /**
     * Only the first three callbacks are compared: show, completed and dismiss, in that order. Any
     * later call, such as a reload, is ignored by the check.
     */
    @Test
    public void rewardedVideoCachesShowsCompletesAndDismisses() {
        initAds();
        AdManager.staticPrepareAdVideo(true);
        idleFor(1000);
        assertTrue(NativeGame.calls().contains(VIDEO_CACHED));
        assertTrue(AdManager.staticIsAdVideoCached());

        NativeGame.clearCalls();
        assertTrue(AdManager.staticShowAdVideo(false));
        idle();
        List<String> calls = nativeCalls("AdManager");
        assertEquals(Arrays.asList("native <- AdManager.jniAdVideoDidShow(10)", "native <- AdManager.jniAdVideoCompleted(10)",
                "native <- AdManager.jniAdVideoDidDismiss(10)"), calls.subList(0, 3));
    }

    /**
     * An empty unit id makes every queued load fail. Exactly two failure callbacks are expected,
     * each without the id argument. The finally block sets the id field to null whatever the
     * outcome.
     */
    @Test
    public void anEmptyVideoUnitIdFailsEveryQueuedVideo() throws Exception {
        setStatic(GlobalConfig.class, "kAdmobVideoID", "");
        try {
            initAds();
            AdManager.staticPrepareAdVideo(false);
            idleFor(1000);
            assertEquals(2, NativeGame.calls().stream().filter("native <- AdManager.jniAdVideoDidCacheFailed()"::equals).count());
            assertFalse(AdManager.staticIsAdVideoCached());
        } finally {
            setStatic(GlobalConfig.class, "kAdmobVideoID", null);
        }
    }

    /**
     * The first banner callback carries the height in parentheses; the regex keeps that text so it
     * can be parsed and checked to be above zero. Dismissing hides the view (INVISIBLE) but keeps
     * it in the layout, so bannerView still finds it and a second show can reuse it.
     */
    @Test
    public void bannerShowsWithItsHeightDismissesAndAnnouncesAgain() {
        AdBanner.staticShowBanner();
        idle();
        List<String> calls = nativeCalls("AdBanner");
        assertEquals(2, calls.size());
        assertTrue(calls.get(0).startsWith("native <- AdBanner.jniAdBannerDidGetHeight("));
        assertTrue(Float.parseFloat(calls.get(0).replaceAll(".*\\((.*)\\)", "$1")) > 0);
        assertEquals("native <- AdBanner.jniAdBannerWillDisplay()", calls.get(1));
        assertTrue(AdBanner.staticIsBannerDisplaying());
        assertEquals(View.VISIBLE, bannerView().getVisibility());

        NativeGame.clearCalls();
        AdBanner.staticDismissBanner();
        idle();
        assertEquals(Arrays.asList("native <- AdBanner.jniAdBannerWillDismiss()"), nativeCalls("AdBanner"));
        assertFalse(AdBanner.staticIsBannerDisplaying());
        assertEquals(View.INVISIBLE, bannerView().getVisibility());

        NativeGame.clearCalls();
        AdBanner.staticShowBanner();
        idle();
        assertTrue(nativeCalls("AdBanner").contains("native <- AdBanner.jniAdBannerWillDisplay()"));
        assertTrue(AdBanner.staticIsBannerDisplaying());
    }

    /**
     * The main thread holds the instance lock, so the query thread blocks on it; the loop polls
     * every 5 ms until the thread is BLOCKED. A second thread then takes the display lock and must
     * finish within two seconds. That proves the waiting query holds no display lock. Leaving the
     * synchronized block lets the query finish before join.
     */
    @Test
    public void aDisplayQueryWaitingForTheInstanceLockHoldsNoDisplayLock() throws Exception {
        Object instanceLock = getStatic(AdBanner.class, "__shareAdBannerLock");
        Object displayLock = getStatic(AdBanner.class, "__adBannerDidDisplayLock");
        Thread query = new Thread(AdBanner::staticIsBannerDisplaying);
        Thread destroy = new Thread(() -> {
            synchronized (displayLock) {
            }
        });
        synchronized (instanceLock) {
            query.start();
            while (query.getState() != Thread.State.BLOCKED)
                Thread.sleep(5);
            destroy.start();
            destroy.join(2000);
            assertFalse(destroy.isAlive());
        }
        query.join();
    }

    /**
     * One pause/resume/pause/destroy cycle must reach the AdView in that order. IronSource sees
     * only the pauses and the resume, because AppActivity forwards no destroy to it. After destroy
     * the banner reports not displaying, and a new activity can show a new banner.
     */
    @Test
    public void lifecycleReachesTheBannerAndIronSourceAndDestroyDropsTheBanner() throws Exception {
        initAds();
        AdBanner.staticShowBanner();
        idle();
        ShadowLog.clear();
        controller.pause();
        controller.resume();
        controller.pause().stop().destroy();
        assertEquals(Arrays.asList("pause", "resume", "pause", "destroy"),
                ShadowLog.getLogsForTag("AdView").stream().map(l -> l.msg).collect(java.util.stream.Collectors.toList()));
        assertEquals(Arrays.asList("onPause", "onResume", "onPause"),
                ShadowLog.getLogsForTag("IronSource").stream().map(l -> l.msg).collect(java.util.stream.Collectors.toList()));
        assertFalse(AdBanner.staticIsBannerDisplaying());

        controller = Host.launch();
        NativeGame.clearCalls();
        AdBanner.staticShowBanner();
        idle();
        assertNotNull(bannerView());
        assertTrue(nativeCalls("AdBanner").contains("native <- AdBanner.jniAdBannerWillDisplay()"));
    }

    /**
     * Clock at 0 min: load; at 1 min: within two minutes of the last request, so no new one; at 3
     * min: a new request. All three calls return true, but only two cache callbacks arrive.
     */
    @Test
    public void aPrepareWithinTwoMinutesSendsNoNewRequest() {
        AdmobAdapter adapter = new AdmobAdapter();
        int[] loads = {0};
        adapter.setVideoListener(new CountingVideoListener() {
            @Override
            public void onVideoCached(RewardedVideo ad) {
                loads[0]++;
            }
        });
        assertTrue(adapter.prepareVideo(false));
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        assertTrue(adapter.prepareVideo(false));
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        assertTrue(adapter.prepareVideo(false));
        idle();
        assertEquals(2, loads[0]);
    }

    /**
     * Both ads are ready right after loading. 51 minutes later both report not ready, and both
     * shows return false instead of showing a stale ad.
     */
    @Test
    public void anAdLoadedOverFiftyMinutesAgoIsNotReadyAndNotShown() {
        AdmobAdapter adapter = new AdmobAdapter();
        adapter.setVideoListener(new CountingVideoListener());
        adapter.prepareVideo(false);
        adapter.prepareInterstitial(false);
        idle();
        assertTrue(adapter.isVideoReady());
        assertTrue(adapter.isInterstitialReady());

        ShadowSystemClock.advanceBy(Duration.ofMinutes(51));
        assertFalse(adapter.isVideoReady());
        assertFalse(adapter.isInterstitialReady());
        assertFalse(adapter.showVideo(false));
        assertFalse(adapter.showInterstitial(false));
    }

    /**
     * The first show uses group 1's video, which starts it loading again. The second show can only
     * succeed through group 2. After that nothing is cached, and two show callbacks are recorded.
     */
    @Test
    public void groupTwoShowsWhenGroupOneHasNothingReady() {
        initAds();
        AdManager.staticPrepareAdVideo(false);
        idleFor(1000);
        NativeGame.clearCalls();

        assertTrue(AdManager.staticShowAdVideo(false));
        // Group 1 is loading again; only group 2 has a video now.
        assertTrue(AdManager.staticShowAdVideo(false));
        assertFalse(AdManager.staticIsAdVideoCached());
        idle();
        assertEquals(2, NativeGame.calls().stream().filter("native <- AdManager.jniAdVideoDidShow(10)"::equals).count());
    }

    @Test
    public void aFailedInterstitialLoadMovesOnToTheNextAd() {
        AdmobAdapter failing = new AdmobAdapter() {
            {
                interstitialId = "";
            }
        };
        AdmobAdapter filling = new AdmobAdapter();
        InterstitialCache cache = new InterstitialCache(10);
        cache.addAd(failing);
        cache.addAd(filling);
        cache.advanceQueue(false);
        idle();
        assertFalse(failing.isInterstitialReady());
        assertTrue(filling.isInterstitialReady());
        assertTrue(cache.hasReadyAd());
        assertTrue(NativeGame.calls().contains(INTERSTITIAL_CACHED));
    }

    /**
     * Empty implementations of every callback, so a test overrides only the one it counts.
     */
    private static class CountingVideoListener extends VideoListener {
        @Override
        public void onVideoCompleted(RewardedVideo ad) {
        }

        @Override
        public void onVideoDismissed(RewardedVideo ad) {
        }

        @Override
        public void onVideoCached(RewardedVideo ad) {
        }

        @Override
        public void onVideoShown(RewardedVideo ad) {
        }

        @Override
        public void onVideoCacheFailed(RewardedVideo ad) {
        }

        @Override
        public void onVideoShowFailed(RewardedVideo ad) {
        }
    }
}
