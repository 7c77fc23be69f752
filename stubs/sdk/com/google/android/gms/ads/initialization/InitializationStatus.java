/* Stand-in for Google Mobile Ads (an ad service, not rebuilt here): the status handed to the init listener. */
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
