package com.android.installreferrer.api;

/**
 * Stand-in for the Play Install Referrer listener (the Play Store's service is not available here).
 */
public interface InstallReferrerStateListener {
    void onInstallReferrerSetupFinished(int responseCode);

    void onInstallReferrerServiceDisconnected();
}
