package Ads.core;

/**
 * Receives the load and show events of an Interstitial.
 */
public abstract class InterstitialListener
{
	public abstract void onInterstitialCached(Interstitial ad);
	public abstract void onInterstitialShown(Interstitial ad);
	public abstract void onInterstitialFailed(Interstitial ad);
	public abstract void onInterstitialDismissed(Interstitial ad);
}
