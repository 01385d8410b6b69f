package com.mivenix

/** A point in degrees. A data class: points are compared by value (MapKit.fit). */
data class LatLon(val lat: Double, val lon: Double)
