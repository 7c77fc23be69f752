/*
 * Wraps Google Mobile Ads interstitial and rewarded ads behind both source interfaces, with one
 * load at a time per format. A prepare call starts an SDK load when nothing usable is held. The
 * load callbacks record the ad and its load time and notify the listener, normally a cache. A show
 * call hands the loaded ad to the SDK with full-screen callbacks that route back to the on
 * methods, which update state and forward to the listener. A request unanswered after two minutes
 * counts as timed out, and a loaded ad older than fifty minutes counts as stale and is discarded.
 */
package Ads.sdk;

import Ads.AdManager;
import Ads.core.Interstitial;
import Ads.core.InterstitialListener;
import Ads.core.RewardedVideo;
import Ads.core.VideoListener;

import Global.GlobalConfig;

import android.os.Build;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import org.cocos2dx.cpp.AppActivity;

public class AdmobAdapter implements Interstitial, RewardedVideo
{

	/**
	 * Set by the SDK's completion callback; initializing covers the time between the start call
	 * and that callback.
	 */
	private static boolean initialized = false;
	private static boolean initializing = false;
	private final static Object initLock = new Object();

	protected String interstitialId = null;
	/**
	 * Guards interstitialReady and interstitialLoadedAt; the other interstitial fields are written
	 * without it.
	 */
	private final Object interstitialLock = new Object();
	private boolean interstitialReady = false;
	private boolean interstitialShowing = false;
	/**
	 * Time the current load was requested, in milliseconds, or 0 when none is in flight.
	 */
	private long interstitialRequestedAt = 0;
	/**
	 * When the held ad finished loading; the stale check measures from here.
	 */
	private long interstitialLoadedAt = 0;
	private InterstitialAd interstitialAd = null;
	private InterstitialListener interstitialListener = null;

	protected String videoId = null;
	private final Object videoLock = new Object();
	private boolean videoLoaded = false;
	private long videoRequestedAt = 0;
	private long videoLoadedAt = 0;
	/**
	 * Reward and close can arrive in either order; onVideoCompleted fires once both have been
	 * seen, and then both reset.
	 */
	private boolean videoRewardEarned = false;
	private boolean videoClosed = false;
	/**
	 * pendingVideo is loaded but not yet shown; showVideo moves it to shownVideo.
	 */
	private RewardedAd pendingVideo = null;
	private RewardedAd shownVideo = null;
	private VideoListener videoListener = null;

