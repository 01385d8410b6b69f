/*
 * Provides spherical-Earth geometry in metres: great-circle distance between points and along a
 * polyline, a flat local projection around an origin with its inverse, and gate logic built on
 * that projection. gateAcross() places a Gate across the route segment nearest a tapped point.
 * crossing() then tests whether one step between two fixes passes through such a gate, returning
 * where along the step it happened and optionally checking which side it came from.
 */
package com.mivenix

import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sign
import kotlin.math.sin
import kotlin.math.sqrt

object Geo {
    /**
     * Mean Earth radius in metres; every distance and projected coordinate scales with it.
     */
    private const val R = 6_371_000.0

    fun dist(a: LatLon, b: LatLon): Double {
        val dLat = Math.toRadians(b.lat - a.lat)
        val dLon = Math.toRadians(b.lon - a.lon)
        val h = sin(dLat / 2).let { it * it } +
                cos(Math.toRadians(a.lat)) * cos(Math.toRadians(b.lat)) *
                sin(dLon / 2).let { it * it }
        // Haversine formula; min caps sqrt(h) at 1 so rounding near antipodal points cannot push
        // asin out of its domain and give NaN.
        return 2 * R * asin(min(1.0, sqrt(h)))
    }

    /**
     * Fewer than two points sum over an empty range and give 0.
     */
    fun pathLength(p: List<LatLon>): Double =
        (1 until p.size).sumOf { dist(p[it - 1], p[it]) }

    /** 平面近似：以 o 为原点的局部坐标（米）。 */
    fun toXY(o: LatLon, p: LatLon): DoubleArray {
        // Longitude is scaled by cos(o.lat) at the origin only, so accuracy drops as p moves far
        // from o.
        val x = Math.toRadians(p.lon - o.lon) * cos(Math.toRadians(o.lat)) * R
        val y = Math.toRadians(p.lat - o.lat) * R
        return doubleArrayOf(x, y)
    }

    fun fromXY(o: LatLon, x: Double, y: Double): LatLon =
        LatLon(
            o.lat + Math.toDegrees(y / R),
            o.lon + Math.toDegrees(x / (R * cos(Math.toRadians(o.lat))))
        )

    /**
     * 相邻两个定位点跨过 gate 则返回跨越位置 t∈[0,1]（在运动线段 p1→p2 上）；
     * dir != 0 时要求运动方向穿越为同向。
     */
    fun crossing(p1: LatLon, p2: LatLon, g: Gate): Double? {
        val o = g.a
        val b = toXY(o, g.b)
        val p = toXY(o, p1)
        val q = toXY(o, p2)

        val dx1 = q[0] - p[0]; val dy1 = q[1] - p[1]
        val dx2 = b[0]; val dy2 = b[1]
        // den is the 2D cross product of the step and the gate vector. Example: gate (0,0)→(10,0)
        // and step (5,-5)→(5,5) give den = -100, t = 0.5, s = 0.5.
        val den = dx1 * dy2 - dy1 * dx2
        if (abs(den) < 1e-9) return null          // 平行/共线
        val ox = -p[0]; val oy = -p[1]
        val t = (dy2 * ox - dx2 * oy) / den  // p-q 线段参数
        val s = (ox * dy1 - oy * dx1) / den  // a-b 线段参数
        if (s < 0 || s > 1 || t < 0 || t > 1) return null

        // 运动方向 d 同 pq 方向，gate 法向 n = (-dy2, dx2)，取 d·n 的符号
        if (g.dir != 0) {
            // This equals -den, so the example gives +1: crossing from the right of a→b to its
            // left is +1, the other way -1.
            val sign = sign(dy1 * dx2 - dx1 * dy2).toInt()
            if (sign != g.dir) return null
        }
        return t
    }

    /** 点哪里就把哪里当 gate：取最近的轨迹线段中垂方向画一条固定宽度的栅门线。 */
    fun gateAcross(route: List<LatLon>, tap: LatLon, width: Double, directional: Boolean): Gate {
        // With fewer than two points or only zero-length segments, these defaults put a
        // north–south gate centred on tap.
        var bestD = Double.MAX_VALUE; var bx = 0.0; var by = 0.0; var ux = 1.0; var uy = 0.0
        for (i in 1 until route.size) {
            val a = toXY(tap, route[i - 1]); val b = toXY(tap, route[i])
            val vx = b[0] - a[0]; val vy = b[1] - a[1]
            val len2 = vx * vx + vy * vy
            if (len2 < 1e-6) continue
            val t = (-a[0] * vx + -a[1] * vy) / len2         // tap 在原点
            // Clamping projects onto the segment, not its infinite line, so a tap past an end
            // snaps to that endpoint; strict < below keeps the earliest segment on ties.
            val tc = t.coerceIn(0.0, 1.0)
            val px = a[0] + tc * vx; val py = a[1] + tc * vy
            val d = px * px + py * py
            if (d < bestD) {
                bestD = d; bx = px; by = py
                val len = sqrt(len2); ux = vx / len; uy = vy / len
            }
        }
        // The gate runs along the left normal n of the chosen segment; with unit u, nx*uy - ny*ux
        // is always -1, the sign crossing() yields for travel along u.
        val nx = -uy; val ny = ux
        val a = fromXY(tap, bx - nx * width / 2, by - ny * width / 2)
        val b = fromXY(tap, bx + nx * width / 2, by + ny * width / 2)
        // 正法向指向 (nx,ny)，运动沿 (ux,uy)
        val dir = if (directional) sign(nx * uy - ny * ux).toInt() else 0
        return Gate(a, b, dir)
    }
}
