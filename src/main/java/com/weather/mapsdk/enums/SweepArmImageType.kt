package com.weather.mapsdk.enums

import androidx.annotation.DrawableRes
import com.weather.mapsdk.R

/**
 * The images a local radar's sweeping arm can be drawn with. Each is a raster drawable, because
 * the arm is decoded with BitmapFactory.
 */
enum class SweepArmImageType(@get:DrawableRes val resourceId: Int) {
    /**
     * BitmapFactory cannot decode a vector drawable, so each of these must stay a raster image.
     */
    White(R.drawable.local_radar_sweep_arm_white),
    Green(R.drawable.local_radar_sweep_arm_green),
    Blue(R.drawable.local_radar_sweep_arm_blue)
}
