package com.weather.mapsdk

import android.content.Context
import com.weather.mapsdk.auth.SignInService
import com.weather.mapsdk.enums.TWCLogLevel
import com.weather.mapsdk.enums.TWCOptions
import com.weather.mapsdk.props.MapOptions
import com.weather.pangea.network.HttpClient
import com.weather.pangea.source.sunBaseUrl

/**
 * The map SDK: an app starts it once with its [MapOptions] before it adds layers to a
 * [TWCMapView].
 */
object TWCMapSDK {
    /** True once the SDK is signed in; layers cannot be added before. */
    var isAuthenticated: Boolean = false
        /**
         * Set only from the sign-in callback in start.
         */
        internal set

    /** What the app gave at start, by kind; [TWCOptions.MapOptions] holds the [MapOptions]. */
    val optionsHolder: MutableMap<TWCOptions, Any> = mutableMapOf()

    /** The client every layer loads its data with. */
    val httpClient = HttpClient()

    /** How much the SDK logs; nothing by default. */
    var logLevel: TWCLogLevel = TWCLogLevel.None

    /**
     * Whether messages of [level] are logged: [level] is not None and [logLevel] is it or a more
     * verbose one.
     */
    fun isLogEnabled(level: TWCLogLevel): Boolean = level != TWCLogLevel.None && level <= logLevel

    /**
     * Keeps [options], points the layers' data at [MapOptions.sunBaseUrl] and signs the SDK in.
     * Calling it again replaces the options.
     */
    fun start(context: Context, options: MapOptions) {
        optionsHolder[TWCOptions.MapOptions] = options
        // Set before sign-in, so sources made after start load from this base URL.
        sunBaseUrl = options.sunBaseUrl
        // Falls back to the given Context when it has no application Context. isAuthenticated
        // stays false until the callback reports success.
        SignInService.signIn(context.applicationContext ?: context) { signedIn ->
            isAuthenticated = signedIn
        }
    }
}
