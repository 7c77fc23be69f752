/* Stand-in for Unity Ads (an ad service, not rebuilt here): the init callbacks. */
package com.unity3d.ads;

public interface IUnityAdsInitializationListener {
    void onInitializationComplete();

    void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message);
}
