package com.mivenix

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.math.sqrt

/**
 * Watches frames from a camera pointed at a gate and fires when something crosses the beam.
 *
 * The region of interest is sampled into a small 2D grid of averaged cells (so a tiny feature still
 * works). A cell counts as obscured when its colour moves far enough from the calibrated baseline,
 * and the gate counts as blocked once a large enough fraction of cells is obscured.
 *
 * Distances are measured in a chroma-weighted space, with the two chroma channels doubled so colour
 * dominates over brightness.
 *
 * Thread model: [analyze] runs on the camera analyzer thread and is the ONLY place gate state is
 * mutated. [calibrate] / [disarm] are called from the UI and are queued and applied at the top of
 * the next frame, so there is no cross-thread state. Callbacks are delivered on the main thread.
 *
 * The state machine only reacts to an edge once the blocked/clear signal has been stable for
 * [confirmFrames] consecutive frames; the edge is stamped at the first frame of that stable run.
 */
class GateDetector(private val listener: Listener) : ImageAnalysis.Analyzer {

    enum class Role { BOTH, START, FINISH }

    enum class Mode { IDLE, CALIBRATING, ARMED, RUNNING, WAIT_CLEAR, STOPPED }

    interface Listener {
        /** [frameMs] is the measured duration of one analysis frame. */
        fun onStarted(startNs: Long, startEpochMs: Long)
        fun onStopped(stopNs: Long, durationNs: Long, frameMs: Double)

        /** A crossing in START- or FINISH-only role: reports the instant without running a timer here. */
        fun onPulse(atNs: Long, epochMs: Long, frameMs: Double)
        fun onArmed()

        /** Called at most ~every 80 ms on the main thread, for the status overlay. */
        fun onStatus(status: Status)
    }

    data class Status(
        val mode: Mode,
        val blocked: Boolean,
        val level: Float,        // 0..1, live fraction of cells obscured vs the arming reference
        val trigger: Float,      // obscured-cell fraction required to declare a block
        val fps: Double,
        val hasBaseline: Boolean,
        val uprightAspect: Float, // width / height of the upright analysed frame (for orientation)
    )

    // Tunables (updated live from UI / config), hence @Volatile.
    @Volatile var roiCx = 0.5f          // ROI centre, normalized 0..1 in the upright frame
    @Volatile var roiCy = 0.5f
    @Volatile var roiSize = 0.15f       // square side as a fraction of the frame's short edge
    @Volatile var cellThreshold = 33f   // chroma-weighted distance a cell must move to count obscured
    @Volatile var triggerFraction = 0.25f // fraction of cells that must be obscured to declare a block
    @Volatile var minRunNs = 1_000_000_000L   // minimum run duration before a block counts as the finish
    @Volatile var rearmClearNs = 1_000_000_000L // must be clear this long before the gate re-arms
    /** When true, stamp each crossing with the gate camera's own sensor timestamp (→ elapsedRealtime
     *  epoch) instead of the analyze-arrival time, so the internal delay between seeing the cross and
     *  processing it drops out. Valid only when the camera is pinned to the elapsedRealtime timebase. */
    @Volatile var realtimeTimestamps = false
    @Volatile var role = Role.BOTH

    // Commands from other threads.
    private sealed class Cmd { data class Calibrate(val skipFrames: Int) : Cmd(); object Disarm : Cmd() }
    private val commands = ConcurrentLinkedQueue<Cmd>()
    private val main = Handler(Looper.getMainLooper())

    private val grid = 8                 // grid x grid cells over the ROI
    /**
     * 64 cells × 36 samples gives 2304 point reads per plane per frame.
     */
    private val samples = 6              // samples per cell (S x S); cheap point reads underneath
    /**
     * Each cell holds three floats (Y, U, V) at (gy * grid + gx) * 3.
     */
    private val cur = FloatArray(grid * grid * 3)
    private val baseline = FloatArray(grid * grid * 3)
    private val calibSum = FloatArray(grid * grid * 3)

    private var mode = Mode.IDLE

    private var calibSkip = 0
    private var calibCount = 0

