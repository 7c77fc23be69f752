/*
 * Coordinates interstitial and rewarded-video ads for native game code through two cache groups
 * per ad type. Group N of each type shares one AdmobAdapter. Static entry points post to the UI
 * thread, and init must run there before prepare or show, otherwise the groups are null and those
 * calls do nothing. Prepare calls made while AdmobAdapter reports it is initializing are parked in
 * queues. onAdmobInitCompleted replays them after 500 ms, interstitials first and videos 300 ms
 * later. Show tries group 1 and then group 2. Lifecycle events go to m_allSupportAds and then to
 * AdBanner.
 */
package Ads;

import Ads.core.SupportAd;

import Ads.sdk.AdmobAdapter;
import Ads.sdk.IronSourceInit;
import Ads.sdk.UnityConsent;

import android.content.Context;
import android.os.Build;
import android.os.Handler;

import java.util.ArrayList;

import org.cocos2dx.cpp.AppActivity;

public class AdManager {
    public static native void jniAdInterstitialDidCache(int target);
    public static native void jniAdInterstitialDidDismiss(int target);
    public static native void jniAdInterstitialDidShow(int target);
    public static native void jniAdVideoCompleted(int target);
    public static native void jniAdVideoDidCache(int target);
    public static native void jniAdVideoDidCacheFailed();
    public static native void jniAdVideoDidDismiss(int target);
    public static native void jniAdVideoDidShow(int target);
    public static native void jniAdVideoDidShowFailed(int target);

