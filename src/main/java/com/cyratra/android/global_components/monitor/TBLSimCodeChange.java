package com.cyratra.android.global_components.monitor;

import androidx.annotation.Nullable;

/**
 * A request to force the SIM country code, valid only with the right password.
 */
public class TBLSimCodeChange {

    @Nullable
    private final String mSimCode;
    @Nullable
    private final String mPassword;

    /**
     * Both values are kept as given, null included. Nothing here checks the password.
     */
    public TBLSimCodeChange(@Nullable String simCode, @Nullable String password) {
        mSimCode = simCode;
        mPassword = password;
    }

    @Nullable
    public String getSimCode() {
        return mSimCode;
    }

    @Nullable
    public String getPassword() {
        return mPassword;
    }
}
