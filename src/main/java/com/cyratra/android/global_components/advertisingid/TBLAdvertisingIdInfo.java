package com.cyratra.android.global_components.advertisingid;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * The device's advertising id, read once from the advertising-id provider.
 */
public class TBLAdvertisingIdInfo {

    private final String mAdvertisingId;

    public TBLAdvertisingIdInfo(Context context) {
        // Read once, while the constructor runs. A later change of the device's id is not seen by
        // this object.
        mAdvertisingId = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
    }

    public String getAdvertisingId() {
        return mAdvertisingId;
    }
}
