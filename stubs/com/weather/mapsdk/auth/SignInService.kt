// Plain stand-in for the vendor's sign-in service (not served here): it accepts every sign-in at
// once; no key is made or checked.
package com.weather.mapsdk.auth

import android.content.Context

/**
 * Signs an app in with the vendor; [onResult] learns whether the SDK may be used.
 */
object SignInService {
    fun signIn(context: Context, onResult: (signedIn: Boolean) -> Unit) {
        onResult(true)
    }
}
