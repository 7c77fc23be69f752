package Ads.core;

/**
 * Receives the load and show events of a RewardedVideo.
 */
public abstract class VideoListener
{
	public abstract void onVideoCompleted(RewardedVideo ad);
	public abstract void onVideoDismissed(RewardedVideo ad);
	public abstract void onVideoCached(RewardedVideo ad);
	public abstract void onVideoShown(RewardedVideo ad);
	public abstract void onVideoCacheFailed(RewardedVideo ad);
	public abstract void onVideoShowFailed(RewardedVideo ad);
}
