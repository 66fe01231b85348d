// Plain stand-in for the device's advertising-id provider, which is not available here.
// It keeps only what the SDK calls: it hands out a random UUID, kept for the app in its
// SharedPreferences so that the id stays the same until the app's data is cleared.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class AdvertisingIdClient {

    private static final String PREFS_NAME = "advertising_id_stand_in";
    private static final String ADVERTISING_ID = "advertising_id";

    private AdvertisingIdClient() {
    }

    /**
     * This works on any thread, whereas the Play services client throws when called from the main
     * thread.
     */
    public static Info getAdvertisingIdInfo(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String id = prefs.getString(ADVERTISING_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(ADVERTISING_ID, id).apply();
        }
        return new Info(id);
    }

    public static final class Info {

        private final String mId;

        Info(String id) {
            mId = id;
        }

        public String getId() {
            return mId;
        }
    }
}
