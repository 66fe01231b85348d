/*
 * Extension helpers for map style layers, layer stacks, drawable-to-bitmap conversion, numeric
 * ranges, nullable maps and temperature conversion. The two bitmap paths differ: toBitmap prefers
 * the drawable's current bounds, while toImage uses only its intrinsic size.
 */
package com.weather.mapsdk.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.mapbox.maps.Style
import com.weather.pangea.core.Stack
import com.weather.pangea.layer.Layer

fun Style.getLayerIdsBetween(
    bottomLayer: String,
    topLayer: String
): List<String> {

    val styleLayerIds = styleLayers.map { it.id }
    val bottomIndex = styleLayerIds.indexOf(bottomLayer)
    val topIndex = styleLayerIds.indexOf(topLayer)
    // A missing bottom id, a missing top id (index -1), or a top at or below the bottom gives an
    // empty list; otherwise both ends are excluded, so ids [a, b, c, d] with bottom a and top d
    // give [b, c].
    return if (bottomIndex < 0 || topIndex <= bottomIndex) {
        emptyList()
    } else {
        styleLayerIds.subList(bottomIndex + 1, topIndex)
    }
}

fun Stack.replace(layer: Layer) {
    val index = indexOf(layer.id)
    if (index < 0) {
        add(layer.id, layer)
        return
    }

    // An existing id is removed and reinserted at the index it had, so the new layer takes the old
    // one's position; an unknown id is appended with add instead.
    remove(layer.id)
    insert(layer.id, layer, index)
}

fun Drawable.toBitmap(): Bitmap {
    if (this is BitmapDrawable) {
        return this.bitmap
    }

    // Non-empty bounds win over intrinsic size; drawables without an intrinsic size report -1,
    // which nonZero turns into 1.
    val width = if (!bounds.isEmpty) bounds.width() else intrinsicWidth
    val height = if (!bounds.isEmpty) bounds.height() else intrinsicHeight

    val bitmap = Bitmap.createBitmap(nonZero(width), nonZero(height), Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    // The drawable's bounds are overwritten to match the bitmap, so they stay changed after this
    // call.
    setBounds(0, 0, canvas.width, canvas.height)
    draw(canvas)
    return bitmap
}

/**
 * Bitmap.createBitmap rejects non-positive sizes, so 0 or -1 becomes 1.
 */
private fun nonZero(value: Int) = if (value <= 0) 1 else value

fun Context.transformVectorToBitmap(
    @DrawableRes id: Int
): Bitmap? {
    return VectorDrawableCompat.create(resources, id, theme)?.toBitmap()
}

fun Context.loadBitmapFrom(
    @DrawableRes id: Int
): Bitmap? {
    return AppCompatResources.getDrawable(this, id)?.toImage()
}

fun Drawable.toImage(): Bitmap {
    return if (this is BitmapDrawable) {
        bitmap
    } else {
        val width = intrinsicWidth.coerceAtLeast(1)
        val height = intrinsicHeight.coerceAtLeast(1)
        toImage(width, height)
    }
}

private fun Drawable.toImage(width: Int, height: Int): Bitmap {
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    setBounds(0, 0, canvas.width, canvas.height)
    draw(canvas)
    return bitmap
}

/**
 * toInt truncates, so 1.9..4.7 becomes 1..4.
 */
fun <T> ClosedRange<T>.toPangea(): IntRange
    where T : Number, T : Comparable<T> = IntRange(start.toInt(), endInclusive.toInt())

fun <K, V> Map<K, V?>.filterValuesNotNull(): Map<K, V> {
    // Null values are filtered out first, so the !! cannot fail.
    return filterValues { value -> value != null }.mapValues { it.value!! }
}

fun celsiusFromFahrenheit(fahrenheit: Double): Double {
    val fahrenheitToCelsCoeff = 5.0 / 9.0

    // For example 212 °F gives (212 - 32) * 5/9 = 100 °C.
    return (fahrenheit - 32.0) * fahrenheitToCelsCoeff
}
