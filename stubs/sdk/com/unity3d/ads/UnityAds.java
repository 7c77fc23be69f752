/*
 * Stand-in for Unity Ads (an ad service, not rebuilt here). Initialisation completes on the main
 * looper; from then on every non-empty placement is ready, unless a test's own setFill(false)
 * empties them. show plays the ad at once: start, then finish COMPLETED, to every listener.
 */
package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class UnityAds {
    private static boolean initialized = false;
    private static boolean fill = true;
    private static final List<IUnityAdsListener> listeners = new ArrayList<>();

    public enum UnityAdsInitializationError { INTERNAL_ERROR }

    public enum FinishState { ERROR, SKIPPED, COMPLETED }

    public enum UnityAdsError { SHOW_ERROR }

    /** Whether the ad network has ads for the placements. */
    public static void setFill(boolean hasFill) {
        fill = hasFill;
    }

    public static void initialize(Context context, String gameId, IUnityAdsInitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            initialized = true;
            listener.onInitializationComplete();
        });
    }

    public static synchronized void addListener(IUnityAdsListener listener) {
        listeners.add(listener);
    }

    public static boolean isReady(String placementId) {
        return initialized && fill && !TextUtils.isEmpty(placementId);
    }

    public static void show(Activity activity, String placementId) {
        List<IUnityAdsListener> current;
        synchronized (UnityAds.class) {
            current = new ArrayList<>(listeners);
        }
        if (!isReady(placementId)) {
            for (IUnityAdsListener listener : current)
                listener.onUnityAdsError(UnityAdsError.SHOW_ERROR, placementId);
            return;
        }
        for (IUnityAdsListener listener : current)
            listener.onUnityAdsStart(placementId);
        for (IUnityAdsListener listener : current)
            listener.onUnityAdsFinish(placementId, FinishState.COMPLETED);
    }
}