    // State-machine debounce: a change is only applied once the raw decision has been observed on
    // this many consecutive frames, so a single-frame glitch can't trigger.
    private val confirmFrames = 2
    private var candBlocked = false
    private var candCount = 0
    private var candTs = 0L          // timestamp of the FIRST frame of the current candidate run
    private var stableBlocked = false
    private var stableSinceTs = 0L   // when the stable signal began — drives re-arm

    private var startTs = 0L
    private var startRt = 0L             // elapsedRealtime of the start edge
    private var clearedAfterStart = false

    // Frame cadence, measured (an EWMA) rather than assumed; reported with each crossing.
    private var lastTs = 0L
    /**
     * Assumes 30 fps until frames have been measured.
     */
    private var avgFrameNs = 1e9 / 30.0
    private var lastStatusPost = 0L
    private var hasBaseline = false
    private var level = 0f
    private var aspect = 0.75f

    /** Re-capture the baseline, skipping the first [skipFrames] frames. */
    fun calibrate(skipFrames: Int = 6): Boolean = commands.add(Cmd.Calibrate(skipFrames))
    fun disarm(): Boolean = commands.add(Cmd.Disarm)

    override fun analyze(image: ImageProxy) {
        try {
            val ts = image.imageInfo.timestamp
            if (lastTs != 0L) {
                val dt = (ts - lastTs).toDouble()
                // The first frame only seeds lastTs. Gaps of 0.5 s or more are treated as stalls
                // and left out of the average.
                if (dt > 0 && dt < 5e8) avgFrameNs = avgFrameNs * 0.9 + dt * 0.1  // EWMA, skip stalls
            }
            lastTs = ts
            aspect = if (image.imageInfo.rotationDegrees % 180 == 0) image.width.toFloat() / image.height
                     else image.height.toFloat() / image.width
            // Commands are applied before measuring, so a calibrate request affects this very
            // frame.
            handleCommands()
            measure(image, cur)

            // Once a baseline exists, every mode except CALIBRATING runs detection, but onEdge
            // only acts in ARMED and RUNNING.
            when (mode) {
                Mode.CALIBRATING -> calibrateStep(ts)
                else -> if (hasBaseline) detectStep(ts)
            }
            postStatus(ts)
        } finally {
            // The image is closed even when analysis throws, so CameraX keeps delivering frames.
            image.close()
        }
    }

    private fun handleCommands() {
        while (true) {
            val c = commands.poll() ?: break
            when (c) {
                is Cmd.Calibrate -> { mode = Mode.CALIBRATING; calibSkip = c.skipFrames; calibCount = 0; calibSum.fill(0f) }
                // Disarm keeps the baseline, so detection resumes as soon as the mode changes
                // again.
                Cmd.Disarm -> mode = Mode.IDLE
            }
        }
    }

    private fun calibrateStep(ts: Long) {
        if (calibSkip > 0) { calibSkip--; return }
        for (i in cur.indices) calibSum[i] += cur[i]
        calibCount++
        if (calibCount >= 10) {
            for (i in baseline.indices) baseline[i] = calibSum[i] / calibCount
            hasBaseline = true
            // Setting candCount to confirmFrames treats "clear" as already confirmed, so the first
            // blocked frame starts a fresh candidate run at count 1.
            stableBlocked = false; candBlocked = false; candCount = confirmFrames
            // Starts the re-arm clock at the moment the baseline is captured.
            stableSinceTs = ts
            mode = Mode.ARMED
            main.post { listener.onArmed() }
        }
    }

