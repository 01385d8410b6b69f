/*
 * Turns IMU samples (each with q, a and g arrays) plus a GPS speed series into decimated lean,
 * longitudinal and lateral G, yaw-rate and speed points, and a TelSummary of peak values. process
 * first fixes a reference up vector in device coordinates and builds an east/north horizontal
 * basis from it. It projects gravity-free acceleration onto that basis and estimates the forward
 * axis, either by regressing GPS speed change on that acceleration or from the launch acceleration
 * direction. It then derives per-sample values in the world frame from each sample's rotation
 * matrix. The vector helpers store 3x3 matrices as row-major 9-element DoubleArrays.
 */
package com.mivenix

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt

object TelemetryCalc {

    /**
     * Standard gravity in m/s², subtracted from accelerations and used to express them in G.
     */
    const val G = 9.80665

    // ---- 最小3Dベクトル演算 ----

    fun rot(q: FloatArray): DoubleArray {
        val x = q[0].toDouble(); val y = q[1].toDouble(); val z = q[2].toDouble()
        // With only three components, w is rebuilt from the unit-norm condition, clamped at zero
        // so rounding never feeds a negative value to sqrt.
        val w = if (q.size >= 4) q[3].toDouble()
                else sqrt(max(0.0, 1 - x*x - y*y - z*z))
        // Row-major rotation matrix of the unit quaternion; for example, (0,0,0,1) gives the
        // identity matrix.
        return doubleArrayOf(
            1 - 2*(y*y + z*z), 2*(x*y - z*w),     2*(x*z + y*w),
            2*(x*y + z*w),     1 - 2*(x*x + z*z), 2*(y*z - x*w),
            2*(x*z - y*w),     2*(y*z + x*w),     1 - 2*(x*x + y*y),
        )
    }

    fun mul(r: DoubleArray, v: DoubleArray) = doubleArrayOf(
        r[0]*v[0] + r[1]*v[1] + r[2]*v[2],
        r[3]*v[0] + r[4]*v[1] + r[5]*v[2],
        r[6]*v[0] + r[7]*v[1] + r[8]*v[2])

    /**
     * The third row, which is the world z axis expressed in device coordinates when the matrix
     * maps device to world.
     */
    fun upOf(r: DoubleArray) = doubleArrayOf(r[6], r[7], r[8])

    fun dot(a: DoubleArray, b: DoubleArray) = a[0]*b[0] + a[1]*b[1] + a[2]*b[2]

    fun cross(a: DoubleArray, b: DoubleArray) = doubleArrayOf(
        a[1]*b[2] - a[2]*b[1], a[2]*b[0] - a[0]*b[2], a[0]*b[1] - a[1]*b[0])

    fun norm(a: DoubleArray): DoubleArray {
        val l = sqrt(dot(a, a))
        // Near-zero vectors are returned as they are instead of being divided by a tiny length.
        return if (l < 1e-9) a else doubleArrayOf(a[0]/l, a[1]/l, a[2]/l)
    }

    fun d(f: FloatArray) =
        doubleArrayOf(f[0].toDouble(), f[1].toDouble(), f[2].toDouble())

    // ---- 姿勢 ----

    /** [from,to] のサンプルの重力方向(端末座標)平均を返す */
    fun averageUp(samples: List<ImuSample>, from: Long, to: Long): DoubleArray? {
        val acc = DoubleArray(3)
        var n = 0
        for (s in samples) {
            if (s.tNs !in from..to) continue
            val up = upOf(rot(s.q))
            for (i in 0..2) acc[i] += up[i]
            n++
        }
        // Returns null when no sample falls in the inclusive window, so process can try its next
        // window.
        if (n == 0) return null
        // Normalising the sum of unit vectors gives their mean direction without dividing by n.
        return norm(acc)
    }

    private fun speedAt(speeds: List<Pair<Long, Double>>, tNs: Long): Double {
        if (speeds.isEmpty()) return 0.0
        // Times outside the series clamp to the end speeds; inside, the value is interpolated
        // linearly, so (0 s, 10) and (2 s, 20) give 15 at 1 s.
        if (tNs <= speeds.first().first) return speeds.first().second
        if (tNs >= speeds.last().first) return speeds.last().second
        for (i in 1 until speeds.size) {
            val (t2, s2) = speeds[i]
            if (t2 >= tNs) {
                val (t1, s1) = speeds[i - 1]
                // Duplicate timestamps return the later speed and avoid a division by zero.
                return if (t2 == t1) s2 else s1 + (s2 - s1) * (tNs - t1) / (t2 - t1)
            }
        }
        return speeds.last().second
    }

