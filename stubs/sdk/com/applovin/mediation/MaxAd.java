/* Stand-in for AppLovin MAX (an ad service, not rebuilt here): what the callbacks carry. */
package com.applovin.mediation;

public class MaxAd {
}
