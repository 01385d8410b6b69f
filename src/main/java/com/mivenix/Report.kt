/*
 * Builds the export files for one timed run (a multi-page PDF, a GPX track and a CSV of rider
 * telemetry) and a leaderboard PDF over many runs, then hands the files to the system share
 * chooser. pdf draws the first page from the field rows, the time box, drawMap and drawSpeed, then
 * adds a rider-data page through drawRiderPage (which uses drawSeries and drawGG) and a splits
 * page built from splits. All files go to a "reports" folder in the app cache, named by baseName
 * from the contestant and start time, so exporting the same run again overwrites the earlier file.
 * share builds the files and passes them to shareFiles, which turns them into FileProvider URIs.
 * Each paint helper returns a new Paint, so drawing code shares no mutable state.
 */
package com.mivenix

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

object Report {
    /**
     * Page size in PDF points, matching A4 portrait (595 × 842). M is the left and right margin
     * used by every page layout.
     */
    private const val W = 595f
    private const val H = 842f
    private const val M = 40f

    private fun paint(size: Float, color: Int = Color.BLACK, bold: Boolean = false) =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = size
            this.color = color
            typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        }

    private fun stroke(color: Int, w: Float) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        this.color = color
        strokeWidth = w
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    private fun fill(color: Int) = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color }

    /**
     * Each run of characters outside letters, digits, underscore and hyphen becomes one
     * underscore, and underscores at the ends are trimmed. For example, "Team #7!" becomes
     * "Team_7_" and then "Team_7". A name made only of symbols falls back to "result".
     */
    private fun safeName(s: String): String {
        val n = s.replace(Regex("[^A-Za-z0-9_-]+"), "_").trim('_')
        return n.ifEmpty { "result" }
    }

    /**
     * mkdirs runs on every call and its result is ignored. A folder that already exists is simply
     * reused.
     */
    private fun outDir(ctx: Context): File = File(ctx.cacheDir, "reports").apply { mkdirs() }

    /**
     * Uses the device's default time zone. Two runs by the same contestant that start in the same
     * second get the same file name.
     */
    private fun baseName(r: RaceResult): String =
        safeName(r.contestant) + "_" + SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date(r.startTime))

    /**
     * Camera runs describe the gate setup and frame accuracy. The sync part is added only when
     * syncErrMs is above zero. For example, camFrameMs 33.3 with one gate gives "Timed by one
     * camera gate (start + finish). Frame ±33 ms."
     */
    fun triggerText(r: RaceResult): String = if (r.isCam) {
        val mode = if (r.gates >= 2) "separate start and finish camera gates" else "one camera gate (start + finish)"
        val sync = if (r.syncErrMs > 0) String.format(Locale.US, " · Bluetooth clock sync ±%.1f ms", r.syncErrMs) else ""
        String.format(Locale.US, "Timed by %s. Frame ±%.0f ms%s.", mode, r.camFrameMs, sync)
    } else {
        "Timed by GPS start/finish lines (crossing interpolated between GPS fixes)."
    }

    /**
     * Plain-text body for the share intent. The distance line appears only when a GPS track
     * exists, and the lean/G line only when telSummary is present. The trigger text ends the
     * string without a trailing newline.
     */
    fun summary(r: RaceResult): String {
        val sb = StringBuilder()
        sb.append(String.format(Locale.US, "%s — %s\n", r.contestant, r.routeName))
        sb.append(String.format(Locale.US, "Time: %s\n", fmtTime(r)))
        sb.append(String.format(Locale.US, "Start: %s  Finish: %s\n", fmtClock(r.startTime), fmtClock(r.finishTime)))
        if (r.track.isNotEmpty()) sb.append(String.format(Locale.US, "Distance: %s  Avg: %.1f km/h  Max: %.1f km/h\n",
            fmtDist(r.distance), r.avgSpeedKmh, r.maxSpeedKmh))
        r.telSummary?.let {
            sb.append(String.format(Locale.US, "Max lean: %.0f° L / %.0f° R · Max G: %.2f (brake %.2f, accel %.2f, corner %.2f)\n",
                it.maxLeanL, it.maxLeanR, it.maxTotalG, it.maxBrakeG, it.maxAccelG, it.maxLatG))
        }
        sb.append(triggerText(r))
        return sb.toString()
    }

    /**
     * Returns (mark number, elapsed ms since startTime) for every 1000 of accumulated Geo.dist
     * distance. The time at each mark is interpolated linearly inside the track segment that
     * crosses it. A track with fewer than two points gives an empty list.
     */
    fun splits(r: RaceResult): List<Pair<Int, Long>> {
        val out = ArrayList<Pair<Int, Long>>()
        var acc = 0.0
        var next = 1000.0
        for (i in 1 until r.track.size) {
            val a = r.track[i - 1]; val b = r.track[i]
            val seg = Geo.dist(a.ll, b.ll)
            // Zero-length segments are skipped so that the fraction below never divides by zero.
            if (seg <= 0) continue
            // A while loop rather than an if, so one long segment can cross several marks.
            // Example: acc 900, seg 300, next 1000 gives f = 100/300 ≈ 0.333, and the mark falls a
            // third of the way between a.time and b.time; next then becomes 2000, which 1200 does
            // not reach.
            while (acc + seg >= next) {
                val f = (next - acc) / seg
                val t = a.time + ((b.time - a.time) * f).toLong()
                out.add((next / 1000).toInt() to (t - r.startTime))
                next += 1000.0
            }
            acc += seg
        }
        return out
    }

    /**
     * Draws a 70-point blue band with the title. The export date, taken from the current clock
     * rather than the run, is right-aligned by measuring its width.
     */
    private fun header(c: Canvas, title: String) {
        c.drawRect(0f, 0f, W, 70f, fill(0xFF1E88E5.toInt()))
        c.drawText(title, M, 44f, paint(24f, Color.WHITE, true))
        val p = paint(10f, Color.WHITE)
        val s = "GPS Timer · " + fmtDate(System.currentTimeMillis())
        c.drawText(s, W - M - p.measureText(s), 44f, p)
    }

    /**
     * Pages are numbered in the order they are added. The rider page exists only when telemetry
     * exists, and the splits page only when at least one split exists. Page one uses a fixed
     * layout with a running y cursor.
     */
    fun pdf(ctx: Context, r: RaceResult): File {
        val doc = PdfDocument()
        val pg1 = doc.startPage(PdfDocument.PageInfo.Builder(W.toInt(), H.toInt(), 1).create())
        val c = pg1.canvas
        header(c, if (r.isCam) "Gymkhana run report" else "Race report")

        var y = 105f
        // Reads the shared y at call time and draws the label with its value 17 points below. The
        // caller must advance y after each row of two fields.
        fun field(x: Float, label: String, value: String) {
            c.drawText(label, x, y, paint(11f, Color.DKGRAY))
            c.drawText(value, x, y + 17f, paint(13f, Color.BLACK, true))
        }
        // Row 1: contestant, route
        field(M, "Rider / contestant", r.contestant)
        field(300f, if (r.isCam) "Session" else "Route", r.routeName.ifEmpty { "—" })
        y += 42f
        // Row 2: date, contact
        field(M, "Date", SimpleDateFormat("EEEE d MMMM yyyy", Locale.getDefault()).format(Date(r.startTime)))
        field(300f, "Contact", r.contact.ifEmpty { "—" })
        y += 42f
        // Row 3: start, finish (clock times)
        field(M, if (r.isCam) "Start gate triggered" else "Start line crossed", fmtClock(r.startTime))
        field(300f, if (r.isCam) "Finish gate triggered" else "Finish line crossed", fmtClock(r.finishTime))
        y += 42f
        // Row 4: distance and avg/max speed when there is a GPS track
        if (r.track.isNotEmpty()) {
            field(M, "Distance", fmtDist(r.distance))
            field(300f, "Speed avg / max", String.format(Locale.US, "%.1f / %.1f km/h", r.avgSpeedKmh, r.maxSpeedKmh))
        } else {
            field(M, "GPS", "no GPS data for this run")
        }
        // A smaller step than the other rows, because the next line is a single small text line
        // rather than a label/value pair.
        y += 34f
        c.drawText(triggerText(r), M, y, paint(9.5f, Color.DKGRAY))
        y += 12f

        // Elapsed time box
        c.drawRoundRect(RectF(M, y, W - M, y + 66f), 8f, 8f, fill(0xFFFFF3E0.toInt()))
        c.drawText(if (r.isCam) "OFFICIAL TIME (camera gate)" else "ELAPSED TIME", M + 16f, y + 24f,
            paint(11f, Color.DKGRAY, true))
        val tp = paint(34f, Color.BLACK, true)
        // A monospaced bold face keeps the digits of the time evenly spaced. The string is
        // right-aligned inside the box using its measured width.
        tp.typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
        val ts = fmtTime(r)
        c.drawText(ts, W - M - 16f - tp.measureText(ts), y + 48f, tp)
        y += 84f

        // Track map
        c.drawText("Track", M, y, paint(12f, Color.BLACK, true))
        y += 8f
        drawMap(c, RectF(M, y, W - M, y + 300f), r, colorByLean = false)
        y += 315f

        // Speed graph
        c.drawText("Speed (km/h) over time", M, y, paint(12f, Color.BLACK, true))
        y += 8f
        drawSpeed(c, RectF(M, y, W - M, y + 110f), r)

        c.drawText("Report generated on the rider's phone from GPS, accelerometer and gyroscope data.",
            M, H - 14f, paint(8f, Color.GRAY))

        doc.finishPage(pg1)
        // Next free page number; it is incremented only after a page is actually finished.
        var page = 2

        // Rider-data page (lean · G · G-G)
        if (r.tel.isNotEmpty()) {
            val pg = doc.startPage(PdfDocument.PageInfo.Builder(W.toInt(), H.toInt(), page).create())
            drawRiderPage(pg.canvas, r)
            doc.finishPage(pg)
            page++
        }

        // Splits page (km)
        val sp = splits(r)
        // Each row shows the time since the previous mark and the running total. Example: splits
        // (1, 250000) and (2, 490000) give a first row of 250000 ms and 250000 ms, and a second
        // row of 240000 ms and 490000 ms.
        if (sp.isNotEmpty()) {
            val pg = doc.startPage(PdfDocument.PageInfo.Builder(W.toInt(), H.toInt(), page).create())
            val cs = pg.canvas
            cs.drawText("Kilometre splits — ${r.contestant}", M, 60f, paint(16f, Color.BLACK, true))
            val head = paint(11f, Color.DKGRAY, true)
            val body = paint(11f)
            var ty = 90f
            fun row(a: String, b: String, c3: String, p: Paint) {
                cs.drawText(a, M, ty, p); cs.drawText(b, M + 80f, ty, p); cs.drawText(c3, M + 200f, ty, p)
            }
            row("km", "Split", "Total", head)
            ty = 108f
            var prev = 0L
            for ((km, t) in sp) {
                // Rows stop once ty passes H − 40, so the table stays on this single page.
                if (ty > H - 40f) break
                row("$km", fmtDur(t - prev), fmtDur(t), body)
                ty += 16f
                prev = t
            }
            doc.finishPage(pg)
        }

        val file = File(outDir(ctx), baseName(r) + ".pdf")
        // The document must be written before close. The stream is closed by use even if writing
        // throws.
        FileOutputStream(file).use { doc.writeTo(it) }
        doc.close()
        return file
    }

    // ---- Rider data page ----

    private fun drawRiderPage(c: Canvas, r: RaceResult) {
        header(c, "Rider data · " + r.contestant)
        var y = 100f

        r.telSummary?.let {
            val items = listOf(
                "Max lean left" to String.format(Locale.US, "%.0f°", it.maxLeanL),
                "Max lean right" to String.format(Locale.US, "%.0f°", it.maxLeanR),
                "Max braking" to String.format(Locale.US, "%.2f g", it.maxBrakeG),
                "Max acceleration" to String.format(Locale.US, "%.2f g", it.maxAccelG),
                "Max cornering" to String.format(Locale.US, "%.2f g", it.maxLatG),
                "Max combined" to String.format(Locale.US, "%.2f g", it.maxTotalG),
                "Max turn rate" to String.format(Locale.US, "%.0f °/s", it.maxYaw),
                "Top speed" to String.format(Locale.US, "%.1f km/h", r.maxSpeedKmh)
            )
            val colW = (W - 2 * M) / 4f
            items.forEachIndexed { i, (label, value) ->
                val x = M + (i % 4) * colW
                val yy = y + (i / 4) * 44f
                c.drawRoundRect(RectF(x + 2, yy - 14, x + colW - 4, yy + 26), 6f, 6f,
                    fill(0xFFF0F4F8.toInt()))
                c.drawText(label, x + 8, yy, paint(9f, Color.DKGRAY))
                c.drawText(value, x + 8, yy + 18, paint(14f, Color.BLACK, true))
            }
            y += 100f
        }

        // At least 1 ms, because drawSeries divides each sample time by tEnd.
        val tEnd = r.tel.last().tMs.coerceAtLeast(1)

        // Lean graph
        val leanMax = r.tel.maxOf { kotlin.math.abs(it.lean) }.coerceAtLeast(30f).let { ceil(it / 10f) * 10f }
        c.drawText("Lean angle (°)   + right / − left", M, y, paint(12f, Color.BLACK, true))
        y += 6f
        drawSeries(c, RectF(M, y, W - M, y + 130f), tEnd, -leanMax, leanMax,
            listOf(r.tel.map { it.tMs to it.lean } to 0xFF6A1B9A.toInt()))
        y += 150f

        // G forces
        val gMax = r.tel.maxOf { max(kotlin.math.abs(it.lonG), kotlin.math.abs(it.latG)) }
            .coerceAtLeast(1f).let { ceil(it * 2) / 2f }
        c.drawText("G-force   orange: accelerate(+)/brake(−)   blue: cornering left(+)/right(−)",
            M, y, paint(12f, Color.BLACK, true))
        y += 6f
        drawSeries(c, RectF(M, y, W - M, y + 130f), tEnd, -gMax, gMax,
            listOf(r.tel.map { it.tMs to it.lonG } to 0xFFFF6F00.toInt(),
                r.tel.map { it.tMs to it.latG } to 0xFF1E88E5.toInt()))
        y += 150f

        // G-G diagram + track map side by side
        c.drawText("G-G diagram (friction circle)", M, y, paint(12f, Color.BLACK, true))
        c.drawText("Track coloured by lean angle", 310f, y, paint(12f, Color.BLACK, true))
        y += 8f
        // The G-G box spans 40 to 280, which is 240 points wide, the same as its height. That
        // keeps its circles inside the square.
        val boxH = 240f
        drawGG(c, RectF(M, y, 280f, y + boxH), r)
        if (r.track.size >= 2) {
            drawMap(c, RectF(310f, y, W - M, y + boxH), r, colorByLean = true)
        } else {
            c.drawText("No GPS track", 320f, y + 20f, paint(10f, Color.GRAY))
        }

        // The footer text depends on telSummary.method. Any value other than "gps" or "launch", or
        // a missing summary, uses the fallback wording.
        val how = when (r.telSummary?.method) {
            "gps" -> "forward direction found from GPS speed changes"
            "launch" -> "forward direction taken from the launch out of the start gate"
            else -> "forward direction unknown: lean uses total tilt, side from turn direction"
        }
        c.drawText("Phone fixed to the bike; upright reference taken at the start; $how.", M, H - 26f, paint(8f, Color.GRAY))
        c.drawText("Values are smoothed (~3 Hz) to remove engine vibration.", M, H - 14f, paint(8f, Color.GRAY))
    }

    /**
     * Linear mapping with yMin at the bottom edge and yMax at the top. yMax must differ from yMin,
     * or the division has no valid result.
     */
    private fun yOf(box: RectF, yMin: Float, yMax: Float, v: Float): Float =
        box.bottom - (v - yMin) / (yMax - yMin) * box.height()

    /**
     * Whole values print without decimals and others print with one. For example, 40.0 gives "40"
     * and 1.5 gives "1.5".
     */
    private fun fmtNum(v: Float): String =
        if (kotlin.math.abs(v - v.toInt()) < 0.01f) "${v.toInt()}" else String.format(Locale.US, "%.1f", v)

    /**
     * x is the sample time as a fraction of tEnd across the box width. Values are clamped to the
     * axis range so lines stay inside the frame. Series with fewer than two points are skipped.
     */
    private fun drawSeries(
        c: Canvas, box: RectF, tEnd: Long, yMin: Float, yMax: Float,
        series: List<Pair<List<Pair<Long, Float>>, Int>>
    ) {
        c.drawRect(box, stroke(0xFFCCCCCC.toInt(), 1f))
        // The zero line is drawn only when the range spans zero; both rider-page graphs are
        // symmetric, so they always get one.
        if (yMin < 0f && yMax > 0f) {
            val zero = yOf(box, yMin, yMax, 0f)
            c.drawLine(box.left, zero, box.right, zero, stroke(0xFFCCCCCC.toInt(), 0.8f))
        }
        for ((pts, color) in series) {
            if (pts.size < 2) continue
            val path = Path()
            pts.forEachIndexed { i, (t, value) ->
                val x = box.left + t.toFloat() / tEnd * box.width()
                val y = yOf(box, yMin, yMax, value.coerceIn(yMin, yMax))
                if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
            }
            c.drawPath(path, stroke(color, 1.3f))
        }
        val lbl = paint(8f, Color.DKGRAY)
        c.drawText(fmtNum(yMax), box.left + 3f, box.top + 10f, lbl)
        c.drawText(fmtNum(yMin), box.left + 3f, box.bottom - 3f, lbl)
        val end = fmtDur(tEnd)
        c.drawText(end, box.right - lbl.measureText(end) - 3f, box.bottom - 3f, lbl)
    }

    /**
     * The scale puts gMax at half the box width, with rings every 0.5 g. Positive latG is plotted
     * to the left and positive lonG upward, matching the "left" and "accel" labels.
     */
    private fun drawGG(c: Canvas, box: RectF, r: RaceResult) {
        c.drawRect(box, stroke(0xFFCCCCCC.toInt(), 1f))
        val cx = box.centerX()
        val cy = box.centerY()
        // Uses the combined magnitude, hypot(lonG, latG), so every dot falls within the outer
        // ring. It is rounded the same way as in drawRiderPage.
        val gMax = r.tel.maxOf { hypot(it.lonG.toDouble(), it.latG.toDouble()).toFloat() }
            .coerceAtLeast(1f).let { ceil(it * 2) / 2f }
        val scale = (box.width() / 2) / gMax
        var g = 0.5f
        // The 0.01 margin lets the ring at exactly gMax be drawn despite floating-point
        // accumulation of g.
        while (g <= gMax + 0.01f) {
            val r2 = g * scale
            c.drawCircle(cx, cy, r2, stroke(0xFFCCCCCC.toInt(), 0.8f))
            c.drawText(String.format(Locale.US, "%.1f g", g), cx + 2f, cy - r2 - 2f, paint(7f, Color.GRAY))
            g += 0.5f
        }
        c.drawLine(box.left, cy, box.right, cy, stroke(0xFFCCCCCC.toInt(), 0.5f))
        c.drawLine(cx, box.top, cx, box.bottom, stroke(0xFFCCCCCC.toInt(), 0.5f))
        val dot = fill(Color.argb(120, 255, 111, 0))
        for (pt in r.tel) {
            c.drawCircle(cx - pt.latG * scale, cy - pt.lonG * scale, 1.4f, dot)
        }
        val lbl = paint(8f, Color.DKGRAY)
        c.drawText("accel", cx + 3f, box.top + 10f, lbl)
        c.drawText("brake", cx + 3f, box.bottom - 3f, lbl)
        c.drawText("left", box.left + 3f, cy - 3f, lbl)
        c.drawText("right", box.right - 22f, cy - 3f, lbl)
    }

    // Green (upright) -> red (max lean)
    private fun leanColor(lean: Float): Int {
        val f = (kotlin.math.abs(lean) / 45f).coerceIn(0f, 1f)
        return Color.rgb((40 + 215 * f).toInt(), (160 - 120 * f).toInt(), (60 - 30 * f).toInt())
    }

    /**
     * The bounds include route points, track points and both gate endpoints, so everything drawn
     * fits in the box. Positions are projected with Geo.toXY relative to the first of those
     * points, and one scale is used for both axes so shapes keep their proportions.
     */
    private fun drawMap(c: Canvas, box: RectF, r: RaceResult, colorByLean: Boolean) {
        c.drawRect(box, fill(0xFFF5F7FA.toInt()))
        c.drawRect(box, stroke(0xFFCCCCCC.toInt(), 1f))

        val pts = buildList {
            addAll(r.routePoints)
            addAll(r.track.map { it.ll })
            r.start?.let { add(it.a); add(it.b) }
            r.finish?.let { add(it.a); add(it.b) }
        }
        if (pts.isEmpty()) {
            c.drawText("No GPS data", box.left + 10f, box.top + 20f, paint(10f, Color.GRAY))
            return
        }
        val origin = pts.first()
        val xys = pts.map { Geo.toXY(origin, it) }
        val minX = xys.minOf { it[0] }; val maxX = xys.maxOf { it[0] }
        val minY = xys.minOf { it[1] }; val maxY = xys.maxOf { it[1] }
        val pad = 20f
        // max(1.0, span) avoids dividing by zero when every point projects to the same spot.
        // Example: with the page-one box (515 × 300, usable 475 × 260) and spans of 1000 × 400, sx
        // = 0.475 and sy = 0.65, so s = 0.475.
        val sx = (box.width() - 2 * pad) / max(1.0, maxX - minX)
        val sy = (box.height() - 2 * pad) / max(1.0, maxY - minY)
        val s = min(sx, sy)
        // Centres the scaled extent inside the box on both axes.
        val ox = box.left + (box.width() - ((maxX - minX) * s).toFloat()) / 2
        val oy = box.top + (box.height() - ((maxY - minY) * s).toFloat()) / 2

        fun proj(ll: LatLon): Pair<Float, Float> {
            val xy = Geo.toXY(origin, ll)
            // maxY − y flips the vertical axis, so larger projected y appears higher on the page.
            return (ox + ((xy[0] - minX) * s).toFloat()) to (oy + ((maxY - xy[1]) * s).toFloat())
        }
        fun poly(points: List<LatLon>, paint: Paint) {
            if (points.size < 2) return
            val path = Path()
            points.forEachIndexed { i, pt ->
                val (x, y) = proj(pt)
                if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
            }
            c.drawPath(path, paint)
        }

        poly(r.routePoints, stroke(Color.argb(110, 30, 136, 229), 6f))
        if (colorByLean && r.tel.isNotEmpty()) {
            // Each track segment is coloured by the telemetry sample nearest its midpoint time,
            // measured from startTime. A full linear search runs for each segment.
            for (i in 1 until r.track.size) {
                val a = r.track[i - 1]; val b = r.track[i]
                val wall = (a.time + b.time) / 2 - r.startTime
                val lean = r.tel.minByOrNull { kotlin.math.abs(it.tMs - wall) }?.lean ?: 0f
                val (x1, y1) = proj(a.ll)
                val (x2, y2) = proj(b.ll)
                c.drawLine(x1, y1, x2, y2, stroke(leanColor(lean), 3f))
            }
        } else {
            poly(r.track.map { it.ll }, stroke(0xFFFF6F00.toInt(), 2.5f))
        }
        r.start?.let { poly(listOf(it.a, it.b), stroke(0xFF2E7D32.toInt(), 4f)) }
        r.finish?.let { poly(listOf(it.a, it.b), stroke(0xFFC62828.toInt(), 4f)) }
        // The START and FINISH dots mark the first and last track points, separate from the gate
        // lines drawn above.
        if (r.track.isNotEmpty()) {
            val (sx1, sy1) = proj(r.track.first().ll)
            c.drawCircle(sx1, sy1, 5f, fill(0xFF2E7D32.toInt()))
            c.drawText("START", sx1 + 7f, sy1, paint(9f, 0xFF2E7D32.toInt(), true))
            val (fx, fy) = proj(r.track.last().ll)
            c.drawCircle(fx, fy, 5f, fill(0xFFC62828.toInt()))
            c.drawText("FINISH", fx + 7f, fy + 10f, paint(9f, 0xFFC62828.toInt(), true))
        }
        c.drawText("N ↑", box.right - 30f, box.top + 16f, paint(10f, Color.DKGRAY, true))

        // ~1/4 of box width scale bar
        val bar = (box.width() / 4) / s
        if (bar > 0) {
            val nice = 10.0.pow(floor(log10(bar)))
            val len = listOf(1.0, 2.0, 5.0).map { it * nice }.last { it <= bar }
            val barPx = (len * s).toFloat()
            val bx = box.left + 10f; val by = box.bottom - 10f
            c.drawLine(bx, by, bx + barPx, by, stroke(Color.DKGRAY, 2f))
            c.drawText(fmtDist(len), bx, by - 4f, paint(8f, Color.DKGRAY))
        }
    }

    /**
     * Needs at least two track points and a positive elapsed time. The top of the axis is 110% of
     * maxSpeedKmh, and at least 1.
     */
    private fun drawSpeed(c: Canvas, box: RectF, r: RaceResult) {
        c.drawRect(box, stroke(0xFFCCCCCC.toInt(), 1f))
        if (r.track.size < 2 || r.elapsed <= 0) {
            c.drawText("No GPS speed data", box.left + 8f, box.top + 16f, paint(9f, Color.GRAY)); return
        }
        val maxKmh = max(1.0, r.maxSpeedKmh * 1.1)
        val path = Path()
        r.track.forEachIndexed { i, p ->
            val tFrac = ((p.time - r.startTime).toFloat() / r.elapsed).coerceIn(0f, 1f)
            val x = box.left + tFrac * box.width()
            // p.speed is multiplied by 3.6 to plot it on the km/h axis.
            val v = p.speed * 3.6
            val y = box.bottom - (v / maxKmh).toFloat() * box.height()
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        c.drawPath(path, stroke(0xFFFF6F00.toInt(), 1.5f))
        val lbl = paint(8f, Color.DKGRAY)
        c.drawText(String.format(Locale.US, "%.0f", maxKmh), box.left + 3f, box.top + 10f, lbl)
        c.drawText("0", box.left + 3f, box.bottom - 3f, lbl)
        val end = fmtDur(r.elapsed)
        c.drawText(end, box.right - lbl.measureText(end) - 3f, box.bottom - 3f, lbl)
    }

    // ---- GPX ----

    fun gpx(ctx: Context, r: RaceResult): File {
        val iso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
        val sb = StringBuilder()
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
        sb.append("<gpx version=\"1.1\" creator=\"GPS Timer\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n")
        r.track.firstOrNull()?.let {
            sb.append("<wpt lat=\"${it.lat}\" lon=\"${it.lon}\"><time>${iso.format(Date(it.time))}</time><name>START</name></wpt>\n")
        }
        r.track.lastOrNull()?.let {
            sb.append("<wpt lat=\"${it.lat}\" lon=\"${it.lon}\"><time>${iso.format(Date(it.time))}</time><name>FINISH</name></wpt>\n")
        }
        sb.append("<trk><name>").append(escape(r.contestant)).append(" - ").append(escape(r.routeName))
            .append(" - ").append(fmtTime(r)).append("</name><trkseg>\n")
        r.track.forEach {
            sb.append("<trkpt lat=\"${it.lat}\" lon=\"${it.lon}\"><time>${iso.format(Date(it.time))}</time></trkpt>\n")
        }
        sb.append("</trkseg></trk>\n</gpx>\n")
        val file = File(outDir(ctx), baseName(r) + ".gpx")
        file.writeText(sb.toString())
        return file
    }

    /**
     * The ampersand must be replaced first; otherwise the "&" inside the entities added by the
     * later replacements would be escaped again, giving "&amp;lt;".
     */
    private fun escape(s: String): String = s
        .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    // ---- CSV (rider data) ----

    private fun posAt(track: List<TrackPoint>, wall: Long): LatLon? {
        if (track.isEmpty()) return null
        if (wall <= track.first().time) return track.first().ll
        for (i in 1 until track.size) {
            val a = track[i - 1]; val b = track[i]
            if (b.time >= wall) {
                // Two fixes with the same timestamp use f = 0 instead of dividing by zero.
                val f = if (b.time == a.time) 0.0 else (wall - a.time).toDouble() / (b.time - a.time)
                return LatLon(a.lat + (b.lat - a.lat) * f, a.lon + (b.lon - a.lon) * f)
            }
        }
        return track.last().ll
    }

    /**
     * Writes one row per telemetry sample, with its time in seconds since the start. Latitude and
     * longitude are left blank when posAt returns null, which happens only when the track is
     * empty.
     */
    fun csv(ctx: Context, r: RaceResult): File {
        val sb = StringBuilder()
        sb.append("time_s,lat,lon,speed_kmh,lean_deg,long_g,lat_g,yaw_dps\n")
        for (pt in r.tel) {
            val ll = posAt(r.track, r.startTime + pt.tMs)
            sb.append(String.format(
                Locale.US, "%.3f,%s,%s,%.1f,%.1f,%.3f,%.3f,%.1f\n",
                pt.tMs / 1000.0,
                ll?.let { String.format(Locale.US, "%.7f", it.lat) } ?: "",
                ll?.let { String.format(Locale.US, "%.7f", it.lon) } ?: "",
                pt.speedKmh, pt.lean, pt.lonG, pt.latG, pt.yaw
            ))
        }
        val file = File(outDir(ctx), baseName(r) + "_data.csv")
        file.writeText(sb.toString())
        return file
    }

    // ---- Rider leaderboard PDF ----

    fun leaderboardPdf(ctx: Context, title: String, results: List<RaceResult>): File {
        val doc = PdfDocument()
        // Aggregate per rider
        val best = results.groupBy { it.contestant }
            .map { (name, runs) -> Triple(name, runs.minOf { it.elapsed }, runs) }
            .sortedBy { it.second }

        var page = 1
        var pg = doc.startPage(PdfDocument.PageInfo.Builder(W.toInt(), H.toInt(), page).create())
        var c = pg.canvas
        header(c, title)
        var y = 105f
        val head = paint(11f, Color.DKGRAY, true)
        val body = paint(12f)
        val bold = paint(12f, Color.BLACK, true)
        c.drawText("Pos", M, y, head); c.drawText("Rider", M + 40f, y, head)
        c.drawText("Best", M + 250f, y, head); c.drawText("Gap", M + 340f, y, head)
        c.drawText("Runs", M + 430f, y, head)
        y += 20f
        // 0 when results is empty. In that case no standings rows are drawn.
        val leader = best.firstOrNull()?.second ?: 0L
        for ((i, row) in best.withIndex()) {
            val (name, time, runs) = row
            c.drawText("${i + 1}", M, y, bold)
            c.drawText(name, M + 40f, y, bold)
            c.drawText(fmtDurMs(time), M + 250f, y, bold)
            val gap = if (i == 0) "—" else "+" + fmtDurMs(time - leader)
            c.drawText(gap, M + 340f, y, body)
            c.drawText("${runs.size}", M + 430f, y, body)
            y += 20f
        }

        y += 20f
        c.drawText("All runs", M, y, paint(14f, Color.BLACK, true))
        y += 20f
        for (r in results.sortedBy { it.startTime }) {
            // When the run list reaches the bottom margin, the current page is finished and a new
            // one starts at y = 60 without a header.
            if (y > H - 40f) {
                doc.finishPage(pg)
                page++
                pg = doc.startPage(PdfDocument.PageInfo.Builder(W.toInt(), H.toInt(), page).create())
                c = pg.canvas
                y = 60f
            }
            val extra = r.telSummary?.let {
                String.format(Locale.US, "lean %.0f°L/%.0f°R · %.2f g", it.maxLeanL, it.maxLeanR, it.maxTotalG)
            } ?: "no rider data"
            c.drawText(fmtClock(r.startTime), M, y, body)
            c.drawText(r.contestant, M + 100f, y, body)
            c.drawText(fmtDurMs(r.elapsed), M + 250f, y, bold)
            c.drawText(extra, M + 340f, y, paint(10f, Color.DKGRAY))
            y += 17f
        }
        doc.finishPage(pg)

        // Named to the minute from the current time, so two exports in the same minute share one
        // file.
        val file = File(outDir(ctx), "leaderboard_" + SimpleDateFormat("yyyyMMdd_HHmm", Locale.US).format(Date()) + ".pdf")
        FileOutputStream(file).use { doc.writeTo(it) }
        doc.close()
        return file
    }

    // ---- Sharing ----

    fun shareFiles(act: Activity, files: List<File>, subject: String, text: String, email: String?) {
        val uris = files.map {
            FileProvider.getUriForFile(act, act.packageName + ".files", it)
        }
        val intent = if (uris.size == 1) {
            Intent(Intent.ACTION_SEND).apply {
                type = if (files[0].name.endsWith(".pdf")) "application/pdf" else "*/*"
                putExtra(Intent.EXTRA_STREAM, uris[0])
            }
        } else {
            Intent(Intent.ACTION_SEND_MULTIPLE).apply {
                type = "*/*"
                putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
            }
        }
        // grant read permission to targets
        val clip = ClipData.newRawUri("report", uris[0])
        uris.drop(1).forEach { clip.addItem(ClipData.Item(it)) }
        intent.clipData = clip
        // A recipient is filled in only when the contact contains "@".
        if (!email.isNullOrEmpty() && email.contains("@")) {
            intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(email))
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        intent.putExtra(Intent.EXTRA_TEXT, text)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        act.startActivity(Intent.createChooser(intent, "Send"))
    }

    /**
     * The PDF is always included. With withData, the GPX is added only when a track exists and the
     * CSV only when telemetry exists. The summary becomes the message body.
     */
    fun share(act: Activity, r: RaceResult, withData: Boolean) {
        val files = mutableListOf(pdf(act, r))
        if (withData) {
            if (r.track.isNotEmpty()) files.add(gpx(act, r))
            if (r.tel.isNotEmpty()) files.add(csv(act, r))
        }
        shareFiles(act, files, "Your result: ${r.routeName} — ${fmtTime(r)}", summary(r), r.contact)
    }
}