    private fun detectStep(ts: Long) {
        val th = cellThreshold
        val n = grid * grid
        var obscured = 0
        // With 64 cells, 16 obscured cells give a level of 0.25, which meets the default trigger.
        for (c in 0 until n) if (cellDistance(c) > th) obscured++
        level = obscured / n.toFloat()
        // A block needs a meaningful FRACTION of the cells obscured, not just one noisy cell.
        val blocked = level >= triggerFraction

        // Adapt the baseline to slow lighting drift, only while clear and only on cells well inside
        // "clear", so obscured cells don't leak into the baseline.
        if (!blocked && !stableBlocked) {
            val safe = th * 0.5f
            // Only cells below half the threshold adapt (16.5 when the threshold is 33), so partly
            // covered cells don't drift into the baseline. The 0.97/0.03 blend follows drift over
            // roughly 33 frames.
            for (c in 0 until n) if (cellDistance(c) < safe) {
                val i = c * 3
                for (k in 0 until 3) baseline[i + k] = baseline[i + k] * 0.97f + cur[i + k] * 0.03f
            }
        }

        // Consensus: this frame's decision must have held for confirmFrames before it becomes stable.
        if (blocked == candBlocked) candCount++ else { candBlocked = blocked; candCount = 1; candTs = ts }

        // The edge is stamped at candTs, the first frame of the stable run, so the debounce delay
        // of confirmFrames - 1 frames adds no bias to the time.
        if (candBlocked != stableBlocked && candCount >= confirmFrames) {
            stableBlocked = candBlocked
            stableSinceTs = candTs
            onEdge(candBlocked, candTs, ts)
        }

        // Re-arming needs the stable clear signal to have lasted rearmClearNs, counted from the
        // first frame of that clear run.
        if (mode == Mode.WAIT_CLEAR && !stableBlocked && ts - stableSinceTs >= rearmClearNs) {
            mode = Mode.ARMED
            main.post { listener.onArmed() }
        }
    }

    /** The moment an edge/block is stamped at: the camera's own sensor timestamp when the gate camera
     *  is on the realtime base (so the frame-processing delay drops out), else the analyze-arrival time. */
    private fun toRealtime(edgeTs: Long, nowTs: Long): Long =
        if (realtimeTimestamps) edgeTs else (SystemClock.elapsedRealtimeNanos() - (nowTs - edgeTs))

    private fun onEdge(blocked: Boolean, edgeTs: Long, nowTs: Long) {
        val frameMs = avgFrameNs / 1e6
        when (mode) {
            // In ARMED, only a blocked edge acts; a clearing edge is ignored.
            Mode.ARMED -> if (blocked) {
                val edgeRt = toRealtime(edgeTs, nowTs)
                // Wall-clock time of the edge is now minus the edge's age, so an edge 40 ms old
                // gets currentTimeMillis() - 40.
                val epoch = System.currentTimeMillis() - (SystemClock.elapsedRealtimeNanos() - edgeRt) / 1_000_000
                if (role == Role.BOTH) {
                    // startTs stays in sensor time for the duration span; startRt is the realtime
                    // value that gets reported.
                    startTs = edgeTs; startRt = edgeRt; clearedAfterStart = false; mode = Mode.RUNNING
                    main.post { listener.onStarted(edgeRt, epoch) }
                } else {
                    // Start- or finish-only: report the single crossing.
                    mode = Mode.WAIT_CLEAR
                    main.post { listener.onPulse(edgeRt, epoch, frameMs) }
                }
            }
            Mode.RUNNING -> if (!blocked) {
                clearedAfterStart = true   // start gate opens; now wait for the next block
            } else if (clearedAfterStart && edgeTs - startTs >= minRunNs) {
                val dur = edgeTs - startTs          // exact span — independent of which timebase is used
                // The stop instant is derived from startRt, so it shares the start's timebase;
                // e.g. startRt 5.000 s and dur 12.345 s give 17.345 s.
                val stopRt = startRt + dur
                mode = Mode.WAIT_CLEAR
                main.post { listener.onStopped(stopRt, dur, frameMs) }
            }
            else -> Unit
        }
    }

    // Difference in a chroma-weighted space: the two chroma channels count double against luma.
    private fun cellDistance(c: Int): Float {
        val i = c * 3
        val dL = cur[i] - baseline[i]
        // Chroma counts double: luma, U and V differences of 10 each give sqrt(100 + 400 + 400) =
        // 30, still below the default 33.
        val da = 2f * (cur[i + 1] - baseline[i + 1])
        val db = 2f * (cur[i + 2] - baseline[i + 2])
        return sqrt(dL * dL + da * da + db * db)
    }

