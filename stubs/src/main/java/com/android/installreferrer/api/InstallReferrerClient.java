package com.android.installreferrer.api;

import android.content.Context;

/**
 * Stand-in for the Play Install Referrer client (the Play Store's service is not available here).
 * The referrer it hands back is the setting "stub.installReferrer", with the click and install
 * times in seconds from "stub.referrerClickSeconds" and "stub.installBeginSeconds". Without a
 * referrer setting the feature counts as not supported. The listener hears the result at once.
 */
public class InstallReferrerClient {

    public static final class InstallReferrerResponse {
        public static final int OK = 0;
        public static final int SERVICE_UNAVAILABLE = 1;
        public static final int FEATURE_NOT_SUPPORTED = 2;
    }

    private boolean connected;

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(InstallReferrerStateListener listener) {
        connected = System.getProperty("stub.installReferrer") != null;
        listener.onInstallReferrerSetupFinished(connected ? InstallReferrerResponse.OK
                : InstallReferrerResponse.FEATURE_NOT_SUPPORTED);
    }

    public void endConnection() {
        connected = false;
    }

    public ReferrerDetails getInstallReferrer() {
        if (!connected) {
            throw new IllegalStateException("Service not connected");
        }
        return new ReferrerDetails(System.getProperty("stub.installReferrer"),
                Long.getLong("stub.referrerClickSeconds", 0L), Long.getLong("stub.installBeginSeconds", 0L));
    }

    public static final class Builder {
        public InstallReferrerClient build() {
            return new InstallReferrerClient();
        }
    }
}
