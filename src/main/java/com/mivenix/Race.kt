package com.mivenix

import android.content.Context
import android.location.Location
import android.os.SystemClock
import java.util.UUID
import kotlin.math.acos
import kotlin.math.max
import org.json.JSONObject

/**
 * Race/record state machine.
 *
 * GPS_LINES (solo): both lines known -> ARMED, first line crossing -> RUNNING, second ->
 * FINISHED. Interpolated timestamps use the GPS fix's elapsedRealtime clock converted to
 * a wall-clock base at Race.reset(); when start and finish lie within 20 m of each other,
 * a finish also requires at least half the route length (minimum 50 m) to be covered.
 *
 * GATE (host): no geometry. The hub's 'start' event flips ARMED->RUNNING (its timestamp
 * mapped to the local clock), the timer and the recording run on that local clock, the
 * 'stop' event (dur) settles FINISHED, then re-ARMs for the next run. GPS remains for the
 * trace and the distance only.
 */
object Race {
    enum class Mode { NONE, RECORD, RACE }
    enum class State { WAIT_GPS, ARMED, RUNNING, FINISHED }
    enum class Trigger { GPS_LINES, GATE }

    private const val MAX_ACCURACY_M = 50f
    private const val MIN_RACE_MS = 5000L
    private const val NS_PER_MS = 1_000_000L

    var mode = Mode.NONE; private set
    var state = State.WAIT_GPS; private set
    var trigger = Trigger.GPS_LINES; private set
    var route: Route? = null; private set
    var contestant = ""; private set
    var contact = ""; private set
    val track: MutableList<TrackPoint> = ArrayList()
    var last: TrackPoint? = null; private set
    var lastResult: RaceResult? = null; private set
    var startTime = 0L; private set      // wall clock ms
    var finishTime = 0L; private set
    private var startRt = 0L             // local elapsedRealtimeNanos of the run start
    private var beginRt = 0L             // rt nanos at reset: start events well before this are stale
    var distance = 0.0; private set      // meters
    var lastAccuracy = 0f; private set

    /** Calibrated static gravity. Set by Standing Start; drives lean when present. */
    private var manualUp: DoubleArray? = null

    // GPS fixes arrive with elapsedRealtimeNanos stamps; base converts them to wall clock.
    private var wallOffsetMs = 0L
    private var lastRt = 0L
    // solo-line state
    private var pendingPrev: TrackPoint? = null
    // gate-mode state
    private var runId: String? = null

    private val recent = ArrayDeque<TrackPoint>()   // gate mode: pre-roll ring
    private val imu = ArrayDeque<ImuSample>()
    private var liveUp: DoubleArray? = null         // auto-calibrated upright reference
    var runsDone = 0; private set
    private val finishedRuns = HashSet<String>()    // never re-open a settled run id

    /** Live signed lean (deg) from the latest IMU sample. */
    var liveLean = Float.NaN; private set
    var liveG = 0f; private set

    private val listeners = linkedSetOf<() -> Unit>()
    fun addListener(l: () -> Unit) { listeners.add(l) }
    fun removeListener(l: () -> Unit) { listeners.remove(l) }
    /**
     * Iterates over a copy so a listener can remove itself during the call.
     */
    private fun fire() { listeners.toList().forEach { it() } }

    /**
     * Gate mode stays active after a finish because it re-arms for the next run.
     */
    val active get() = mode != Mode.NONE && (state != State.FINISHED || trigger == Trigger.GATE)
    val calibrated get() = manualUp != null
    /**
     * Example: 5_000_000_000 ns gives 5000 ms, plus the offset.
     */
    fun wallOf(rtNs: Long) = rtNs / NS_PER_MS + wallOffsetMs
    private fun rtOf(wall: Long) = (wall - wallOffsetMs) * NS_PER_MS

    fun reset() {
        mode = Mode.NONE; state = State.WAIT_GPS; route = null; trigger = Trigger.GPS_LINES
        track.clear(); last = null; lastResult = null; runsDone = 0; startTime = 0; finishTime = 0
        startRt = 0; distance = 0.0; lastAccuracy = 0f; runId = null; finishedRuns.clear()
        recent.clear(); pendingPrev = null; imu.clear()
        manualUp = null; liveUp = null; liveLean = Float.NaN; liveG = 0f
        // The offset is taken once per reset, so a later wall-clock change does not move the
        // timestamps of this session.
        wallOffsetMs = System.currentTimeMillis() - SystemClock.elapsedRealtime()
        beginRt = SystemClock.elapsedRealtimeNanos()
        fire()
    }