    private fun postStatus(ts: Long) {
        // The throttle is measured on sensor timestamps, not wall time.
        if (ts - lastStatusPost < 80_000_000L) return // ~12 Hz
        lastStatusPost = ts
        // The fps is derived from the EWMA, so 33.3 ms per frame reports about 30.
        val s = Status(mode, stableBlocked, level, triggerFraction, 1e9 / avgFrameNs, hasBaseline, aspect)
        main.post { listener.onStatus(s) }
    }

    /**
     * Fill [out] with a [grid] x [grid] x 3 array of averaged cell colours (Y, U, V).
     * YUV_420_888: Y = luma, U/V = chroma planes read straight off the ImageProxy planes — no Bitmap.
     * Each cell averages several point samples.
     */
    private fun measure(image: ImageProxy, out: FloatArray) {
        val w = image.width
        val h = image.height
        val inv = image.imageInfo.rotationDegrees % 180 != 0
        val upW = if (inv) h else w
        val upH = if (inv) w else h

        // ROI side in pixels, square in the upright frame -> a rectangle in normalized units.
        val side = roiSize * minOf(upW, upH)
        // Example: a 640x480 frame rotated 90 degrees gives an upright size of 480x640. That makes
        // side 72, roiW 0.15 and roiH 0.1125.
        val roiW = side / upW
        val roiH = side / upH
        // Keep the ROI on-screen, tracking the dragged centre.
        val nx0 = (roiCx - roiW / 2f).coerceIn(0f, 1f - roiW)
        val ny0 = (roiCy - roiH / 2f).coerceIn(0f, 1f - roiH)

        val pY = image.planes[0]; val pU = image.planes[1]; val pV = image.planes[2]
        val bY = pY.buffer; val yRow = pY.rowStride; val yPix = pY.pixelStride
        val bU = pU.buffer; val bV = pV.buffer
        val cRow = pU.rowStride; val cPix = pU.pixelStride
        val yMax = bY.limit() - 1; val uMax = bU.limit() - 1; val vMax = bV.limit() - 1

        for (gy in 0 until grid) for (gx in 0 until grid) {
            var sumY = 0; var sumA = 0; var sumB = 0; var n = 0
            for (sy in 0 until samples) for (sx in 0 until samples) {
                // Continuous position in the upright frame.
                val nxu = nx0 + (gx + (sx + 0.5f) / samples) / grid * roiW
                val nyu = ny0 + (gy + (sy + 0.5f) / samples) / grid * roiH
                // Map to the un-rotated sensor frame.
                val nxr: Float; val nyr: Float
                when (image.imageInfo.rotationDegrees) {
                    // At 90 degrees, the upright point (0.2, 0.3) maps to sensor (0.3, 0.8).
                    90 -> { nxr = nyu; nyr = 1f - nxu }
                    180 -> { nxr = 1f - nxu; nyr = 1f - nyu }
                    270 -> { nxr = 1f - nyu; nyr = nxu }
                    else -> { nxr = nxu; nyr = nyu }
                }
                val px = (nxr * w).toInt().coerceIn(0, w - 1)
                val py = (nyr * h).toInt().coerceIn(0, h - 1)
                // Reads are clamped to the buffer limit, and the byte is masked to 0..255.
                sumY += (bY.get(minOf(py * yRow + px * yPix, yMax)).toInt() and 0xFF)
                // Chroma planes are 4:2:0 subsampled, so each chroma sample covers a 2x2 block of
                // luma pixels. The index is built from the U strides and used for both U and V.
                val ci = (py / 2) * cRow + (px / 2) * cPix
                sumA += (bU.get(minOf(ci, uMax)).toInt() and 0xFF)
                sumB += (bV.get(minOf(ci, vMax)).toInt() and 0xFF)
                n++
            }
            val idx = (gy * grid + gx) * 3
            out[idx] = sumY / n.toFloat()
            out[idx + 1] = sumA / n.toFloat()   // chroma weighting is applied in cellDistance()
            out[idx + 2] = sumB / n.toFloat()
        }
    }
}
