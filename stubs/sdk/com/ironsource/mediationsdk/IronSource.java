/* Stand-in for IronSource (an ad service, not rebuilt here): each call is logged (tag IronSource). */
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.util.Log;

public class IronSource {
    public static void setConsent(boolean consent) {
        Log.d("IronSource", "setConsent " + consent);
    }

    public static void onResume(Activity activity) {
        Log.d("IronSource", "onResume");
    }

    public static void onPause(Activity activity) {
        Log.d("IronSource", "onPause");
    }
}
