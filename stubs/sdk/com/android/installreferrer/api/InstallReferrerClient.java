/*
 * Stand-in for the Play Store install referrer (the Play Store app is not had here). A connection
 * answers OK on the main looper with the referrer that the host set with setReferrer, or
 * SERVICE_UNAVAILABLE when none is set.
 */
package com.android.installreferrer.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

public class InstallReferrerClient {
    private static String referrer = null;

    private boolean connected = false;

    /** The referrer the Play Store would answer; null when the store is not there. */
    public static void setReferrer(String installReferrer) {
        referrer = installReferrer;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(InstallReferrerStateListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            connected = referrer != null;
            listener.onInstallReferrerSetupFinished(connected ? InstallReferrerResponse.OK : InstallReferrerResponse.SERVICE_UNAVAILABLE);
        });
    }

    public ReferrerDetails getInstallReferrer() throws RemoteException {
        if (!connected)
            throw new RemoteException("Not connected to the install referrer service");
        return new ReferrerDetails(referrer);
    }

    public void endConnection() {
        connected = false;
    }

    public static class Builder {
        public InstallReferrerClient build() {
            return new InstallReferrerClient();
        }
    }

    public static class InstallReferrerResponse {
        public static final int SERVICE_UNAVAILABLE = 1;
        public static final int OK = 0;
    }
}
