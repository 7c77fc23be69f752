/*
 * Rotates loading across a set of rewarded video sources and shows whichever one is ready. addAd
 * registers a source and makes this cache its listener. advanceQueue asks the queue head to load,
 * skips sources whose prepare call fails, and reports a cache failure to AdManager when no source
 * can start. Sources call back here: a finished load clears the queue, a failed load moves to the
 * next head, and a dismissal calls advanceQueue. Completion, cache, show, dismissal and
 * show-failure events go to AdManager on the main thread.
 */
package Ads;

import Ads.core.RewardedVideo;
import Ads.core.VideoListener;

import util.MainThreadRunner;

import java.util.ArrayList;

public class VideoCache extends VideoListener
{
	/**
	 * Static, so every instance shares both locks; listLock guards allAds and queueLock guards
	 * queue.
	 */
	private final static Object listLock = new Object();
	private final static Object queueLock = new Object();
	private ArrayList<RewardedVideo> allAds = new ArrayList<RewardedVideo>();
	private ArrayList<RewardedVideo> queue = null;
	private boolean muted = false;
	
	/**
	 * Returns true at the first head whose prepare returns true, removing each head that returns
	 * false, and returns false once the queue is empty. With [A, B] and both failing, the queue
	 * ends empty and the result is false.
	 */
	private boolean ensureHeadPrepared()
	{
		boolean result = false;
		RewardedVideo ad = null;
		synchronized(queueLock)
		{
			if(queue!=null && queue.size()>0)
				ad = queue.get(0);
		}
		if(ad!=null)
		{
			result = ad.prepareVideo(muted);
			if(!result)
			{
				removeFromQueue(ad);
				result = ensureHeadPrepared();
			}
		}
		return result;
	}
	
	/**
	 * Only called from advanceQueue while it holds queueLock, so locks are taken as queueLock then
	 * listLock.
	 */
	private void refillQueue()
	{
		if(queue==null)
			queue = new ArrayList<RewardedVideo>();
		else
			queue.clear();
		synchronized(listLock)
		{
			queue.addAll(allAds);
		}
	}
	
	private void removeFromQueue(RewardedVideo ad)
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
	
	public VideoCache(int adType)
	{
	}
	
	@Override
	public void onVideoCompleted(RewardedVideo ad)
	{
		final int adType = ad.getVideoAdType();
		MainThreadRunner.post(new Runnable() {
		     @Override
		     public void run() {
		         try
		         {
		        	 AdManager.jniAdVideoCompleted(adType);
		         }
		         catch(Exception e) {
		         }
		     }});
	}
	
	@Override
	public void onVideoDismissed(RewardedVideo ad)
	{
		// The next load is attempted before the native side hears of the dismissal.
		advanceQueue(muted);
		final int adType = ad.getVideoAdType();
		MainThreadRunner.post(new Runnable() {
		     @Override
		     public void run() {
		         try
		         {
		        	 AdManager.jniAdVideoDidDismiss(adType);
		         }
		         catch(Exception e) {
		         }
		     }});
	}
	
	@Override
	public void onVideoCached(RewardedVideo ad)
	{
		// A completed load ends the round, so the next advanceQueue refills from every source.
		synchronized(queueLock)
		{
			if(queue!=null && queue.size()>0)
				queue.clear();
		}
		final int adType = ad.getVideoAdType();
		MainThreadRunner.post(new Runnable() {
		     @Override
		     public void run() {
		         try
		         {
		        	 AdManager.jniAdVideoDidCache(adType);
		         }
		         catch(Exception e) {
		         }
		     }});
	}
	
	@Override
	public void onVideoShown(RewardedVideo ad)
	{
		final int adType = ad.getVideoAdType();
		MainThreadRunner.post(new Runnable() {
		     @Override
		     public void run() {
		         try
		         {
		        	 AdManager.jniAdVideoDidShow(adType);
		         }
		         catch(Exception e) {
		         }
		     }});
	}
	
	@Override
	public void onVideoCacheFailed(RewardedVideo ad)
	{
		removeFromQueue(ad);
		// When no remaining source can start a load, the native side is told, with no ad type.
		if(!ensureHeadPrepared())
		{
			MainThreadRunner.post(new Runnable() {
			     @Override
			     public void run() {
			         try
			         {
			        	 AdManager.jniAdVideoDidCacheFailed();
			         }
			         catch(Exception e) {
			         }
			     }});
		}
	}
	
	@Override
	public void onVideoShowFailed(RewardedVideo ad)
	{
		final int adType = ad.getVideoAdType();
		MainThreadRunner.post(new Runnable() {
		     @Override
		     public void run() {
		         try
		         {
		        	 AdManager.jniAdVideoDidShowFailed(adType);
		         }
		         catch(Exception e) {
		         }
		     }});
	}
	
	public void addAd(RewardedVideo ad)
	{
		if(ad==null)
			return;
		ad.setVideoListener(this);
		synchronized(listLock)
		{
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
				for(RewardedVideo ad : allAds)
				{
					if(ad.isVideoReady())
						return true;
				}
			}
		}
		return false;
	}
		
	/**
	 * Refills only when the queue is null or empty on entry. If a timed-out head was the last
	 * entry, it is removed and nothing loads until the next call. With [A, B] and A timed out, B
	 * is prepared.
	 */
	public void advanceQueue(boolean mute)
	{
		muted = mute;
		RewardedVideo ad = null;
		synchronized(queueLock)
		{
			if(queue!=null && queue.size()>0)
			{
				//timeout logic
				if(queue.get(0).isVideoLoadTimedOut())
				{
					queue.remove(0);
					if(queue.size()>0)
						ad = queue.get(0);
				}
			}
			else
			{
				refillQueue();
				if(queue!=null && queue.size()>0)
					ad = queue.get(0);
			}
		}
		// A failed prepare drops that source and tries the rest; cache failure is reported only if
		// none of them can start.
		if(ad!=null && !ad.prepareVideo(muted))
		{
			removeFromQueue(ad);
			if(!ensureHeadPrepared())
			{
				MainThreadRunner.post(new Runnable() {
				     @Override
				     public void run() {
				         try
				         {
				        	 AdManager.jniAdVideoDidCacheFailed();
				         }
				         catch(Exception e) {
				         }
				     }});
			}
		}
	}
	
	/**
	 * Returns true at the first ready source that shows; unlike advanceQueue, it starts no new
	 * load when none does.
	 */
	public boolean showAd(boolean mute)
	{
		muted = mute;
		ArrayList<RewardedVideo> readyAds = new ArrayList<RewardedVideo>();
		synchronized(listLock)
		{
			for(RewardedVideo ad : allAds)
			{
				if(ad.isVideoReady())
					readyAds.add(ad);
			}
		}
		if(readyAds.size()>0)
		{
			for(RewardedVideo ad : readyAds)
			{
				if(ad.showVideo(mute))
					return true;
			}
		}
		return false;
	}
}
