/*
 * Runs the race-mode rider screen and keeps it matched to the shared Race and HubClient state.
 * onCreate builds every view in code. While the activity is resumed, a main-thread runnable
 * reposts itself every 40 ms to redraw the elapsed timer and telemetry line. A single listener,
 * registered with both Race and HubClient, moves their callbacks onto the UI thread and runs
 * update(). update() rebuilds the status banner, start order, last-run line, map overlays and
 * button states from those objects each time, so the screen keeps no race state of its own.
 */
package com.mivenix

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import java.util.Locale
import kotlin.math.abs
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline

/** Race-mode phone screen: elapsed timer, map with live track + "you" dot, queue, last result. */
class RaceActivity : AppCompatActivity() {
    private lateinit var status: TextView
    private lateinit var timer: TextView
    private lateinit var stats: TextView
    private lateinit var lastRun: TextView
    private lateinit var lineupText: TextView
    private lateinit var slotBtn: Button
    private lateinit var calBtn: Button
    private lateinit var reportBtn: Button
    private lateinit var map: MapView
    private lateinit var trackLine: Polyline
    private lateinit var pos: Marker
    /**
     * Becomes true after the first position fix zooms the map to 18. From then on the camera
     * follows the rider only while a run is RUNNING.
     */
    private var fitted = false
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Reposts itself every 40 ms, about 25 refreshes a second. onPause removes it, so it only runs
     * while the screen is resumed.
     */
    private val tick = object : Runnable {
        override fun run() {
            timer.text = fmtDurMs(Race.elapsedNow())
            updateStats()   // live telemetry refresh at UI rate even with no GPS fixes
            handler.postDelayed(this, 40)
        }
    }
    /**
     * The same lambda instance is added and removed in onResume and onPause, so removal matches
     * registration. runOnUiThread keeps view access on the main thread whichever thread fires the
     * callback.
     */
    private val listener = { runOnUiThread { update() } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MapKit.init(this)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // This check runs before any view is created, so an early finish leaves the lateinit
        // fields unset.
        if (Race.mode != Race.Mode.RACE) { finish(); return }
        title = "Rider · ${Race.contestant}"

        val root = vbox(this, 8)
        status = label(this, "", 17f, true).apply {
            gravity = Gravity.CENTER; setTextColor(Color.WHITE); setPadding(dp(this@RaceActivity, 8), dp(this@RaceActivity, 8), dp(this@RaceActivity, 8), dp(this@RaceActivity, 8))
        }
        timer = label(this, "00:00.000", 48f, true).apply { gravity = Gravity.CENTER; typeface = Typeface.MONOSPACE }
        stats = label(this, "", 13f).apply { gravity = Gravity.CENTER }
        lastRun = label(this, "", 14f, true).apply { gravity = Gravity.CENTER }
        lineupText = label(this, "", 14f).apply {
            setPadding(dp(this@RaceActivity, 8), dp(this@RaceActivity, 6), dp(this@RaceActivity, 8), dp(this@RaceActivity, 6))
            setBackgroundColor(Color.argb(24, 128, 128, 128))
        }
        root.addView(status); root.addView(timer); root.addView(stats); root.addView(lastRun)
        root.addView(lineupText)

        // Map with the live track line and the rider's position dot.
        map = MapKit.create(this)
        MapKit.centerOnLastKnown(this, map)
        // The track line is added to the overlays right away. The position dot is only added once
        // a fix exists, in update().
        trackLine = MapKit.line(map, 0xFFFF6F00.toInt(), 5).also { map.overlays.add(it) }
        pos = MapKit.dotMarker(map, 0xFF1976D2.toInt())
        root.addFill(map)

        slotBtn = btn(this, "Change slot") { pickSlot() }
        calBtn = btn(this, "Calibrate upright") {
            if (Race.calibrateUpright()) Toast.makeText(this, "Upright position saved", Toast.LENGTH_SHORT).show()
            else Toast.makeText(this, "No sensor data yet", Toast.LENGTH_SHORT).show()
        }
        // Opens the last run in the in-app result viewer.
        reportBtn = btn(this, "📄 My last run") { Race.lastResult?.let { startActivity(Intent(this, ResultActivity::class.java).putExtra("resultId", it.id)) } }
        root.addView(row(this, slotBtn, calBtn))
        root.addView(row(this, reportBtn, btn(this, "Leave") { leave() }))
        setContentView(root)
        update()
    }

