package com.weather.mapsdk.styler

import android.content.Context
import com.weather.mapsdk.R
import com.weather.pangea.data.Feature
import com.weather.pangea.geography.GeoPoint
import com.weather.pangea.mapbox.MapboxViewport
import com.weather.pangea.overlay.Overlay

/**
 * Marks each lightning strike with the strike icon, which is added to the map's images once, when
 * the styler is made.
 */
class TWCMapSDKLightningStyler(
    context: Context,
    mapboxViewport: MapboxViewport
) : TWCMapSDKDefaultStyler(context, mapboxViewport) {

    init {
        // This runs before any feature is styled, so every marker finds its icon. Each new styler
        // adds the image again.
        registerImage(ICON_ID, R.drawable.lightning_strike)
    }

    override fun stylePoint(feature: Feature, point: GeoPoint): Overlay =
        iconMarker(point, ICON_ID)

    private companion object {
        // The same id is used when registering and when drawing.
        const val ICON_ID = "TWCMapSDKLightningIcon"
    }
}
