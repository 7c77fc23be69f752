/* Stand-in for Google Mobile Ads (an ad service, not rebuilt here): every ad is served by the stand-in itself. */
package com.google.android.gms.ads;

public class ResponseInfo {
    public String getMediationAdapterClassName() {
        return "StandIn";
    }
}
