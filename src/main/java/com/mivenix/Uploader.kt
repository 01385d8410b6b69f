/*
 * Keeps a persisted first-in-first-out queue of pending POST requests, each stored as a path plus
 * a JSON body, and drains it on one background thread. Enqueuing appends an item, rewrites the
 * queue file and starts the worker if none is running. The worker sends the head item through
 * Web.request and drops it on any response the range check accepts; on failure it sleeps and
 * retries the same head. Every queue access is synchronized on this object. Without init, items
 * are kept in memory only, because saving is skipped while the file is null.
 */
package com.mivenix

import android.content.Context
import android.os.SystemClock
import java.io.File
import kotlin.math.abs
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client for the logging & championship result API.
 * Sends a compact track (for course maps) + summary of laps + telemetry, or a small result
 * for the official PC app. A persistent queue retries until posted, even offline and across
 * restarts.
 */
object Uploader {
    /**
     * Null until init runs; a non-null value also makes later init calls return early.
     */
    private var file: File? = null
    private val queue = ArrayList<JSONObject>()

    /**
     * Mirrors queue.size after init and every save; volatile so other threads can read it without
     * taking the lock.
     */
    @Volatile
    var pending = 0
        private set
    /**
     * Set and cleared under the object lock, so at most one worker thread exists at a time.
     */
    @Volatile private var running = false

    @Synchronized
    fun init(ctx: Context) {
        if (file != null) return
        file = File(ctx.filesDir, "upload_queue.json")
        try {
            // A missing or unparsable file throws and is ignored; any items added before the throw
            // stay queued.
            val arr = JSONArray(file!!.readText())
            for (i in 0 until arr.length()) queue.add(arr.getJSONObject(i))
        } catch (_: Exception) { }
        pending = queue.size
        startWorker()
    }

    @Synchronized private fun save() {
        pending = queue.size
        // Rewrites the whole queue on every change; a failed write is ignored and the in-memory
        // queue is left unchanged.
        try { file?.writeText(JSONArray(queue).toString()) } catch (_: Exception) { }
    }

    @Synchronized
    fun enqueue(path: String, body: JSONObject) {
        queue.add(JSONObject().put("path", path).put("body", body))
        save()
        startWorker()
    }

    /**
     * Only reads the head; the item stays stored until drop, so an app killed mid-send resends it
     * after the next init.
     */
    @Synchronized private fun peek(): JSONObject? = queue.firstOrNull()

    @Synchronized
    private fun drop(item: JSONObject) {
        queue.remove(item)
        save()
    }

    @Synchronized
    private fun startWorker() {
        if (running || queue.isEmpty()) return
        running = true
        Thread({
            while (true) {
                // Holds the lock only for peek and drop, so enqueue is not blocked during the
                // network call.
                val item = peek() ?: break

                val ok = try {
                    val r = Web.request(item.getString("path"), item.getJSONObject("body"))
                    // 4xx = body rejected — retrying can never succeed, drop rather than loop forever.
                    r.code in 200..499
                } catch (_: Exception) { false }

                if (ok) {
                    drop(item)
                } else {
                    // Reached on an exception or a status outside 200..499; the same head is
                    // retried after 20 s, so later items wait behind it.
                    SystemClock.sleep(20_000)
                }
            }

            synchronized(Uploader) {
                // If new items arrived while the worker was stopping, start it again.
                running = false
                if (queue.isNotEmpty()) {
                    startWorker()
                }
            }
        }, "uploader").start()
    }

    // ---- API payloads ----

    fun sendOfficial(code: String, runId: String, token: String, name: String,
                     startEpoch: Long, elapsedMs: Long, gates: Int, frameMs: Double, syncMs: Double) {
        // An empty code means nothing is queued.
        if (code.isEmpty()) return
        enqueue("/api.php?a=result&code=${Web.enc(code)}",
            JSONObject().put("run", runId).put("token", token).put("name", name)
                .put("start_epoch", startEpoch).put("elapsed_ms", elapsedMs)
                .put("gates", gates).put("frame_ms", frameMs).put("sync_ms", syncMs))
    }

    fun sendFull(code: String, token: String, r: RaceResult) {
        if (code.isEmpty()) return
        val track = JSONArray()
        // Thin the track to roughly 600 points, always keeping the last one.
        val step = max(1, r.track.size / 600)
        for ((i, p) in r.track.withIndex()) {
            if (i % step != 0 && i != r.track.size - 1) continue
            val t = p.time - r.startTime
            // Linear search for the telemetry sample closest to this offset; with no samples, lean
            // is 0.
            val tel = r.tel.minByOrNull { abs(it.tMs - t) }
            val lean = tel?.lean ?: 0f
            // Each kept point is sent as the array [lat, lon, offset, lean].
            track.put(JSONArray().put(p.lat).put(p.lon).put(t).put(lean))
        }
        val body = JSONObject().put("run", r.id).put("token", token).put("name", r.contestant)
            .put("start_epoch", r.startTime).put("elapsed_ms", r.elapsed).put("gates", r.gates)
            .put("frame_ms", r.camFrameMs).put("sync_ms", r.syncErrMs)
        r.telSummary?.let {
            body.put("summary", JSONObject().put("lean_l", it.maxLeanL).put("lean_r", it.maxLeanR)
                .put("g", it.maxTotalG).put("brake", it.maxBrakeG)
                .put("accel", it.maxAccelG).put("lat", it.maxLatG)
                .put("top_speed", r.maxSpeedKmh).put("distance", r.distance))
        }
        // Track is omitted when it has fewer than two points.
        if (track.length() > 1) body.put("track", track)
        enqueue("/api.php?a=result&code=${Web.enc(code)}", body)
    }
}
