package com.cyratra.android;

import android.content.Context;

import androidx.annotation.Nullable;

import com.cyratra.android.global_components.advertisingid.TBLAdvertisingIdInfo;

/**
 * What the SDK holds once the app has called {@link Taboola#init(Context)}.
 */
public class TaboolaImpl {

    @Nullable
    private TBLAdvertisingIdInfo mAdvertisingIdInfo;

    /**
     * Package-private so that only Taboola makes the instance.
     */
    TaboolaImpl() {
    }

    /**
     * Each call reads the id again and replaces the earlier info.
     */
    void init(Context appContext) {
        mAdvertisingIdInfo = new TBLAdvertisingIdInfo(appContext);
    }

    /**
     * Null until the SDK has been given a Context.
     */
    @Nullable
    public TBLAdvertisingIdInfo getAdvertisingIdInfo() {
        return mAdvertisingIdInfo;
    }
}
