/* Stand-in for the Play Store install referrer (the Play Store app is not had here): callbacks. */
package com.android.installreferrer.api;

public interface InstallReferrerStateListener {
    void onInstallReferrerSetupFinished(int responseCode);

    void onInstallReferrerServiceDisconnected();
}
