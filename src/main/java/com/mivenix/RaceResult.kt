/*
 * Holds one finished run with its route, gates, recorded track and telemetry, and recomputes
 * elapsed time, distance and speeds from them on every read.
 */
package com.mivenix

class RaceResult(
    val id: String,
    val routeId: String,
    val routeName: String,
    val contestant: String,
    val contact: String,
    val startTime: Long,
    val finishTime: Long,
    val track: List<TrackPoint>,
    val routePoints: List<LatLon>,
    val start: Gate?,
    val finish: Gate?,
    val trigger: String = "gps",          // "gps" | "cam"
    val camFrameMs: Double = 0.0,
    val syncErrMs: Double = -1.0,
    val gates: Int = 1,
    val tel: List<TelPoint> = emptyList(),
    val telSummary: TelSummary? = null,
) {
    val isCam get() = trigger == "cam"
    val elapsed get() = finishTime - startTime
    val distance get() = Geo.pathLength(track.map { it.ll })
    /**
     * Track speeds are multiplied by 3.6, the metres-per-second to km/h factor; an empty track
     * falls back to 0.
     */
    val maxSpeedKmh get() = (track.map { it.speed }.maxOrNull() ?: 0f) * 3.6
    /**
     * Elapsed is divided by 1000 as milliseconds: 1200 over 120000 ms gives 1200 / 120 * 3.6 = 36.
     * A zero or negative elapsed gives 0 rather than dividing by zero.
     */
    val avgSpeedKmh get() = if (elapsed > 0) distance / (elapsed / 1000.0) * 3.6 else 0.0
}
