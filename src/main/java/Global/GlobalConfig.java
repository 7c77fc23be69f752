/*
 * Holds configuration strings (ad unit IDs, a billing key, TA values and a Umeng key) that come
 * from native code, and caches each in a static field. Each getter calls its native method only
 * while the cached field is null, then returns the cached value. The JNI declarations at the end
 * are the only source of these values.
 */
package Global;

import android.util.Log;

public class GlobalConfig {

    /**
     * Each field stays null until its getter runs. A native method that returns null leaves the
     * field null, so the next getter call asks native code again.
     */
    private static String kAdmobAppID = null;
    private static String kAdmobBannerID = null;
    private static String kAdmobVideoID = null;
    private static String kAdmobInterstitialID = null;
    private static String kGooglePlayBillingBase64Key = null;
    private static String kTAAppID = null;
    private static String kTAServerUrl = null;
    private static String kUmengKey = null;

    public static String getAdmobAppID() {
        if (kAdmobAppID == null) kAdmobAppID = jniAdmobAppID();
        return kAdmobAppID;
    }

    public static String getAdmobBannerID() {
        if (kAdmobBannerID == null) {
            kAdmobBannerID = jniAdmobBannerID();
            // Logs only when the value is fetched, at error level. String.valueOf prints a null
            // result as "null" instead of throwing.
            Log.e("Game AdmobBannerID", String.valueOf(kAdmobBannerID));
        }
        return kAdmobBannerID;
    }

    public static String getAdmobVideoID() {
        if (kAdmobVideoID == null){
            kAdmobVideoID = jniAdmobVideoID();
            Log.e("Game AdmobVideoID", String.valueOf(kAdmobVideoID));
        }
        return kAdmobVideoID;
    }

    public static String getAdmobInterstitialID() {
        if (kAdmobInterstitialID == null) {
            kAdmobInterstitialID = jniAdmobInterstitialID();
            Log.e("Game AdmobInterstitialID", String.valueOf(kAdmobInterstitialID));
        }
        return kAdmobInterstitialID;
    }

    public static String getGooglePlayBillingBase64Key() {
        if (kGooglePlayBillingBase64Key == null) kGooglePlayBillingBase64Key = jniGooglePlayBillingBase64Key();
        return kGooglePlayBillingBase64Key;
    }

    public static String getTAAppID() {
        if(kTAAppID == null) kTAAppID = GlobalConfig.jniTAAppID();
        // Unlike the ad ID getters, this getter and getTAServerUrl log on every call, not only on
        // the first fetch.
        Log.e("Game kTAAppID", String.valueOf(kTAAppID));
        return kTAAppID;
    }

    public static String getTAServerUrl() {
        if(kTAServerUrl == null) kTAServerUrl = GlobalConfig.jniTAServerUrl();
        Log.e("Game kTAServerUrl", String.valueOf(kTAServerUrl));
        return kTAServerUrl;
    }

    public static String getUmengKey() {
        if (kUmengKey == null) {
            kUmengKey = jniUmengKey();
            Log.e("Game getUmengKey", String.valueOf(kUmengKey));
        }
        return kUmengKey;
    }

////////////////////////////////////////////////////////////////////////////////////////////////////
    // JNI
////////////////////////////////////////////////////////////////////////////////////////////////////
    public native static String jniAdmobAppID();

    public native static String jniAdmobBannerID();

    public native static String jniAdmobInterstitialID();

    public native static String jniAdmobVideoID();

    public native static String jniGooglePlayBillingBase64Key();

    public native static String jniUmengKey();

    public native static String jniTAAppID();

    public native static String jniTAServerUrl();

    /**
     * Has no cached getter here; callers use the native value directly.
     */
    public native static int jniGameTarget();
}