    /**
     * 区間 [startNs,endNs] を処理してインスペクタ用系列+サマリを返す。
     * manualUp を渡すと自動姿勢推定をスキップ。null等で見送りの場合は null。
     */
    fun process(
        samples: List<ImuSample>,
        startNs: Long, endNs: Long,
        speeds: List<Pair<Long, Double>>,
        manualUp: DoubleArray?,
    ): Telemetry? {
        // 1) 上方向: 開始前0.7秒の平均 → 無ければ開始後0.5秒の平均
        val up: DoubleArray
        if (manualUp != null) {
            up = manualUp
        } else {
            // If the pre-start window is empty, it tries the half second after start, and returns
            // null if both windows are empty.
            up = averageUp(samples, startNs - 700_000_000L, startNs)
                ?: averageUp(samples, startNs, startNs + 500_000_000L)
                ?: return null
        }
        val win = samples.filter { it.tNs in startNs..endNs }
        if (win.size < 10) return null

        // 2) 水平面の基底ベクトルと水平加速度成分
        val ref = if (kotlin.math.abs(up[0]) < 0.9) doubleArrayOf(1.0, 0.0, 0.0)
                  else doubleArrayOf(0.0, 1.0, 0.0)
        val east = norm(cross(ref, up))
        // east, north and up form an orthonormal basis in device coordinates.
        val north = cross(up, east)
        val rots = win.map { rot(it.q) }
        val ax = DoubleArray(win.size); val ay = DoubleArray(win.size)
        for (i in win.indices) {
            val u = upOf(rots[i])
            val a = d(win[i].a)
            // east/north stay fixed in device coordinates, so this projection assumes the device
            // does not rotate relative to the vehicle.
            val f = doubleArrayOf(a[0] - u[0]*G, a[1] - u[1]*G, a[2] - u[2]*G)
            // f has gravity removed using each sample's own up vector; ax and ay are its
            // components along east and north.
            ax[i] = dot(f, east); ay[i] = dot(f, north)
        }

        // 3) 前後軸のヨー補正: GPS速度の時系列回帰が第一候補
        var angle: Double? = null
        var method = "unknown"
        val sp = speeds.filter { it.first in startNs..endNs }
        if (sp.size >= 4) {
            var saa = 0.0; var sbb = 0.0; var sab = 0.0
            var sat = 0.0; var sbt = 0.0; var stt = 0.0
            var used = 0
            for (i in 1 until sp.size - 1) {
                // Speed change is a central difference over neighbouring fixes, so 10 to 14 m/s
                // over 2 s gives a dv of 2 m/s².
                val dtNs = sp[i + 1].first - sp[i - 1].first
                if (dtNs <= 0) continue
                val dv = (sp[i + 1].second - sp[i - 1].second) / (dtNs / 1e9)
                var sx = 0.0; var sy = 0.0; var n = 0
                for (j in win.indices) {
                    if (win[j].tNs in sp[i - 1].first..sp[i + 1].first) {
                        sx += ax[j]; sy += ay[j]; n++
                    }
                }
                // Spans with fewer than five IMU samples are skipped; otherwise the span's mean
                // horizontal acceleration is paired with dv.
                if (n < 5) continue
                val mx = sx / n; val my = sy / n
                // These sums build a least-squares fit dv ≈ gx·mx + gy·my with no intercept.
                saa += mx * mx; sbb += my * my; sab += mx * my
                sat += mx * dv; sbt += my * dv; stt += dv * dv
                used++
            }
            val det = saa * sbb - sab * sab
            if (used >= 3 && det > 1e-6 && stt > 1e-6) {
                // Cramer's rule solves the 2x2 normal equations.
                val gx = (sbb * sat - sab * sbt) / det
                val gy = (saa * sbt - sab * sat) / det
                // This is the expanded sum of squared residuals, so explained is an R² about zero
                // rather than about the mean.
                val resid = stt - 2 * (gx * sat + gy * sbt) +
                        (gx * gx * saa + 2 * gx * gy * sab + gy * gy * sbb)
                val explained = 1 - resid / stt
                // Accepted only if the fit explains over 30% of dv variance and the gain exceeds
                // 0.3; the angle is the forward axis in the east/north plane.
                if (explained > 0.3 && hypot(gx, gy) > 0.3) {
                    // The forward direction is the gain vector: if dv tracks only ax, then gx > 0,
                    // gy = 0 and angle is 0, so forward equals east.
                    angle = atan2(gy, gx); method = "gps"
                }
            }
        }
        // フォールバック: 発進後1秒間の平均加速度の方向
        if (angle == null) {
            var sx = 0.0; var sy = 0.0; var n = 0
            for (i in win.indices) {
                // Because win starts at startNs, this averages the first second of the interval.
                if (win[i].tNs <= startNs + 1_000_000_000L) { sx += ax[i]; sy += ay[i]; n++ }
            }
            if (n > 0) {
                val mx = sx / n; val my = sy / n
                // 0.05 G is about 0.49 m/s²; a weaker launch leaves angle null.
                if (hypot(mx, my) > 0.05 * G) { angle = atan2(my, mx); method = "launch" }
            }
        }
        // auxEast is the forward axis in device coordinates, and auxNorth is up crossed with it,
        // the horizontal axis perpendicular to forward.
        val auxEast: DoubleArray? = angle?.let { a ->
            DoubleArray(3) { k -> cos(a) * east[k] + sin(a) * north[k] }
        }
        val auxNorth = auxEast?.let { cross(up, it) }

        // 4) 出力点の生成（40ms以上の間隔に間引き）＋サマリ
        val pts = ArrayList<TelPoint>()
        var lastTMs = -1_000_000L
        var mR = 0.0; var mL = 0.0; var mA = 0.0; var mB = 0.0
        var mLat = 0.0; var mTot = 0.0; var mYaw = 0.0
        var prevLon = 0.0; var prevLat = 0.0; var prevTilt = 0.0
        var first = true
        for (i in win.indices) {
            val rot = rots[i]
            val u = upOf(rot)
            val a = d(win[i].a)
            // In the world frame z is vertical, so gravity is removed by subtracting G from z
            // alone.
            val f = mul(rot, a); f[2] -= G
            val w = mul(rot, d(win[i].g))
            // yaw is the world-vertical component of the rotated g vector and is later converted
            // with toDegrees, so it is treated as rad/s.
            val yaw = w[2]

            var tilt: Double; var lonG: Double; var latG: Double
            if (auxEast != null && auxNorth != null) {
                // Lean is the angle of the current up vector around the forward axis, measured
                // from the reference up toward auxNorth.
                tilt = Math.toDegrees(atan2(dot(u, auxNorth), dot(u, up)))
                val hv = mul(rot, auxEast)
                val hz = hypot(hv[0], hv[1])
                // hz is the horizontal length of the forward axis in the world frame; at 0.2 or
                // below (forward within about 78° of vertical), both G values are zeroed.
                if (hz > 0.2) {
                    val vx = hv[0] / hz; val vy = hv[1] / hz
                    lonG = (f[0] * vx + f[1] * vy) / G
                    // lonG projects onto the unit forward heading, and latG projects onto that
                    // heading turned 90° counterclockwise about world z.
                    latG = (-f[0] * vy + f[1] * vx) / G
                } else { lonG = 0.0; latG = 0.0 }
            } else {
                // 前後軸なし: 左右方向は横加速度の大きさで代表し、傾き正負はヨー正負を代用
                tilt = Math.toDegrees(kotlin.math.acos(dot(u, up).coerceIn(-1.0, 1.0)))
                if (yaw > 0) tilt = -tilt
                latG = hypot(f[0], f[1]) / G * (if (yaw > 0) 1 else -1)
                lonG = 0.0
            }

            if (!first) {
                // Exponential smoothing moves G values a quarter of the way (previous 0 and raw
                // 0.4 give 0.1) and tilt half the way; the first sample passes through unsmoothed.
                lonG = prevLon + (lonG - prevLon) * 0.25
                latG = prevLat + (latG - prevLat) * 0.25
                tilt = prevTilt + (tilt - prevTilt) * 0.5
            }
            first = false

            // Peaks use the smoothed values of every sample, not only emitted points, and start at
            // zero, so they are never negative.
            mR = max(mR, tilt); mL = max(mL, -tilt)
            mA = max(mA, lonG); mB = max(mB, -lonG)
            mLat = max(mLat, kotlin.math.abs(latG))
            mTot = max(mTot, hypot(lonG, latG))
            val yawDps = Math.toDegrees(yaw)
            mYaw = max(mYaw, kotlin.math.abs(yawDps))

            // Milliseconds since startNs, truncated by integer division.
            val tMs = (win[i].tNs - startNs) / 1_000_000
            // lastTMs starts far negative, so the first sample is always emitted; each later point
            // needs a gap of at least 40 ms.
            if (tMs - lastTMs >= 40) {
                lastTMs = tMs
                pts.add(TelPoint(tMs, tilt.toFloat(), lonG.toFloat(), latG.toFloat(),
                        yawDps.toFloat(), (speedAt(speeds, win[i].tNs) * 3.6).toFloat()))
            }
            prevLon = lonG; prevLat = latG; prevTilt = tilt
        }
        return Telemetry(pts, TelSummary(
            mR.toFloat(), mL.toFloat(), mA.toFloat(), mB.toFloat(),
            mLat.toFloat(), mTot.toFloat(), mYaw.toFloat(), method))
    }
}
