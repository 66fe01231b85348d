package com.weather.mapsdk.styler

import android.content.Context
import androidx.annotation.DrawableRes
import com.weather.mapsdk.utils.loadBitmapFrom
import com.weather.pangea.data.Feature
import com.weather.pangea.geography.GeoLine
import com.weather.pangea.geography.GeoPoint
import com.weather.pangea.geography.GeoPolygon
import com.weather.pangea.geography.MultiGeoLine
import com.weather.pangea.geography.MultiGeoPoint
import com.weather.pangea.geography.MultiGeoPolygon
import com.weather.pangea.layer.feature.FeatureStyler
import com.weather.pangea.mapbox.MapboxViewport
import com.weather.pangea.overlay.ImageMarker
import com.weather.pangea.overlay.Overlay
import com.weather.pangea.overlay.OverlayOptions
import com.weather.pangea.visual.Image
import com.weather.pangea.visual.ImageStyle
import com.weather.pangea.visual.ImageStyleOptions

/**
 * The base of the feature layers' stylers. A feature's geometry is split into its points, lines and
 * polygons, and each part is drawn by the matching hook; a part whose hook a styler leaves alone
 * draws nothing.
 */
abstract class TWCMapSDKDefaultStyler(
    protected val context: Context,
    protected val mapboxViewport: MapboxViewport
) : FeatureStyler {

    /**
     * A multi geometry gives one overlay per part, and parts whose hook returns null are dropped.
     * Any other geometry type draws nothing.
     */
    override fun style(feature: Feature): List<Overlay> = when (val geometry = feature.geometry) {
        is GeoPoint -> listOfNotNull(stylePoint(feature, geometry))
        is MultiGeoPoint -> geometry.points.mapNotNull { stylePoint(feature, it) }
        is GeoLine -> listOfNotNull(styleLine(feature, geometry))
        is MultiGeoLine -> geometry.lines.mapNotNull { styleLine(feature, it) }
        is GeoPolygon -> listOfNotNull(stylePolygon(feature, geometry))
        is MultiGeoPolygon -> geometry.polygons.mapNotNull { stylePolygon(feature, it) }
        else -> emptyList()
    }

    /**
     * Each hook returns null unless a styler overrides it, so a styler overrides only the
     * geometries it draws.
     */
    protected open fun stylePoint(feature: Feature, point: GeoPoint): Overlay? = null

    protected open fun styleLine(feature: Feature, line: GeoLine): Overlay? = null

    protected open fun stylePolygon(feature: Feature, polygon: GeoPolygon): Overlay? = null

    /**
     * Adds the drawable [drawableId] to the map's images under [imageId], for image markers to
     * show.
     */
    protected fun registerImage(imageId: String, @DrawableRes drawableId: Int) {
        // A drawable that fails to load is skipped without error, and nothing is added under
        // imageId. The image goes to the viewport, not to this styler.
        context.loadBitmapFrom(drawableId)?.let { mapboxViewport.images.add(imageId, Image(it)) }
    }

    /**
     * A marker at [point] drawn with the image added under [imageId].
     */
    protected fun iconMarker(point: GeoPoint, imageId: String): Overlay =
        ImageMarker(point, OverlayOptions().withStyle(ImageStyle(ImageStyleOptions().withSource(imageId))))

    /**
     * The number under [key] in the feature's properties, whether it came as a number or as text;
     * null when it is missing or not a number.
     */
    protected fun Feature.number(key: String): Double? = properties[key]?.toString()?.toDoubleOrNull()
}
