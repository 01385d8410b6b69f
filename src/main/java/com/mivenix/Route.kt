/*
 * Holds a route's recorded points, optional start and finish gates, and gate width.
 */
package com.mivenix

import java.util.UUID

/** A gymkhana route: the recorded path plus start and finish gates. */
class Route(
    val id: String = UUID.randomUUID().toString(),
    var name: String,
    val points: MutableList<LatLon> = mutableListOf(),
    var start: Gate? = null,
    var finish: Gate? = null,
    var gateWidth: Double = 30.0,
    val created: Long = System.currentTimeMillis()
) {
    /**
     * Recomputed from points on every read, so edits to points show up.
     */
    val length: Double get() = Geo.pathLength(points)
}
