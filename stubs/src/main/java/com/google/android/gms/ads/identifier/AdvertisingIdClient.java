package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.os.Looper;

import java.io.IOException;

/**
 * Stand-in for Google Play services' advertising id client (a device service that no registry here
 * serves). Like the real one it refuses the main thread. The id is the setting
 * "stub.advertisingId" (without it the service counts as missing), the limit-ad-tracking choice
 * the setting "stub.limitAdTracking".
 */
public class AdvertisingIdClient {

    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Calling this from your main thread can lead to deadlock");
        }
        String id = System.getProperty("stub.advertisingId");
        if (id == null || id.isEmpty()) {
            throw new IOException("Google Play services is not available");
        }
        return new Info(id, Boolean.getBoolean("stub.limitAdTracking"));
    }

    public static final class Info {
        private final String id;
        private final boolean limitAdTracking;

        public Info(String id, boolean limitAdTracking) {
            this.id = id;
            this.limitAdTracking = limitAdTracking;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTracking;
        }
    }
}
