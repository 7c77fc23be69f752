/* Stand-in for Google Mobile Ads (an ad service, not rebuilt here): the reward of a rewarded ad. */
package com.google.android.gms.ads.rewarded;

public class RewardItem {
}
