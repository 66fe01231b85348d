/*
 * Drives ExampleScreen through Robolectric in one test. It builds and starts the activity, then
 * polls until enough layers hold data and prints the map. Next it sends a press and a release at
 * the site's screen point, so the map view's touch handling activates the site. It waits for the
 * local radar loop, advances a few display frames and prints the map and device details again.
 * Finally it tears the activity down. Both waits share waitFor, which runs the main looper's
 * queued work between checks.
 */
package com.weather.example

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import com.weather.pangea.geography.GeoPoint
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Runs [ExampleScreen] on Robolectric: opens it, waits for its data, taps the local radar site and
 * prints what the map shows. `mvn -B -Pexample test` runs it.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRunner {
    /**
     * Fails with "Timed out waiting for ..." once 20 seconds of wall time pass and the condition
     * is still false.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            // The short real sleep lets work on other threads progress before the next check.
            Thread.sleep(10)
        }
    }

    @Test
    fun run() {
        val controller = Robolectric.buildActivity(ExampleScreen::class.java).setup()
        val screen = controller.get()
        val style = screen.mapView.map.style
        waitFor("the map's data") {
            // Waiting here means the first print shows loaded overlays and tiles rather than empty
            // layers.
            style.styleLayers.count { style.getLayerOverlays(it.id).isNotEmpty() || style.getLayerTiles(it.id).isNotEmpty() } >= 4
        }
        screen.printMap()

        // GeoPoint takes longitude first, so the site's longitude goes before its latitude.
        val at = screen.mapView.viewport.screenPointOf(GeoPoint(screen.site.longitude, screen.site.latitude))
        println("Tapping the site at (${at.x.toInt()}, ${at.y.toInt()})")
        // The map view takes the press and treats the release as a tap, which makes the marker's
        // site the active one.
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
            val time = SystemClock.uptimeMillis()
            screen.mapView.dispatchTouchEvent(MotionEvent.obtain(time, time, it, at.x.toFloat(), at.y.toFloat(), 0))
        }
        waitFor("the local radar loop") { screen.localRadar.animatorInfoState.value != null }
        // The sweeping arm turns on display frames.
        repeat(10) {
            Thread.sleep(30)
            // Each pass sleeps real time, then advances the main looper's clock by about one
            // display frame, ten frames in all.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        }
        screen.printMap()
        screen.printDeviceDetails()
        // Walking the activity to destroy runs onDestroy, which removes the radar layers and stops
        // the data service.
        controller.pause().stop().destroy()
    }
}
