package com.cyratra.android;

import android.content.Context;

import androidx.annotation.NonNull;

/**
 * Entry point of the SDK: the app hands it its Context once, and the SDK's parts reach the shared
 * implementation through {@link #getTaboolaImpl()}.
 */
public class Taboola {

    /**
     * Made once when the class loads, so getTaboolaImpl never returns null. Its fields stay null
     * until init runs.
     */
    private static final TaboolaImpl sTaboolaImpl = new TaboolaImpl();

    private Taboola() {
    }

    /**
     * Gives the SDK the app's Context, from which it reads the device's advertising id.
     */
    public static void init(@NonNull Context context) {
        // The application Context is passed on, so an Activity given here is not what the SDK
        // receives.
        sTaboolaImpl.init(context.getApplicationContext());
    }

    @NonNull
    public static TaboolaImpl getTaboolaImpl() {
        return sTaboolaImpl;
    }
}
