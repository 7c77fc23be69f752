/*
 * The same contract for rewarded video sources, as used by VideoCache.
 */
package Ads.core;

public interface RewardedVideo
{
	public int getVideoAdType();
	public boolean prepareVideo(boolean mute);
	public boolean showVideo(boolean mute);
	public void setVideoListener(VideoListener listener);
	public boolean isVideoReady();
	public boolean isVideoLoadTimedOut();
}
