package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.util.UUID;

/**
 * Stand-in for Google Play services' advertising id client, which no registry serves: only the
 * members the game calls. The id is a random UUID made once per process, and ad tracking is not
 * limited.
 */
public class AdvertisingIdClient {
    private static final String PROCESS_ID = UUID.randomUUID().toString();

    /**
     * Never throws; Play services throws on the main thread.
     */
    public static Info getAdvertisingIdInfo(Context context) {
        return new Info(PROCESS_ID, false);
    }

    public static final class Info {
        private final String mId;
        private final boolean mLimitAdTracking;

        public Info(String id, boolean limitAdTracking) {
            mId = id;
            mLimitAdTracking = limitAdTracking;
        }

        public String getId() {
            return mId;
        }

        public boolean isLimitAdTrackingEnabled() {
            return mLimitAdTracking;
        }
    }
}
