/*
 * Wraps Firebase Remote Config in static calls for native game code. It keeps one shared instance:
 * the typed getters read from it, init creates and configures it, and update fetches fresh values
 * and tells native code when they change. The getters never throw. Before init succeeds, or when a
 * read fails, they return false, 0.0, 0 or the empty string. update does its Firebase work on the
 * activity's UI thread, then switches to the GL thread to run the native callback.
 */
package Analysis.Firebase;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import org.cocos2dx.cpp.AppActivity;

public class FirebaseConfig {
    /**
     * Every method uses this field; null means init has not run yet or getInstance threw.
     */
    public static FirebaseRemoteConfig mFIRRemoteInstance = null;

    /**
     * The default stays in place unless the instance exists and the read succeeds; the double,
     * long and string getters below follow the same pattern.
     */
    public static boolean getBoolForKey(String key) {
        boolean bRet = false;
        if (mFIRRemoteInstance != null) {
            try {
                bRet = mFIRRemoteInstance.getBoolean(key);
            }
            catch (Exception e) {
                bRet = false;
            }
        }
        return bRet;
    }

    public static double getDoubleForKey(String key) {
        double dRet = 0.0d;
        if (mFIRRemoteInstance != null) {
            try {
                dRet = mFIRRemoteInstance.getDouble(key);
            }
            catch (Exception e) {
                dRet = 0.0d;
            }
        }
        return dRet;
    }

    public static long getLongForKey(String key) {
        long lRet = 0;
        if (mFIRRemoteInstance != null) {
            try {
                lRet = mFIRRemoteInstance.getLong(key);
            }
            catch (Exception e) {
                lRet = 0;
            }
        }
        return lRet;
    }

    public static String getStringForKey(String key) {
        String sRet = "";
        if (mFIRRemoteInstance != null) {
            try {
                sRet = mFIRRemoteInstance.getString(key);
            }
            catch (Exception e) {
                sRet = "";
            }
        }
        return sRet;
    }

    public static void init() {
        if (mFIRRemoteInstance == null) {
            try {
                // The field is set before the settings steps, so if a later step throws, it stays
                // non-null and init will not run again.
                mFIRRemoteInstance = FirebaseRemoteConfig.getInstance();
                FirebaseRemoteConfigSettings.Builder settingsBuilder = new FirebaseRemoteConfigSettings.Builder();
                // 43200 seconds is 12 hours: a fetch within that window of the last one is
                // answered from cached values, not the backend.
                settingsBuilder.setMinimumFetchIntervalInSeconds(43200L);
                FirebaseRemoteConfigSettings settings = settingsBuilder.build();
                // This call is asynchronous and nothing waits for it, so a fetch started at once
                // may run before these settings apply.
                mFIRRemoteInstance.setConfigSettingsAsync(settings);
            }
            catch (Exception e) {
                // Empty
            }
        }
    }

    public static void update() {
        AppActivity.sharedInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Creates the instance here if update runs before init.
                if (mFIRRemoteInstance == null) {
                    init();
                }
                if (mFIRRemoteInstance != null) {
                    try {
                        mFIRRemoteInstance.fetchAndActivate().addOnCompleteListener(new OnCompleteListener<Boolean>() {
                            @Override
                            public void onComplete(Task<Boolean> task) {
                                try {
                                    // A successful task is not enough: getResult is true only when
                                    // this call activated newly fetched values, so native code is
                                    // told only about new values.
                                    if (task.isSuccessful() && task.getResult()) {
                                        AppActivity.sharedInstance().runOnGLThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                jniFirebaseConfigDidUpdate();
                                            }
                                        });
                                    }
                                }
                                catch (Exception e) {
                                    // Empty
                                }
                            }
                        });
                    }
                    catch (Exception e) {
                        // Empty
                    }
                }
            }
        });
    }

    public static native void jniFirebaseConfigDidUpdate();
}