    private static final Object __shareAdManagerLock = new Object();
    private static AdManager __sharedAdManagerInstance;
    public static AdManager sharedInstance() {
        synchronized (AdManager.__shareAdManagerLock) {
            if (AdManager.__sharedAdManagerInstance == null) {
                AdManager.__sharedAdManagerInstance = new AdManager();
            }
            return AdManager.__sharedAdManagerInstance;
        }
    }
    /**
     * Hops to the UI thread and returns if no manager exists. Otherwise it schedules initCompleted
     * 500 ms later on the main looper. The delayed runnable reads the static field when it runs,
     * outside the lock.
     */
    public static void onAdmobInitCompleted() {
        AppActivity.sharedInstance().runOnUiThread(
                new Runnable(){
                    @Override
                    public void run() {
                        synchronized (AdManager.__shareAdManagerLock) {
                            if (AdManager.__sharedAdManagerInstance == null) {
                                return;
                            }
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    AdManager.__sharedAdManagerInstance.initCompleted();
                                }
                            }, 500);
                        }
                    }
                }
        );
    }
    /**
     * Returns early when no manager exists, which also skips AdBanner.onPause. The same holds for
     * resume and destroy below.
     */
    public static void onPause(Context context) {
        synchronized (AdManager.__shareAdManagerLock) {
            if (AdManager.__sharedAdManagerInstance == null) {
                return;
            }
            AdManager.__sharedAdManagerInstance.pause(context);
        }
        AdBanner.onPause(context);
    }
    public static void onResume(Context context) {
        synchronized (AdManager.__shareAdManagerLock) {
            if (AdManager.__sharedAdManagerInstance == null) {
                return;
            }
            AdManager.__sharedAdManagerInstance.resume(context);
        }
        AdBanner.onResume(context);
    }
    public static void onDestroy(Context context) {
        synchronized (AdManager.__shareAdManagerLock) {
            if (AdManager.__sharedAdManagerInstance == null) {
                return;
            }
            AdManager.__sharedAdManagerInstance.destroy(context);
        }
        AdBanner.onDestroy(context);
    }
    /**
     * Returns true only on API 27 when Build.DEVICE contains one of the listed substrings. Any
     * exception gives false. AdBanner.showBanner consults this check too.
     */
    static public boolean isAdDisable() {
        try {
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1) {
                String device = Build.DEVICE;
                if (device != null) {
                    if (device.contains("HWDRA-MG") ||  device.contains("U683CL") ||  device.contains("HWCAG-L6737M")) {
                        return true;
                    }
                }
            }
        } catch (Exception exception) {}
        return false;
    }

    /**
     * Set before the disable check, so init runs only once even on disabled devices, where the
     * groups stay null.
     */
    private boolean m_isInit = false;
    private ArrayList<SupportAd> m_allSupportAds = null;
    private InterstitialCache m_interstitialGroup1 = null;
    private InterstitialCache m_interstitialGroup2 = null;
    private VideoCache m_videoGroup1 = null;
    private VideoCache m_videoGroup2 = null;

    /**
     * One mute flag covers every queued group, so the last prepare call made during initialization
     * decides it.
     */
    private boolean m_interstitialPrepareIsMute = false;
    private ArrayList<InterstitialCache> m_interstitialPrepareQueue = new ArrayList<>();
    private boolean m_videoPrepareIsMute = false;
    private ArrayList<VideoCache> m_videoPrepareQueue = new ArrayList<>();

    /**
     * Interstitials are replayed first. Video replay waits 300 ms when any interstitial was run,
     * otherwise it starts immediately.
     */
    private void initCompleted() {
        if (checkInterstitialPrepareQueue()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkVideoPrepareQueue();
                }
            }, 300);
        } else {
            checkVideoPrepareQueue();
        }
    }

    // Runs the queued requests, each one 100 ms after the previous.
    private boolean checkInterstitialPrepareQueue() {
        boolean isDelayed = false;
        try {
            if (m_interstitialPrepareQueue.size() > 0) {
                long delayTime = 0;
                for (final InterstitialCache cache  : m_interstitialPrepareQueue) {
                    if (delayTime > 0) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The mute flag is read when the runnable fires, not when it is
                                // scheduled.
                                cache.advanceQueue(m_interstitialPrepareIsMute);
                            }
                        }, delayTime);
                    } else {
                        cache.advanceQueue(m_interstitialPrepareIsMute);
                    }
                    delayTime += 100;
                    isDelayed = true;
                }
                // Clearing does not cancel already-scheduled runnables, because each holds its own
                // cache reference.
                m_interstitialPrepareQueue.clear();
            }
        } catch (Exception exception) {}
        // True whenever the queue had at least one entry, which makes initCompleted delay the
        // video replay.
        return isDelayed;
    }
    /**
     * Same replay pattern as for interstitials, spacing the groups 100 ms apart, but it returns
     * nothing.
     */
    private void checkVideoPrepareQueue() {
        try {
            if (m_videoPrepareQueue.size() > 0) {
                long delayTime = 0;
                for (final VideoCache cache  : m_videoPrepareQueue) {
                    if (delayTime > 0) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                cache.advanceQueue(m_videoPrepareIsMute);
                            }
                        }, delayTime);
                    } else {
                        cache.advanceQueue(m_videoPrepareIsMute);
                    }
                    delayTime += 100;
                }
                m_videoPrepareQueue.clear();
            }
        } catch (Exception exception) {}
    }

    public void destroy(Context context) {
        if (m_allSupportAds != null && m_allSupportAds.size() > 0) {
            for (SupportAd ad : m_allSupportAds) {
                ad.destroy(context);
            }
        }
    }
    /**
     * Runs the consent setup and both SDK initializations before building the groups. Each
     * AdmobAdapter is added to both the interstitial and the video group of its pair.
     */
    public void init(int gameTarget) {
        if (m_isInit) {
            return;
        }
        m_isInit = true;
        if (isAdDisable()) {
            return;
        }

        UnityConsent.setGdprConsent(gameTarget);
        IronSourceInit.initialize(gameTarget);
        AdmobAdapter.initialize(gameTarget);

        m_interstitialGroup1 = new InterstitialCache(gameTarget);
        m_videoGroup1 = new VideoCache(gameTarget);

        m_interstitialGroup2 = new InterstitialCache(gameTarget);
        m_videoGroup2 = new VideoCache(gameTarget);

        AdmobAdapter admob1 = new AdmobAdapter();
        m_interstitialGroup1.addAd(admob1);
        m_videoGroup1.addAd(admob1);

        AdmobAdapter admob2 = new AdmobAdapter();
        m_interstitialGroup2.addAd(admob2);
        m_videoGroup2.addAd(admob2);

        // An empty list, which the pause, resume and destroy loops iterate.
        m_allSupportAds = new ArrayList<>();
    }
    /**
     * Group 2 is checked only when group 1 has nothing ready. Before init both are null and the
     * result is false.
     */
    public boolean isAdVideoCached() {
        boolean cached = m_videoGroup1 != null ? m_videoGroup1.hasReadyAd() : false;
        if (!cached) {
            cached = m_videoGroup2 != null ? m_videoGroup2.hasReadyAd() : false;
        }
        return cached;
    }
    public boolean isInterstitialReady() {
        boolean ready = m_interstitialGroup1 != null ? m_interstitialGroup1.hasReadyAd() : false;
        if (!ready) {
            ready = m_interstitialGroup2 != null ? m_interstitialGroup2.hasReadyAd() : false;
        }
        return ready;
    }

    public void pause(Context context) {
        if (m_allSupportAds != null && m_allSupportAds.size() > 0) {
            for (SupportAd ad : m_allSupportAds) {
                ad.pause(context);
            }
        }
    }

    /**
     * While AdMob initializes, the queue is cleared and refilled with both groups, so repeated
     * calls never queue a group twice; only the latest mute value is kept.
     */
    public void prepareAdVideo(final boolean mute) {
        if (isAdDisable()) {
            return;
        }

        if (AdmobAdapter.isInitializing()) {
            try {
                if (m_videoPrepareQueue != null && m_videoPrepareQueue.size() > 0 ) {
                    m_videoPrepareQueue.clear();
                }
                if (m_videoGroup1 != null && m_videoPrepareQueue != null) {
                    m_videoPrepareQueue.add(m_videoGroup1);
                }
                if (m_videoGroup2 != null && m_videoPrepareQueue != null) {
                    m_videoPrepareQueue.add(m_videoGroup2);
                }
                m_videoPrepareIsMute = mute;
            } catch (Exception exception) {}
            return;
        }
        // With both groups present, group 1 advances now and group 2 after 100 ms. If group 1 is
        // null, group 2 advances immediately.
        long delayTime = 0;
        if (m_videoGroup1 != null) {
            m_videoGroup1.advanceQueue(mute);
            delayTime += 100;
        }
        if (m_videoGroup2 != null) {
            if (delayTime > 0) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        m_videoGroup2.advanceQueue(mute);
                    }
                }, delayTime);
            } else {
                m_videoGroup2.advanceQueue(mute);
            }
        }
    }
    /**
     * Same flow as prepareAdVideo, using the interstitial queue and groups.
     */
    public void prepareInterstitial(final boolean mute) {
        if (isAdDisable()) {
            return;
        }

        if (AdmobAdapter.isInitializing()) {
            try {
                if (m_interstitialPrepareQueue != null && m_interstitialPrepareQueue.size() > 0 ) {
                    m_interstitialPrepareQueue.clear();
                }
                if (m_interstitialGroup1 != null && m_interstitialPrepareQueue != null) {
                    m_interstitialPrepareQueue.add(m_interstitialGroup1);
                }
                if (m_interstitialGroup2 != null && m_interstitialPrepareQueue != null) {
                    m_interstitialPrepareQueue.add(m_interstitialGroup2);
                }
                m_interstitialPrepareIsMute = mute;
            } catch (Exception exception) {}
            return;
        }
        long delayTime = 0;
        if (m_interstitialGroup1 != null) {
            m_interstitialGroup1.advanceQueue(mute);
            delayTime += 100;
        }
        if (m_interstitialGroup2 != null) {
            if (delayTime > 0) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        m_interstitialGroup2.advanceQueue(mute);
                    }
                }, delayTime);
            } else {
                m_interstitialGroup2.advanceQueue(mute);
            }
        }
    }

    public void resume(Context context) {
        if (m_allSupportAds != null && m_allSupportAds.size() > 0) {
            for (SupportAd ad : m_allSupportAds) {
                ad.resume(context);
            }
        }
    }

    /**
     * Group 2 is tried only when group 1 reports it did not show, and group 2's result is not
     * checked.
     */
    public void showAdVideo(boolean mute) {
        boolean showed = m_videoGroup1 != null ? m_videoGroup1.showAd(mute) : false;
        if (!showed) {
            if (m_videoGroup2 != null) {
                m_videoGroup2.showAd(mute);
            }
        }
    }
    public void showInterstitial(boolean mute) {
        boolean showed = m_interstitialGroup1 != null ? m_interstitialGroup1.showAd(mute) : false;
        if (!showed) {
            if (m_interstitialGroup2 != null) {
                m_interstitialGroup2.showAd(mute);
            }
        }
    }

    /**
     * Posting to the UI thread also means the no-argument Handlers created later in init, prepare
     * and replay use the main looper.
     */
    static public void staticInit(final int gameTarget) {
        AppActivity.sharedInstance().runOnUiThread(
                new Runnable(){
                    @Override
                    public void run() {
                        sharedInstance().init(gameTarget);
                    }
                }
        );
    }
    /**
     * Runs on the caller's thread without posting to the UI thread.
     */
    static public boolean staticIsAdVideoCached() {
        return sharedInstance().isAdVideoCached();
    }
    static public void staticPrepareAdVideo(final boolean mute) {
        AppActivity.sharedInstance().runOnUiThread(
                new Runnable(){
                    @Override
                    public void run() {
                        sharedInstance().prepareAdVideo(mute);
                    }
                }
        );
    }
    static public void staticPrepareInterstitial(final boolean mute) {
        AppActivity.sharedInstance().runOnUiThread(
                new Runnable(){
                    @Override
                    public void run() {
                        sharedInstance().prepareInterstitial(mute);
                    }
                }
        );
    }
    /**
     * Readiness is checked on the calling thread and the show is posted. The returned value
     * reflects the state at check time, not the outcome of the posted show.
     */
    static public boolean staticShowAdVideo(final boolean mute) {
        boolean cached = sharedInstance().isAdVideoCached();
        AppActivity.sharedInstance().runOnUiThread(
                new Runnable(){
                    @Override
                    public void run() {
                        sharedInstance().showAdVideo(mute);
                    }
                }
        );
        return cached;
    }
    /**
     * Follows the same check-then-post pattern as staticShowAdVideo, for interstitials.
     */
    static public boolean staticShowInterstitial(final boolean mute) {
        boolean ready = sharedInstance().isInterstitialReady();
        AppActivity.sharedInstance().runOnUiThread(
                new Runnable(){
                    @Override
                    public void run() {
                        sharedInstance().showInterstitial(mute);
                    }
                }
        );
        return ready;
    }
}
