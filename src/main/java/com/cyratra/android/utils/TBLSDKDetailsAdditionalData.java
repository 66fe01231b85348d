package com.cyratra.android.utils;

import android.location.LocationManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

/**
 * What a caller hands {@link TBLSdkDetailsHelper} for one details payload. Plugins add their keys
 * to {@link #getPluginAdditionalData()}; they are copied over the built-in fields.
 */
public class TBLSDKDetailsAdditionalData {

    @Nullable
    private final String mMediatedVia;
    private final String mSdkType;
    @Nullable
    private final LocationManager mLocationManager;
    private final boolean mDisableLocationCollection;
    @Nullable
    private final Boolean mIsOmSdkShouldBeEnabled;
    /**
     * A new object for each instance. Plugins fill it in place, and a key with a built-in field's
     * name replaces that field.
     */
    private final JSONObject mPluginAdditionalData = new JSONObject();

    /**
     * @param locationManager null when location may not be read
     * @param isOmSdkEnabled  null leaves the OM SDK flag out of the payload
     */
    public TBLSDKDetailsAdditionalData(@Nullable String mediatedVia, String sdkType,
                                       @Nullable LocationManager locationManager,
                                       boolean disableLocationCollection,
                                       @Nullable Boolean isOmSdkEnabled) {
        mMediatedVia = mediatedVia;
        mSdkType = sdkType;
        mLocationManager = locationManager;
        mDisableLocationCollection = disableLocationCollection;
        mIsOmSdkShouldBeEnabled = isOmSdkEnabled;
    }

    public String getSdkType() {
        return mSdkType;
    }

    @Nullable
    public String getMediatedVia() {
        return mMediatedVia;
    }

    public boolean getDisableLocationCollection() {
        return mDisableLocationCollection;
    }

    @Nullable
    public LocationManager getLocationManager() {
        return mLocationManager;
    }

    @NonNull
    public JSONObject getPluginAdditionalData() {
        return mPluginAdditionalData;
    }

    @Nullable
    public Boolean getIsOmSdkShouldBeEnabled() {
        return mIsOmSdkShouldBeEnabled;
    }
}
