package com.weather.mapsdk.models.radar

import android.graphics.Bitmap

/**
 * One local radar site.
 *
 * @param layerId the id of the site's layer, also the id of its marker image
 * @param siteId the site's own id
 * @param isOnline picks [onlineIcon] or [offlineIcon] for the site's marker; with no icon for the
 * current state there is no marker
 * @param rangeOverGround how far the radar reaches, in kilometres; the sweeping arm is this long
 */
data class LocalRadarData(
    val layerId: String,
    val siteId: String,
    val latitude: Double,
    val longitude: Double,
    val isOnline: Boolean,
    val onlineIcon: Bitmap?,
    val offlineIcon: Bitmap?,
    val rangeOverGround: Double
)
