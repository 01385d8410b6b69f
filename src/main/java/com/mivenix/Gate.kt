package com.mivenix

/** GPS gate defined by two line endpoints. */
data class Gate(val a: LatLon, val b: LatLon, val dir: Int = 0) {
    /**
     * Arithmetic mean of the endpoint coordinates, not a great-circle midpoint.
     */
    val mid: LatLon get() = LatLon((a.lat + b.lat) / 2.0, (a.lon + b.lon) / 2.0)
}