	/**
	 * Returns at once when the SDK is already started or starting. On Android 8.1 (API level 27,
	 * O_MR1) the SDK start call runs on a new thread; on other versions it runs on the caller's
	 * thread. Either way the completion callback sets initialized, clears initializing and calls
	 * AdManager.onAdmobInitCompleted.
	 */
	public static void initialize(int adType)
	{
		if(initialized || initializing)
			return;
		synchronized(initLock)
		{
			initializing = true;
		}
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1)
		{
			Thread thr = new Thread(new Runnable()
			{
				public void run()
				{
					MobileAds.initialize(AppActivity.sharedInstance(), new OnInitializationCompleteListener()
					{
						@Override
						public void onInitializationComplete(InitializationStatus initializationStatus)
						{
							synchronized(initLock)
							{
								initialized = true;
								initializing = false;
							}
							AdManager.onAdmobInitCompleted();
						}
					});
				}
			});
			thr.start();
		}
		else
		{
			MobileAds.initialize(AppActivity.sharedInstance(), new OnInitializationCompleteListener()
			{
				@Override
				public void onInitializationComplete(InitializationStatus initializationStatus)
				{
					initialized = true;
					initializing = false;
					AdManager.onAdmobInitCompleted();
				}
			});
		}
	}

	public static boolean isInitializing()
	{
		return initializing;
	}

	@Override
	public int getVideoAdType()
	{
		// Both formats report 10, which the caches pass to the native side.
		return 10;
	}

	@Override
	public int getInterstitialAdType()
	{
		return 10;
	}

	// logging is disabled
	private void log(String txt)
	{
	}

	/**
	 * If the reward already came, completion is sent before dismissal and shownVideo is released;
	 * otherwise videoClosed waits for a later reward. Dismissal is always forwarded, which lets
	 * the cache move to the next load.
	 */
	public void onVideoDismissed()
	{
		log("onVideoAdClosed");
		videoClosed = true;
		if(videoRewardEarned)
		{
			videoRewardEarned = false;
			videoClosed = false;
			if(videoListener != null)
				videoListener.onVideoCompleted(this);
			shownVideo = null;
		}
		if(videoListener != null)
			videoListener.onVideoDismissed(this);
	}

	/**
	 * Counterpart of onVideoDismissed: completes at once if the ad was already closed.
	 */
	public void onVideoEarnedReward(RewardItem rewardItem)
	{
		log("onVideoAdEarnedReward");
		videoRewardEarned = true;
		if(videoClosed)
		{
			videoRewardEarned = false;
			videoClosed = false;
			if(videoListener != null)
				videoListener.onVideoCompleted(this);
			shownVideo = null;
		}
	}

	public void onVideoFailedToLoad(LoadAdError adError)
	{
		log("onVideoAdFailedToLoad:" + adError.toString());
		// Clearing the request time lets the next prepare start a fresh load at once.
		pendingVideo = null;
		videoRequestedAt = 0;
		synchronized(videoLock)
		{
			videoLoaded = false;
			videoLoadedAt = 0;
		}
		if(videoListener != null)
			videoListener.onVideoCacheFailed(this);
	}

	public void onVideoFailedToShow(AdError adError)
	{
		log("onVideoAdFailedToShow");
		if(videoListener != null)
			videoListener.onVideoShowFailed(this);
	}

	public void onVideoLoaded(RewardedAd rewardedAd)
	{
		log("onVideoAdLoaded：" + rewardedAd.getResponseInfo().getMediationAdapterClassName());
		pendingVideo = rewardedAd;
		videoRequestedAt = 0;
		synchronized(videoLock)
		{
			videoLoaded = true;
			// Load time for the 50-minute stale check.
			videoLoadedAt = System.currentTimeMillis();
		}
		if(videoListener != null)
			videoListener.onVideoCached(this);
	}

	public void onVideoShown()
	{
		log("onVideoAdShowed");
		if(videoListener != null)
			videoListener.onVideoShown(this);
	}

	public String getVideoId()
	{
		if(videoId == null)
			videoId = GlobalConfig.getAdmobVideoID();
		return videoId;
	}

	@Override
	public void setVideoListener(VideoListener listener)
	{
		videoListener = listener;
	}

	@Override
	public boolean isInterstitialLoadTimedOut()
	{
		// The limit is 2*60*1000 = 120000 ms. A true result also clears interstitialRequestedAt,
		// so it is reported once: a request made 130 s ago gives true, then false on the next
		// call.
		try
		{
			if(interstitialRequestedAt > 0)
			{
				if(System.currentTimeMillis()-interstitialRequestedAt > 2*60*1000)
				{
					interstitialRequestedAt = 0;
					return true;
				}
			}
		}
		catch(Exception e)
		{
		}
		return false;
	}

	@Override
	public boolean isVideoLoadTimedOut()
	{
		try
		{
			// Same 120000 ms rule as the interstitial check, also reported once.
			if(videoRequestedAt > 0)
			{
				if(System.currentTimeMillis()-videoRequestedAt > 2*60*1000)
				{
					videoRequestedAt = 0;
					return true;
				}
			}
		}
		catch(Exception e)
		{
		}
		return false;
	}

	/**
	 * Ready means loaded, held and not stale.
	 */
	@Override
	public boolean isVideoReady()
	{
		synchronized(videoLock)
		{
			if((!videoLoaded) || pendingVideo == null || isVideoStale())
				return false;
		}
		return true;
	}

	/**
	 * Returns true once the SDK show call is made; the outcome comes later through the callbacks.
	 * A stale ad is dropped with false, so a later prepare loads a new one. Ready state is cleared
	 * before showing so the same ad is not shown twice.
	 */
	@Override
	public boolean showVideo(boolean mute)
	{
		try
		{
			if(pendingVideo != null)
			{
				if(isVideoStale())
				{
					pendingVideo = null;
					synchronized(videoLock)
					{
						videoLoaded = false;
						videoLoadedAt = 0;
					}
					return false;
				}
				synchronized(videoLock)
				{
					videoLoaded = false;
					videoLoadedAt = 0;
				}
				// Reset here so a reward or close from an earlier ad cannot complete this one.
				videoRewardEarned = false;
				videoClosed = false;
				// App volume is 0 when muted and 1 otherwise.
				MobileAds.setAppVolume(mute ? 0 : 1);
				pendingVideo.setFullScreenContentCallback(new FullScreenContentCallback()
				{
					@Override
					public void onAdDismissedFullScreenContent()
					{
						onVideoDismissed();
					}

					@Override
					public void onAdFailedToShowFullScreenContent(AdError adError)
					{
						onVideoFailedToShow(adError);
					}

					@Override
					public void onAdShowedFullScreenContent()
					{
						onVideoShown();
					}
				});
				shownVideo = pendingVideo;
				pendingVideo = null;
				shownVideo.show(AppActivity.sharedInstance(), new OnUserEarnedRewardListener()
				{
					@Override
					public void onUserEarnedReward(RewardItem rewardItem)
					{
						onVideoEarnedReward(rewardItem);
					}
				});
				return true;
			}
		}
		catch(Exception e)
		{
		}
		return false;
	}

	/**
	 * Returns true when a load was started, or when one requested under two minutes ago is still
	 * pending. Returns false when an ad is already held, after marking it loaded and telling the
	 * listener it is cached. Also returns false on any exception.
	 */
	@Override
	public boolean prepareVideo(boolean mute)
	{
		log("prepareAdVideo");
		try
		{
			if(pendingVideo != null && isVideoStale())
			{
				pendingVideo = null;
				synchronized(videoLock)
				{
					videoLoaded = false;
					videoLoadedAt = 0;
				}
			}
			if(pendingVideo == null)
			{
				// isVideoLoadTimedOut clears videoRequestedAt when it returns true, so a timed-out
				// request is replaced by a new one.
				if(videoRequestedAt > 0 && !isVideoLoadTimedOut())
					return true;
				videoRequestedAt = System.currentTimeMillis();
				synchronized(videoLock)
				{
					videoLoaded = false;
					videoLoadedAt = 0;
				}
				MobileAds.setAppVolume(mute ? 0 : 1);
				AdRequest adRequest = new AdRequest.Builder().build();
				RewardedAd.load(AppActivity.sharedInstance(), getVideoId(), adRequest, new RewardedAdLoadCallback()
				{
					@Override
					public void onAdLoaded(RewardedAd rewardedAd)
					{
						onVideoLoaded(rewardedAd);
					}

					@Override
					public void onAdFailedToLoad(LoadAdError adError)
					{
						onVideoFailedToLoad(adError);
					}
				});
				return true;
			}
			else
			{
				// videoLoadedAt keeps its original value, so staleness still counts from the real
				// load.
				synchronized(videoLock)
				{
					videoLoaded = true;
				}
				videoRequestedAt = 0;
				if(videoListener != null)
					videoListener.onVideoCached(this);
			}
		}
		catch(Exception e)
		{
			videoRequestedAt = 0;
		}
		return false;
	}

	@Override
	public void setInterstitialListener(InterstitialListener listener)
	{
		interstitialListener = listener;
	}

	@Override
	public boolean isInterstitialReady()
	{
		synchronized(interstitialLock)
		{
			if((interstitialAd == null) || interstitialShowing || (!interstitialReady) || isInterstitialStale())
				return false;
		}
		return true;
	}

	public String getInterstitialId()
	{
		if(interstitialId == null)
			interstitialId = GlobalConfig.getAdmobInterstitialID();
		return interstitialId;
	}

	/**
	 * The limit is 50*60*1000 = 3000000 ms, fifty minutes after load; an ad that is not held or
	 * not ready is never stale.
	 */
	public boolean isInterstitialStale()
	{
		try
		{
			if(interstitialAd != null && interstitialReady)
			{
				if(System.currentTimeMillis()-interstitialLoadedAt > 50*60*1000)
					return true;
			}
		}
		catch(Exception e)
		{
		}
		return false;
	}

	public boolean isVideoStale()
	{
		try
		{
			if(pendingVideo != null && videoLoaded)
			{
				if(System.currentTimeMillis()-videoLoadedAt > 50*60*1000)
					return true;
			}
		}
		catch(Exception e)
		{
		}
		return false;
	}

	/**
	 * An ad that is stale or still flagged as showing is dropped with false. Otherwise ready is
	 * cleared and interstitialShowing is set before the SDK show call.
	 */
	@Override
	public boolean showInterstitial(boolean mute)
	{
		try
		{
			if(interstitialAd != null)
			{
				if(isInterstitialStale() || interstitialShowing)
				{
					interstitialAd = null;
					synchronized(interstitialLock)
					{
						interstitialReady = false;
						interstitialLoadedAt = 0;
					}
					return false;
				}
				synchronized(interstitialLock)
				{
					interstitialReady = false;
					interstitialLoadedAt = 0;
				}
				MobileAds.setAppVolume(mute ? 0 : 1);
				interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback()
				{
					@Override
					public void onAdDismissedFullScreenContent()
					{
						onInterstitialDismissed();
					}

					@Override
					public void onAdFailedToShowFullScreenContent(AdError adError)
					{
						onInterstitialFailedToShow();
					}

					@Override
					public void onAdShowedFullScreenContent()
					{
						onInterstitialShown();
					}
				});
				interstitialShowing = true;
				interstitialAd.show(AppActivity.sharedInstance());
				return true;
			}
		}
		catch(Exception e)
		{
		}
		return false;
	}

	/**
	 * Same return rules as prepareVideo. An ad that is stale or has been shown is discarded first,
	 * with all its state cleared, so a fresh load follows.
	 */
	@Override
	public boolean prepareInterstitial(boolean mute)
	{
		log("prepareInterstitial");
		try
		{
			if(interstitialAd != null && (isInterstitialStale() || interstitialShowing))
			{
				interstitialAd = null;
				synchronized(interstitialLock)
				{
					interstitialReady = false;
					interstitialLoadedAt = 0;
				}
				interstitialRequestedAt = 0;
				interstitialShowing = false;
			}
			if(interstitialAd == null)
			{
				if(interstitialRequestedAt > 0 && !isInterstitialLoadTimedOut())
					return true;
				interstitialRequestedAt = System.currentTimeMillis();
				synchronized(interstitialLock)
				{
					interstitialReady = false;
					interstitialLoadedAt = 0;
				}
				MobileAds.setAppVolume(mute ? 0 : 1);
				AdRequest adRequest = new AdRequest.Builder().build();
				InterstitialAd.load(AppActivity.sharedInstance(), getInterstitialId(), adRequest, new InterstitialAdLoadCallback()
				{
					@Override
					public void onAdLoaded(InterstitialAd interstitialAd)
					{
						onInterstitialLoaded(interstitialAd);
					}

					@Override
					public void onAdFailedToLoad(LoadAdError adError)
					{
						onInterstitialFailedToLoad(adError);
					}
				});
				return true;
			}
			else
			{
				synchronized(interstitialLock)
				{
					interstitialReady = true;
				}
				interstitialRequestedAt = 0;
				if(interstitialListener != null)
					interstitialListener.onInterstitialCached(this);
			}
		}
		catch(Exception e)
		{
			interstitialRequestedAt = 0;
		}
		return false;
	}

	/**
	 * The showing flag stays set until the next prepare or load. When it is already clear, a new ad
	 * was asked for while this one was on screen, and that ad is kept.
	 */
	public void onInterstitialDismissed()
	{
		log("onInterstitialAdClosed");
		if(interstitialShowing)
		{
			interstitialAd = null;
			synchronized(interstitialLock)
			{
				interstitialLoadedAt = 0;
				interstitialReady = false;
			}
		}
		// The cache's handler responds by calling advanceQueue.
		if(interstitialListener != null)
			interstitialListener.onInterstitialDismissed(this);
	}

	public void onInterstitialFailedToLoad(LoadAdError adError)
	{
		log("onInterstitialAdFailedToLoad:" + adError.toString());
		interstitialAd = null;
		synchronized(interstitialLock)
		{
			interstitialLoadedAt = 0;
			interstitialReady = false;
			interstitialRequestedAt = 0;
		}
		if(interstitialListener != null)
			interstitialListener.onInterstitialFailed(this);
	}

	/**
	 * Only readiness is cleared; interstitialShowing stays set and the listener is not told, so
	 * the next prepare discards this ad.
	 */
	public void onInterstitialFailedToShow()
	{
		log("onInterstitialAdFailedToShow");
		synchronized(interstitialLock)
		{
			interstitialLoadedAt = 0;
			interstitialReady = false;
		}
	}

	public void onInterstitialLoaded(InterstitialAd ad)
	{
		log("onInterstitialAdLoaded: " + ad.getResponseInfo().getMediationAdapterClassName());
		interstitialAd = ad;
		// A fresh ad clears the showing flag left by the previous one so it can count as ready.
		interstitialShowing = false;
		synchronized(interstitialLock)
		{
			interstitialRequestedAt = 0;
			interstitialReady = true;
			interstitialLoadedAt = System.currentTimeMillis();
		}
		if(interstitialListener != null)
			interstitialListener.onInterstitialCached(this);
	}

	public void onInterstitialShown()
	{
		log("onInterstitialAdShowed");
		if(interstitialListener != null)
			interstitialListener.onInterstitialShown(this);
	}
}
