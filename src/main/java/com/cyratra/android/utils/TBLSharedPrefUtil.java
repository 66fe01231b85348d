package com.cyratra.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

/**
 * The SDK's values kept in the app's shared preferences.
 */
class TBLSharedPrefUtil {

    private static final String PREFS_NAME = "tbl_sdk_prefs";
    private static final String SIM_CODE = "sim_code";

    private TBLSharedPrefUtil() {
    }

    /**
     * The last SIM country code saved, or null when none was.
     */
    @Nullable
    static String getCachedSimCode(Context context) {
        return getPrefs(context).getString(SIM_CODE, null);
    }

    static void saveSimCodeToSharedPreferences(Context context, String simCode) {
        // apply returns at once and writes to disk later. A read right after still sees the new
        // value.
        getPrefs(context).edit().putString(SIM_CODE, simCode).apply();
    }

    private static SharedPreferences getPrefs(Context context) {
        // MODE_PRIVATE keeps the file to this app.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
