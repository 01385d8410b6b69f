/*
 * Shows one stored result: a large time label, a summary, a note when a camera-triggered result
 * still lacks phone data, and a map with the route, gate lines, the recorded track and start and
 * end dots. The result id comes from the "resultId" intent extra, and the screen closes before
 * building any views if no result is found. The map is then fitted to the track and gate points,
 * and it is resumed and paused with the activity.
 */
package com.mivenix

import android.graphics.Color
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import org.osmdroid.views.MapView

class ResultActivity : AppCompatActivity() {
    private lateinit var map: MapView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before any MapKit map is created further down.
        MapKit.init(this)
        // A missing extra becomes an empty id, which goes through the same lookup. A failed lookup
        // finishes the activity and returns early.
        val r = Store.result(this, intent.getStringExtra("resultId") ?: "") ?: run { finish(); return }
        title = "Result · ${r.contestant}"

        val col = vbox(this, 8)
        col.addView(label(this, fmtTime(r), 40f, true))
        col.addView(label(this, Report.summary(r), 13f))
        // The note appears only for camera results with neither track points nor telemetry, so
        // only the gate time is known.
        if (r.isCam && r.track.isEmpty() && r.tel.isEmpty()) {
            col.addView(
                label(
                    this,
                    "Official gate time only: the rider's phone data has not arrived (yet).",
                    12f,
                ).apply { setTextColor(0xFF888888.toInt()) },
            )
        }

        map = MapKit.create(this)
        // Overlays draw in list order, so the route sits beneath the gates, track and dots added
        // after it.
        if (r.routePoints.isNotEmpty()) {
            map.overlays.add(MapKit.line(map, Color.argb(140, 30, 136, 229), 5).apply {
                setPoints(r.routePoints.map { MapKit.gp(it) })
            })
        }
        r.start?.let { map.overlays.add(MapKit.line(map, 0xFF2E7D32.toInt(), 6).apply { MapKit.gateLine(map, it, this) }) }
        r.finish?.let { map.overlays.add(MapKit.line(map, 0xFFC62828.toInt(), 6).apply { MapKit.gateLine(map, it, this) }) }
        // The track line is added even for an empty track, and then has no points.
        map.overlays.add(MapKit.line(map, 0xFFFF6F00.toInt(), 5).apply {
            setPoints(r.track.map { MapKit.gp(it.ll) })
        })
        r.track.firstOrNull()?.let { p ->
            map.overlays.add(MapKit.dotMarker(map, 0xFF2E7D32.toInt()).apply { position = MapKit.gp(p.ll) })
        }
        r.track.lastOrNull()?.let { p ->
            map.overlays.add(MapKit.dotMarker(map, 0xFFC62828.toInt()).apply { position = MapKit.gp(p.ll) })
        }
        addFill(col, map)

        col.addView(row(
            this,
            btn(this, "📤 Send report (PDF)") { send(r, false) },
            btn(this, "PDF + GPS/sensor data") { send(r, true) },
        ))
        col.addView(btn(this, "Delete result") {
            // Deletion waits for confirmation, then closes the screen because the shown result is
            // gone.
            confirm(this, "Delete this result?") {
                Store.deleteResult(this, r.id); finish()
            }
        })
        setContentView(col)
        // Fitting uses the track points plus whichever gate endpoints exist. With none of them,
        // the map centres on the last known location instead.
        val pts = r.track.map { it.ll } +
            listOfNotNull(r.start?.a, r.start?.b, r.finish?.a, r.finish?.b)
        if (pts.isNotEmpty()) MapKit.fit(map, pts) else MapKit.centerOnLastKnown(this, map)
    }

    private fun send(r: RaceResult, withData: Boolean) {
        // Any exception while building or sharing the report becomes a long toast with its message
        // instead of propagating.
        try { Report.share(this, r, withData) }
        catch (e: Exception) { Toast.makeText(this, "Could not build report: ${e.message}", Toast.LENGTH_LONG).show() }
    }

    /**
     * The map is resumed after the activity and paused before it, so it follows the activity's
     * lifecycle.
     */
    override fun onResume() { super.onResume(); map.onResume() }
    override fun onPause() { map.onPause(); super.onPause() }
}