    private fun pickSlot() {
        // The slot dialog needs both a live link and a non-empty lineup.
        if (!HubClient.connected || HubClient.lineup.isEmpty()) {
            Toast.makeText(this, "Not connected to the timer yet", Toast.LENGTH_SHORT).show(); return
        }
        val free = HubClient.freeSlots()
        // The labels are built in the same order as free, so the index the dialog reports maps
        // straight back to free[i]. The current slot is marked only if it appears in the free
        // list.
        val items = free.map { if (it == HubClient.mySlot) "Slot $it (current)" else "Slot $it" }.toTypedArray()
        AlertDialog.Builder(this)
            .setTitle("Pick a free slot (you are in ${HubClient.mySlot})")
            .setItems(items) { _, i -> HubClient.requestSlot(free[i]) }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun leave() {
        confirm("Leave the timing session? Your saved runs stay on this phone.") {
            // The session is torn down before the activity closes: the hub link first, then the
            // tracking service, then the shared race state.
            HubClient.disconnect(); TrackingService.stop(this)
            Race.reset(); finish()
        }
    }

    private fun linkLine(): String = when (HubClient.status) {
        HubClient.Status.CONNECTED -> {
            // A negative syncErrNs means there is no estimate yet. Dividing by 1e6 turns
            // nanoseconds into milliseconds, so 2500000 ns shows as "±2.5 ms".
            val s = if (HubClient.syncErrNs >= 0) String.format(Locale.US, " · sync ±%.1f ms", HubClient.syncErrNs / 1e6) else " · syncing…"
            "Timer ${HubClient.hubName}$s"
        }
        HubClient.Status.CONNECTING -> "Reconnecting to ${HubClient.hubName}…"
        HubClient.Status.REJECTED -> "Refused: ${HubClient.rejectReason}"
        HubClient.Status.OFF -> "Not linked"
    }

    private fun updateStats() {
        val c = Race.last
        // Multiplying speed by 3.6 turns m/s into km/h, so 10 m/s shows as 36.0 km/h.
        val gps = if (c == null) "No GPS fix yet" else String.format(Locale.US, "%.1f km/h · GPS ±%.0f m", c.speed * 3.6, Race.lastAccuracy)
        // NaN lean shows a placeholder. The sign picks the side and abs gives the size, so -23.4
        // renders as "lean 23° L" and 0 as "lean 0° R".
        val lean = if (Race.liveLean.isNaN()) "lean --" else
            String.format(Locale.US, "lean %.0f° %s", abs(Race.liveLean), if (Race.liveLean >= 0f) "R" else "L")
        val g = String.format(Locale.US, " · %.2f g", Race.liveG)
        stats.text = "$gps · $lean$g\n${linkLine()}"
    }

    private fun updateLineup() {
        val ln = HubClient.lineup
        if (ln.isEmpty()) { lineupText.text = "Start order will appear when connected."; return }
        val sb = SpannableStringBuilder("Start order\n")
        for (e in ln) {
            // start marks where this row begins, so the bold span covers only the rider's own row,
            // including its suffixes.
            val start = sb.length
            sb.append(if (e.id == HubClient.upNextId) "▶ " else "   ")
            sb.append("${e.slot}. ${e.name}")
            if (e.id == HubClient.myId) sb.append("  (you)")
            if (e.onCourse) sb.append("  on course")
            if (!e.connected) sb.append("  offline")
            if (e.id == HubClient.myId) sb.setSpan(StyleSpan(Typeface.BOLD), start, sb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            sb.append("\n")
        }
        // trimEnd drops the newline left after the last row.
        lineupText.text = sb.trimEnd()
    }

    private fun update() {
        if (Race.mode != Race.Mode.RACE) return
        // The run state wins first. Only when the run is neither RUNNING nor FINISHED do the hub
        // fields pick the message, and onCourse is checked before queuePos. A queuePos of 0 means
        // up next, 2 gives "2 rider(s) before you", and a negative value falls through to the
        // waiting text.
        val (msg, color) = when (Race.state) {
            Race.State.RUNNING -> "TIMING · ride to the finish" to 0xFF2E7D32.toInt()
            Race.State.FINISHED -> "FINISHED" to 0xFFC62828.toInt()
            else -> when {
                !HubClient.connected -> "Not connected to the timer" to 0xFF888888.toInt()
                HubClient.onCourse -> "Started…" to 0xFF2E7D32.toInt()
                HubClient.queuePos == 0 -> "YOU'RE UP NEXT · go through the start gate" to 0xFFF57C00.toInt()
                HubClient.queuePos > 0 -> "Slot ${HubClient.mySlot} · ${HubClient.queuePos} rider(s) before you" to 0xFF607D8B.toInt()
                else -> "Joined · waiting for the start gate" to 0xFF607D8B.toInt()
            }
        }
        status.text = msg; status.setBackgroundColor(color)
        updateLineup()

        val res = Race.lastResult
        // The lean and g summary is appended only when the result carries one.
        lastRun.text = if (res != null) "Last run: ${fmtTime(res)}" +
            (res.telSummary?.let { String.format(Locale.US, " · lean %.0f°L/%.0f°R · %.2f g", it.maxLeanL, it.maxLeanR, it.maxTotalG) } ?: "") +
            " · runs ${Race.runsDone}" else ""

        // Live map: show the run's track in progress (or the last result's track).
        val track = if (Race.state == Race.State.RUNNING) Race.track else (Race.lastResult?.track ?: emptyList())
        trackLine.setPoints(track.map { MapKit.gp(it.ll) })
        Race.last?.let {
            pos.position = MapKit.gp(it.ll)
            // This guard stops the dot being added again on every update.
            if (pos !in map.overlays) map.overlays.add(pos)
            // The map animates to the rider on every update during a run, but only on the first
            // fix otherwise.
            if (Race.state == Race.State.RUNNING || !fitted) {
                map.controller.animateTo(pos.position)
                if (!fitted) { map.controller.setZoom(18.0); fitted = true }
            }
        }
        // INVISIBLE keeps the button's space, so the row layout does not shift when a result
        // appears.
        reportBtn.visibility = if (Race.lastResult != null) View.VISIBLE else View.INVISIBLE
        // Calibration and slot changes are locked during a run, and a slot change also needs a
        // connection.
        calBtn.isEnabled = Race.state != Race.State.RUNNING
        slotBtn.isEnabled = Race.state != Race.State.RUNNING && HubClient.connected
        updateStats()
        // invalidate() forces a redraw after the overlay points and position change.
        map.invalidate()
    }

    override fun onResume() {
        super.onResume(); map.onResume()
        Race.addListener(listener)
        HubClient.addListener(listener)
        // Calling update() here picks up any changes made while paused, since the listeners were
        // detached during that time.
        update(); handler.post(tick)
    }
    override fun onPause() {
        // This undoes onResume's registrations before the map and activity pause.
        handler.removeCallbacks(tick); Race.removeListener(listener); HubClient.removeListener(listener)
        map.onPause(); super.onPause()
    }
}
