/*
 * Operations InterstitialCache needs from an interstitial source: type, loading, showing,
 * listener, readiness and load timeout.
 */
package Ads.core;

public interface Interstitial
{
	public int getInterstitialAdType();
	public boolean prepareInterstitial(boolean mute);
	public boolean showInterstitial(boolean mute);
	public void setInterstitialListener(InterstitialListener listener);
	public boolean isInterstitialReady();
	public boolean isInterstitialLoadTimedOut();
}
