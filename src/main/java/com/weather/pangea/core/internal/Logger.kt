package com.weather.pangea.core.internal

import android.util.Log

/**
 * Engine logging through [Log]; a message is only built when its level is loggable for the tag.
 */
internal object Logger {
    /**
     * On older Android, Log.isLoggable throws for tags longer than 23 characters.
     */
    fun v(tag: String, message: () -> String) {
        if (Log.isLoggable(tag, Log.VERBOSE)) {
            Log.v(tag, message())
        }
    }
}