    fun beginRecording() { reset(); mode = Mode.RECORD; fire() }

    fun beginRace(r: Route?, name: String, contactInfo: String, trig: Trigger) {
        reset(); mode = Mode.RACE; trigger = trig; route = r
        contestant = name; contact = contactInfo
        if (trig == Trigger.GATE) state = State.ARMED  // gate mode arms without a GPS fix
        fire()
    }

    fun elapsedNow(): Long = when (state) {
        // Clamped so a start stamped ahead of the local clock reads 0, not a negative time.
        State.RUNNING -> maxOf(0L, (SystemClock.elapsedRealtimeNanos() - startRt) / NS_PER_MS)
        State.FINISHED -> finishTime - startTime
        else -> 0L
    }

    fun onLocation(ctx: Context, loc: Location) {
        lastAccuracy = loc.accuracy
        // Too-coarse fixes are discarded, but listeners still fire so the shown accuracy updates.
        // Fixes without an accuracy are kept.
        if (loc.hasAccuracy() && loc.accuracy > MAX_ACCURACY_M) { fire(); return }
        val rt = loc.elapsedRealtimeNanos
        // Repeated or older stamps are dropped. The first fix always passes because last is null.
        if (last != null && rt <= lastRt) return  // non-monotonic stamps would corrupt interpolation
        val prev = last
        val tMs = wallOf(rt)
        val ll = LatLon(loc.latitude, loc.longitude)
        val speed = when {
            loc.hasSpeed() -> loc.speed
            // Fallback speed from the last fix: 10 m in 500 ms gives 20 m/s.
            prev != null && tMs > prev.time ->
                (Geo.dist(prev.ll, ll) / ((tMs - prev.time) / 1000.0)).toFloat()
            else -> 0f
        }
        val p = TrackPoint(loc.latitude, loc.longitude, tMs, speed, loc.accuracy)
        last = p
        lastRt = rt
        when (mode) {
            Mode.RACE -> if (trigger == Trigger.GPS_LINES) lineStep(ctx.applicationContext, prev, p) else gateStep(p)
            Mode.RECORD -> {
                state = State.RUNNING
                val pp = track.lastOrNull()
                if (pp == null) track.add(p)
                else if (Geo.dist(pp.ll, p.ll) >= 3.0) {
                    distance += Geo.dist(pp.ll, p.ll)
                    track.add(p)
                }
            }
            else -> {}
        }
        fire()
    }

    private fun interp(a: TrackPoint, b: TrackPoint, t: Double) = TrackPoint(
        a.lat + (b.lat - a.lat) * t, a.lon + (b.lon - a.lon) * t,
        a.time + ((b.time - a.time) * t).toLong(),
        (a.speed + (b.speed - a.speed) * t).toFloat(), max(a.acc, b.acc))

    private fun frac(a: TrackPoint, b: TrackPoint, at: Long): Double =
        if (b.time == a.time) 0.0 else ((at - a.time).toDouble() / (b.time - a.time)).coerceIn(0.0, 1.0)

    // ---------- GPS line mode (times are wall-clock-from-rt) ----------

    private fun lineStep(ctx: Context, prev: TrackPoint?, p: TrackPoint) {
        val r = route ?: return
        val gs = r.start ?: return
        val gf = r.finish ?: return
        // Arms only once the route has both lines. The first fix only arms, because a crossing
        // needs a previous fix.
        if (state == State.WAIT_GPS) state = State.ARMED
        if (prev == null) return
        when (state) {
            State.ARMED -> {
                val t = Geo.crossing(prev.ll, p.ll, gs) ?: return
                val sp = interp(prev, p, t)
                // startRt is rebuilt from the millisecond wall time, so sub-millisecond precision
                // is lost.
                startTime = sp.time; startRt = rtOf(sp.time)
                track.clear(); track.add(sp); track.add(p)
                distance = Geo.dist(sp.ll, p.ll)
                autoCalibrate()
                state = State.RUNNING
            }
            State.RUNNING -> {
                // When start and finish are within 20 m of each other, a finish also needs enough
                // distance covered. A 300 m route needs 150 m; an 80 m route needs 50 m. Otherwise
                // no distance is needed.
                val minDistance = if (Geo.dist(gs.mid, gf.mid) < 20) max(50.0, r.length * 0.5) else 0.0
                val t = Geo.crossing(prev.ll, p.ll, gf)
                // A finish crossing before 5 s, or before the required distance, is logged as an
                // ordinary fix.
                if (t != null && p.time - startTime >= MIN_RACE_MS && distance >= minDistance) {
                    val fp = interp(prev, p, t)
                    distance += Geo.dist(prev.ll, fp.ll)
                    track.add(fp)
                    finishTime = fp.time
                    // Solo timings aren't hub-synced.
                    finishRun(ctx, UUID.randomUUID().toString(),
                        rtOf(finishTime), 0.0, -1.0, 1)
                } else {
                    distance += Geo.dist(prev.ll, p.ll)
                    track.add(p)
                }
            }
            else -> {}
        }
    }

