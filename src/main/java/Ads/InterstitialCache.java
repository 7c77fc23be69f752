/*
 * Rotates loading across a set of interstitial sources and shows whichever one is ready. addAd
 * registers a source and makes this cache its listener. advanceQueue asks the queue head to load,
 * skips sources whose prepare call fails, and refills the queue from all sources once it runs out.
 * The sources call back here: a finished load clears the queue, a failed load moves on to the next
 * head, and a dismissal calls advanceQueue. Cached, shown and dismissed events are passed to
 * AdManager on the main thread.
 */
package Ads;

import Ads.core.Interstitial;
import Ads.core.InterstitialListener;

import util.MainThreadRunner;

import java.util.ArrayList;

public class InterstitialCache extends InterstitialListener
{
	/**
	 * Both locks are static, so every instance of this class shares them; listLock guards allAds
	 * and queueLock guards queue.
	 */
	private final static Object listLock = new Object();
	private final static Object queueLock = new Object();
	private ArrayList<Interstitial> allAds = new ArrayList<Interstitial>();
	/**
	 * Stays null until the first refill, then holds the sources still to try in the current round,
	 * head first.
	 */
	private ArrayList<Interstitial> queue = null;
	private boolean muted = false;
	
	/**
	 * Recurses down the queue until a head's prepare returns true or the queue is empty; with
	 * queue [A, B], A returning false and B returning true leaves [B].
	 */
	private void dropUnpreparedHead()
	{
		Interstitial ad = null;
		synchronized(queueLock)
		{
			if(queue!=null && queue.size()>0)
				ad = queue.get(0);
		}
		if(ad!=null && !ad.prepareInterstitial(muted))
		{
			removeFromQueue(ad);
			dropUnpreparedHead();
		}
	}
	
	/**
	 * Only called from advanceQueue while it holds queueLock, so the locks are always taken as
	 * queueLock then listLock.
	 */
	private void refillQueue()
	{
		if(queue==null)
			queue = new ArrayList<Interstitial>();
		else
			queue.clear();
		synchronized(listLock)
		{
			queue.addAll(allAds);
		}
	}
	
	private void removeFromQueue(Interstitial ad)
	{
		synchronized(queueLock)
		{
			try
			{
				if(queue!=null && queue.size()>0)
					queue.remove(ad);
			}
			catch(Exception e)
			{
			}
		}
	}
	
	public InterstitialCache(int adType)
	{
	}
	
	@Override
	public void onInterstitialCached(Interstitial ad)
	{
		// A completed load ends the round; the emptied queue makes the next advanceQueue refill
		// from every source.
		synchronized(queueLock)
		{
			if(queue!=null && queue.size()>0)
				queue.clear();
		}
		final int adType = ad.getInterstitialAdType();
		MainThreadRunner.post(new Runnable() {
		     @Override
		     public void run() {
		         try
		         {
		        	 AdManager.jniAdInterstitialDidCache(adType);
		         }
		         catch(Exception e) {
		         }
		     }});
	}
	
	@Override
	public void onInterstitialShown(Interstitial ad)
	{
		final int adType = ad.getInterstitialAdType();
		MainThreadRunner.post(new Runnable() {
		     @Override
		     public void run() {
		         try
		         {
		        	 AdManager.jniAdInterstitialDidShow(adType);
		         }
		         catch(Exception e) {
		         }
		     }});
	}
	
	@Override
	public void onInterstitialFailed(Interstitial ad)
	{
		removeFromQueue(ad);
		dropUnpreparedHead();
	}
	
	@Override
	public void onInterstitialDismissed(Interstitial ad)
	{
		// The next load starts with the last mute setting before the native side hears of the
		// dismissal.
		advanceQueue(muted);
		final int adType = ad.getInterstitialAdType();
		MainThreadRunner.post(new Runnable() {
		     @Override
		     public void run() {
		         try
		         {
		        	 AdManager.jniAdInterstitialDidDismiss(adType);
		         }
		         catch(Exception e) {
		         }
		     }});
	}
	
	public void addAd(Interstitial ad)
	{
		if(ad==null)
			return;
		ad.setInterstitialListener(this);
		synchronized(listLock)
		{
			// A duplicate is not added again, but its listener is still set.
			if(!allAds.contains(ad))
			{
				allAds.add(ad);
			}
		}
	}
	
	public boolean hasReadyAd()
	{
		synchronized(listLock)
		{
			if(allAds.size()>0)
			{
				for(Interstitial ad : allAds)
				{
					if(ad.isInterstitialReady())
						return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * A timed-out head is removed and the next one prepared, while a head that has not timed out
	 * is left as is and nothing is prepared. A null or empty queue, including one just emptied by
	 * removing a timed-out head, is refilled and its head prepared. With [A, B] and A timed out, B
	 * is asked to load.
	 */
	public void advanceQueue(boolean mute)
	{
		muted = mute;
		Interstitial ad = null;
		synchronized(queueLock)
		{
			if(queue!=null && queue.size()>0)
			{
				//timeout logic
				if(queue.get(0).isInterstitialLoadTimedOut())
				{
					queue.remove(0);
					if(queue.size()>0)
						ad = queue.get(0);
				}
			}
			if(ad==null && (queue==null || queue.isEmpty()))
			{
				refillQueue();
				if(queue!=null && queue.size()>0)
					ad = queue.get(0);
			}
		}
		if(ad!=null && !ad.prepareInterstitial(muted))
		{
			removeFromQueue(ad);
			dropUnpreparedHead();
		}
	}
	
	/**
	 * Tries each ready source in the order added and stops at the first that shows; when none
	 * does, it calls advanceQueue and returns false.
	 */
	public boolean showAd(boolean mute)
	{
		muted = mute;
		ArrayList<Interstitial> readyAds = new ArrayList<Interstitial>();
		synchronized(listLock)
		{
			for(Interstitial ad : allAds)
			{
				if(ad.isInterstitialReady())
					readyAds.add(ad);
			}
		}
		if(readyAds.size()>0)
		{
			for(Interstitial ad : readyAds)
			{
				if(ad.showInterstitial(mute))
					return true;
			}
		}
		advanceQueue(muted);
		return false;
	}
}
