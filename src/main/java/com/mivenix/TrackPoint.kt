/*
 * Holds a position with time, speed and accuracy; ll builds a new LatLon on each read.
 */
package com.mivenix

data class TrackPoint(val lat: Double, val lon: Double, val time: Long, val speed: Float, val acc: Float) {
    val ll: LatLon get() = LatLon(lat, lon)
}