    // ---------- GATE mode: host stopwatch drives the state machine ----------

    private fun gateStep(p: TrackPoint) {
        when (state) {
            State.RUNNING -> {
                if (track.isEmpty()) {
                    // first fix after the start: interpolate the start point from the last pre-start fix
                    val pp = pendingPrev
                    // Interpolates only when the stored fix and the new fix lie on either side of
                    // the start instant.
                    if (pp != null && pp.time <= startTime && p.time > startTime)
                        track.add(interp(pp, p, frac(pp, p, startTime)))
                }
                track.lastOrNull()?.let { distance += Geo.dist(it.ll, p.ll) }
                track.add(p)
            }
            else -> {
                recent.addLast(p)
                // The pre-roll keeps only the latest 30 fixes.
                while (recent.size > 30) recent.removeFirst()
            }
        }
    }

    fun onHubEvent(ctx: Context, j: JSONObject) {
        if (mode != Mode.RACE || trigger != Trigger.GATE) return
        val run = j.optString("run")
        when (j.optString("t")) {
            "start" -> {
                // A repeated start for an active or settled run id never restarts timing.
                if (state == State.RUNNING || run in finishedRuns) return  // already running or already settled
                val rt = HubClient.hubToLocal(j.getLong("ts"))
                // Ignore a start stamped more than 2 s before this race began.
                if (rt < beginRt - 2_000_000_000L) return
                runId = run
                startRt = rt; startTime = wallOf(rt)
                track.clear(); distance = 0.0
                // Seed the track from the pre-roll: interpolated start point, then the fixes after it.
                val pre = recent.lastOrNull { it.time <= startTime }
                val post = recent.filter { it.time > startTime }
                pendingPrev = pre
                if (pre != null && post.isNotEmpty())
                    track.add(interp(pre, post[0], frac(pre, post[0], startTime)))
                post.forEach { s ->
                    track.lastOrNull()?.let { distance += Geo.dist(it.ll, s.ll) }
                    track.add(s)
                }
                recent.clear()
                autoCalibrate()
                state = State.RUNNING
                fire()
            }
            "stop" -> {
                // A settled run is re-sent only when its stored result has track or telemetry
                // data.
                if (run in finishedRuns) {
                    // already settled: re-send the stored result to the hub
                    val stored = Store.result(ctx, run)
                    if (stored != null && (stored.track.isNotEmpty() || stored.tel.isNotEmpty()))
                        HubClient.sendResult(stored)
                    return
                }
                if (state != State.RUNNING || run != runId) return
                val durNs = j.getLong("dur")
                // Rounds the hub's nanosecond duration to the nearest millisecond: 12_345_600_000
                // ns gives 12346 ms.
                finishTime = startTime + (durNs + NS_PER_MS / 2) / NS_PER_MS
                // Trim the post-finish tail to the stop instant (interpolated finish point);
                // the distance follows the trimmed track.
                val idx = track.indexOfFirst { it.time > finishTime }
                // idx > 0 cuts the track at the first fix after the stop and ends it with the
                // interpolated finish point. idx == 0 means every fix is after the stop, so the
                // track is emptied. idx == -1 keeps the track as is.
                if (idx > 0) {
                    val fp = interp(track[idx - 1], track[idx], frac(track[idx - 1], track[idx], finishTime))
                    while (track.size > idx) track.removeAt(track.lastIndex)
                    track.add(fp)
                } else if (idx == 0) track.clear()
                distance = Geo.pathLength(track.map { it.ll })
                val driftMs = HubClient.syncErrNs / 1e6
                // the event's sync2 latency (clamped at 0) adds to the clock sync error
                val sync2Ms = j.optDouble("sync2", 0.0).coerceAtLeast(0.0)
                // The finish instant is passed in local rt nanos (start plus duration), the same
                // clock the IMU samples use.
                finishRun(ctx.applicationContext, run, durNs + startRt, j.optDouble("frameMs", 0.0), sync2Ms + driftMs, j.optInt("gates", 1))
            }
            "cancel" -> {
                // A cancel only applies to the current run id.
                if (run == runId) { rearm(); fire() }  // discard the run; nothing is sent
            }
        }
    }

    private fun finishRun(ctx: Context, id: String, finishRt: Long,
                          frameMs: Double, syncMs: Double, gates: Int) {
        val r = route
        val gps = track.map { Pair(rtOf(it.time), it.speed.toDouble()) }
        // Includes IMU samples from 1 s before the start up to the finish.
        val samples = imu.filter { it.tNs >= startRt - 1_000_000_000L && it.tNs <= finishRt }
        val calc = TelemetryCalc.process(samples, startRt, finishRt, gps, manualUp)
        val camera = trigger == Trigger.GATE
        // Camera runs without a route fall back to the hub session name.
        val sid = r?.id ?: ""
        val sname = r?.name ?: if (camera) HubClient.session.ifEmpty { "Gymkhana" } else ""
        val result = RaceResult(id, sid, sname, contestant, contact,
            startTime, finishTime, track.toList(), r?.points?.toList() ?: emptyList(),
            r?.start, r?.finish, if (camera) "cam" else "gps",
            frameMs, syncMs, gates,
            calc?.points ?: emptyList(), calc?.summary)
        Store.saveResult(ctx, result)
        lastResult = result
        runsDone++
        finishedRuns.add(id)
        state = State.FINISHED
        fire()
        // Camera runs: send the result to the hub and re-arm for the next run.
        if (camera) { HubClient.sendResult(result); rearm(); fire() }
    }

    private fun rearm() {
        state = State.ARMED; runId = null
        track.clear(); distance = 0.0; pendingPrev = null
        startTime = 0L; startRt = 0L
    }

    // ---------- IMU ----------

    /** Always collect while racing: start calibration needs gravity samples that
     *  arrive BEFORE the start event, i.e. before state flips to RUNNING. */
    fun onImu(s: ImuSample) {
        if (mode != Mode.RACE) return
        imu.addLast(s)
        if (state != State.RUNNING) {
            // outside a run keep only the last 5 s
            while (imu.isNotEmpty() && imu.first().tNs < s.tNs - 5_000_000_000L) imu.removeFirst()
        }
        val r = TelemetryCalc.rot(s.q)
        val af = TelemetryCalc.mul(r, TelemetryCalc.d(s.a))
        val g = Math.hypot(af[0], af[1]) / TelemetryCalc.G
        // Exponential smoothing with factor 0.1: from 0 toward 1 g the first step is 0.1.
        liveG += (0.1 * (g - liveG)).toFloat()  // smoothed lateral g for the live display
        val up = manualUp ?: liveUp ?: return
        // The dot product is clamped because rounding can push it just past ±1, and acos would
        // then return NaN.
        val angle = Math.toDegrees(acos((TelemetryCalc.dot(TelemetryCalc.upOf(r), up)).coerceIn(-1.0, 1.0)))
        val side = TelemetryCalc.mul(r, TelemetryCalc.d(s.g))[2]
        // Inside the ±0.05 dead band the lean keeps its previous sign, so it does not flicker near
        // upright.
        val leftward = side > 0.05 || (!(side < -0.05) && !liveLean.isNaN() && liveLean < 0)
        liveLean = angle.toFloat() * (if (leftward) -1f else 1f)
    }

    /** Average gravity over the 0.7 s before the start as the upright reference,
     *  unless a Standing Start calibration exists. */
    private fun autoCalibrate() {
        if (manualUp != null) return
        // 0.7 s window. The result may be null, which leaves lean undisplayed.
        liveUp = TelemetryCalc.averageUp(imu.toList(), startRt - 700_000_000L, startRt)
    }

    /** Standing Start: the bike sits upright on the line; the last 0.5 s of sensors is the
     *  calibration. False when no usable average is available. */
    fun calibrateUpright(): Boolean {
        val samples = imu.toList()
        val now = samples.lastOrNull()?.tNs ?: return false
        // 0.5 s window ending at the newest sample.
        val up = TelemetryCalc.averageUp(samples, now - 500_000_000L, now) ?: return false
        manualUp = up
        liveUp = up
        return true
    }
}
