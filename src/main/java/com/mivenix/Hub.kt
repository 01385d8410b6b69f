package com.mivenix

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothServerSocket
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import kotlin.collections.ArrayDeque
import org.json.JSONArray
import org.json.JSONObject

/**
 * HUB mode: a Bluetooth server that rider phones and a finish timer connect to. It keeps the
 * line-up, starts the rider who is up next at the start gate and stops runs at the finish.
 */
object Hub {
    private var appCtx: Context? = null

    var running = false
        private set

    private var server: BluetoothServerSocket? = null

    // True when this hub only takes the start and a separate timer takes the finish (2 gates).
    var startOnly = false
    var sessionName = "Gymkhana"

    private class Peer(val conn: LineConn) {
        var role = ""     // "timer" or "rider"
        var id = ""
    }

    private val peers = CopyOnWriteArrayList<Peer>()
    val riders = LinkedHashMap<String, RiderEntry>()      // live line-up, slot order via sort
    val onCourse = ArrayDeque<GateRun>()
    var finishTimerId: String? = null                      // the stop timer connected to finish
        private set

    val hasFinishTimer get() = finishTimerId != null

    fun lineup(): List<RiderEntry> = riders.values.sortedBy { it.slot }

    private fun slotFree(n: Int, exceptId: String) =
        n >= 1 && riders.values.none { it.slot == n && it.id != exceptId }

    private fun nextFreeSlot(): Int {
        var n = 1
        while (!slotFree(n, "")) n++
        return n
    }
    private val pendingStop = HashMap<String, JSONObject>()   // result not yet received
    var finishTimerSyncMs = -1.0                           // last sync error reported by the finish timer
        private set
    var upNext: String? = null
        private set
    private var starts = 0
    var lastEvent = ""
        private set

    private val main = Handler(Looper.getMainLooper())
    private val exec = Executors.newSingleThreadExecutor()

    /** Callbacks run whenever the hub state changes. */
    private val listeners = LinkedHashSet<() -> Unit>()
    fun addListener(l: () -> Unit) { listeners.add(l) }
    fun removeListener(l: () -> Unit) { listeners.remove(l) }
    private fun fire() = listeners.toList().forEach { it() }

    /** Before the first start, the first rider in the line-up is up next. */
    private fun resetUpNextIfIdle() {
        if (starts == 0) upNext = lineup().firstOrNull()?.id
    }

    fun start(ctx: Context): Boolean {
        if (running) return true
        val adapter = ctx.getSystemService(BluetoothManager::class.java)?.adapter
            ?: return false
        if (!adapter.isEnabled) return false
        appCtx = ctx.applicationContext
        running = true
        Thread({ acceptLoop(adapter) }, "hub-accept").start()
        fire()
        return true
    }

    fun stop() {
        running = false
        try {
            server?.close()
        } catch (e: IOException) {
        }
        peers.forEach { it.conn.close() }
        peers.clear()
        riders.values.forEach { it.connected = false }   // offline, last known name stays
        finishTimerId = null
        fire()
    }

    /** Empties the results so the session can start again. */
    fun clearSession() {
        riders.entries.removeAll { it.value.token.startsWith("local:") }
        riders.values.forEach { it.runs = 0; it.best = -1; it.last = -1 }
        onCourse.clear()
        pendingStop.clear()
        starts = 0
        upNext = lineup().firstOrNull()?.id
        lastEvent = ""
        fire()
        sendInfo()
    }

    private fun acceptLoop(adapter: BluetoothAdapter) {
        while (running) {
            try {
                server = adapter.listenUsingInsecureRfcommWithServiceRecord(
                    Proto.NAME, Proto.UUID_LINK
                )
                while (running) {
                    val sock = server!!.accept() ?: break
                    val p = Peer(LineConn(sock))
                    peers += p
                    Thread({ readLoop(p) }, "hub-peer").start()
                }
            } catch (e: Exception) {
                if (running) SystemClock.sleep(1000)
            } finally {
                try {
                    server?.close()
                } catch (e: Exception) {
                }
            }
        }
    }

    private fun readLoop(p: Peer) {
        try {
            var line = p.conn.readLine()
            while (line != null) {
                val rx = SystemClock.elapsedRealtimeNanos()
                val j = try {
                    JSONObject(line)
                } catch (e: Exception) {
                    line = p.conn.readLine()
                    continue
                }
                if (j.optString("t") == "ping") {
                    // Clock sync is answered on this thread, not through the send queue.
                    p.conn.send(JSONObject().put("t", "pong").put("c", j.getLong("c"))
                        .put("s", rx))
                } else main.post { onMessage(p, j) }
                line = p.conn.readLine()
            }
        } catch (e: Exception) {
        }
        p.conn.close()
        peers -= p
        main.post { onGone(p) }
    }

    /** Sends happen off the main thread so a slow radio never blocks gate decisions. */
    private fun sendAsync(p: Peer, j: JSONObject) {
        exec.execute { p.conn.send(j) }
    }

    private fun sendTo(riderId: String, j: JSONObject) {
        peers.filter { it.role == "rider" && it.id == riderId }.forEach { sendAsync(it, j) }
    }

    /** Handles a message from a connected phone or timer on the main thread. */
    private fun onMessage(p: Peer, j: JSONObject) {
        when (j.optString("t")) {
            "hello" -> {
                val id = j.optString("id")
                val stopTimer = j.optString("role") == "timer"
                val reject = if (!stopTimer) null
                    else if (!startOnly)
                        "This timer is set to START + STOP, so it does not take a separate stop gate."
                    else if (peers.any { it !== p && it.role == "timer" && it.id != id })
                        "There is already a stop gate (maximum 2 timers)."
                    else null
                if (reject != null) {
                    sendAsync(p, JSONObject().put("t", "reject").put("reason", reject))
                    // Don't close the socket before the reason has been sent.
                    exec.execute {
                        SystemClock.sleep(300); p.conn.close()
                    }
                    return
                }
                if (!stopTimer) {
                    p.role = "rider"
                    p.id = id
                    val r = riders.getOrPut(id) { RiderEntry(id, "", "") }
                    val claimed = j.optString("name")
                    r.name = claimed.ifEmpty { "Rider ${riders.size}" }
                    r.contact = j.optString("contact")
                    r.connected = true
                    val tok = j.optString("token")
                    if (tok.isNotEmpty()) {
                        r.token = tok
                        EventLink.byToken(tok)?.let {
                            r.number = it.number
                            if (claimed.isEmpty()) r.name = it.name
                        }
                        mergePlaceholder(tok, r)
                    }
                    if (r.slot == 0) {
                        // Keep the requested slot if it is free.
                        val want = j.optInt("slot", 0)
                        r.slot = if (slotFree(want, id)) want else nextFreeSlot()
                    }
                    resetUpNextIfIdle()
                    if (upNext == null) upNext = id
                    sendAsync(
                        p, JSONObject().put("t", "welcome")
                            .put("session", sessionName).put("slot", r.slot)
                    )
                    // A phone that reconnects mid-run gets its start again.
                    onCourse.firstOrNull { it.riderId == id }?.let {
                        sendAsync(
                            p, JSONObject().put("t", "start").put("run", it.runId)
                                .put("ts", it.startNs)
                        )
                    }
                    // A reconnected phone still owes its result: re-ask now.
                    pendingStop[id]?.let { sendAsync(p, it) }
                } else {
                    finishTimerId = id
                    p.role = "timer"
                    p.id = id
                    sendAsync(p, JSONObject().put("t", "welcome").put("gate", "finish"))
                }
                fire()
                sendInfo()
            }
            "sync" -> {
                finishTimerSyncMs = j.optDouble("err", -1.0)
                fire()
            }
            "trig" -> {
                finishPulse(j.getLong("ts"), j.optDouble("frameMs", 0.0))
            }
            "slot" -> {
                val r = riders[p.id] ?: return
                val n = j.optInt("slot")
                if (slotFree(n, p.id)) {
                    r.slot = n
                    resetUpNextIfIdle()
                    lastEvent = "${r.name} moved to slot $n"
                }
                fire()
                sendInfo()
            }
            "result" -> {
                val ctx = appCtx ?: return
                val res = try {
                    Store.parseResult(j.getJSONObject("data"))
                } catch (e: Exception) {
                    null
                } ?: return
                Store.saveResult(ctx, res)
                Uploader.sendFull(EventLink.code, riders[p.id]?.token ?: "", res)
                pendingStop.remove(p.id)
                lastEvent = "Data received from ${res.contestant}"
                fire()
            }
        }
    }

    private fun onGone(p: Peer) {
        when {
            p.role == "rider" -> {
                // Another link from the same phone may still be open.
                if (peers.none { it.role == "rider" && it.id == p.id }) {
                    // Dropping out does not make you leave the line-up.
                    riders[p.id]?.connected = false
                }
            }
            p.role == "timer" && finishTimerId == p.id -> {
                if (peers.none { it.role == "timer" && it.id == p.id }) {
                    finishTimerId = null
                    finishTimerSyncMs = -1.0
                }
            }
        }
        fire()
        sendInfo()
    }

    /** Sends each rider phone its place in the line and the current line-up. */
    fun sendInfo() {
        val lineup = lineup()
        val order = lineup.map { it.id }
        val lineJson = JSONArray()
        lineup.forEach {
            lineJson.put(
                JSONObject().put("slot", it.slot).put("name", it.label).put("id", it.id)
                    .put("on", it.connected).put("c", onCourse.any { g -> g.riderId == it.id })
            )
        }
        val upIdx = upNext?.let { order.indexOf(it) } ?: -1
        peers.filter { it.role == "rider" }.forEach { p ->
            val idx = order.indexOf(p.id)
            val pos = if (upIdx < 0 || idx < 0) -1
                else (idx - upIdx + order.size) % order.size
            val msg = JSONObject().put("t", "info").put("pos", pos).put("riders", order.size)
                .put("onCourse", onCourse.any { it.riderId == p.id })
                .put("session", sessionName).put("lineup", lineJson)
                .put("upNext", upNext ?: "")
            sendAsync(p, msg)
        }
    }

    /** Sets who starts next. */
    fun setUpNext(id: String) {
        upNext = id
        fire()
        sendInfo()
    }

    /** Puts the rider with this token up next, adding a placeholder from the event list if needed. */
    fun readyRider(token: String): String? {
        val rider = riders.values.find { it.token == token }
            ?: EventLink.byToken(token)?.let {
                val slot = nextFreeSlot()
                RiderEntry("web:$token", it.name, "", slot, token = token, number = it.number)
                    .also { e -> riders["web:$token"] = e }
            }
            ?: return null
        upNext = rider.id
        lastEvent = "READY  ${rider.label}" + if (rider.connected) "" else "  (no phone: time only)"
        fire()
        sendInfo()
        return rider.label
    }

    /** Folds a web-signed placeholder (web:TOKEN) into the record a phone just opened:
     *  the phone's id is kept so its live link and any pending re-ask survive. */
    private fun mergePlaceholder(token: String, r: RiderEntry) {
        val ph = riders["web:$token"] ?: return
        if (ph === r) return
        r.slot = ph.slot
        r.runs += ph.runs
        r.last = ph.last
        if (ph.best >= 0 && (r.best < 0 || ph.best < r.best)) r.best = ph.best
        if (upNext == ph.id) upNext = r.id
        onCourse.filter { it.riderId == ph.id }.forEach { it.riderId = r.id }
        pendingStop.remove(ph.id)?.let { pendingStop[r.id] = it }
        riders.remove(ph.id)
    }

    /** After someone runs, the next CONNECTED rider in line is up. */
    private fun advanceUpNext(after: String) {
        val order = lineup().map { it.id }
        if (order.isEmpty()) {
            upNext = null
            return
        }
        val i = order.indexOf(after)
        for (d in 1..order.size) {
            val cand = order[(i + d) % order.size]
            val r = riders[cand]
            if (r != null && r.connected) {
                upNext = cand
                return
            }
        }
        upNext = order[(i + 1) % order.size]   // nobody connected: line-up order regardless
    }

    private fun newRunId() = UUID.randomUUID().toString().substring(0, 8)

    fun riderName(id: String) = riders[id]?.label ?: "Unassigned rider"

    /** Starts a run for the rider who is up next and moves the line-up on. */
    fun gateStart(ns: Long, epochMs: Long) {
        val rider = upNext
        val run = GateRun(newRunId(), rider ?: "", ns, epochMs)
        onCourse.addLast(run)
        starts++
        rider?.let {
            sendTo(it, JSONObject().put("t", "start").put("run", run.runId).put("ts", ns))
            advanceUpNext(it)
        }
        lastEvent = "START  ${riderName(run.riderId)}  ${fmtClock(epochMs)}"
        fire()
        sendInfo()
    }

    fun gateStop(stopNs: Long, durNs: Long, frameMs: Double) {
        val run = onCourse.removeFirstOrNull() ?: return
        finishRun(run, stopNs, durNs, frameMs, 0.0)
    }

    /** A pulse from the finish timer stops the oldest run on course. */
    fun finishPulse(ns: Long, frameMs: Double) {
        val run = onCourse.firstOrNull() ?: run { lastEvent = "Finish gate fired, nobody on course"; fire(); return }
        if (ns - run.startNs < 1_000_000_000L) return   // guard: less than a second is not a run
        onCourse.removeFirst()
        finishRun(run, ns, ns - run.startNs, frameMs, finishTimerSyncMs)
    }

    fun cancelOldest() {
        val run = onCourse.removeFirstOrNull() ?: return
        sendTo(run.riderId, JSONObject().put("t", "cancel").put("run", run.runId))
        lastEvent = "Cancelled run of ${riderName(run.riderId)}"
        fire()
        sendInfo()
    }

    private fun finishRun(
        run: GateRun, stopNs: Long, durNs: Long, frameMs: Double, syncMs: Double
    ) {
        val ms = (durNs + 500_000) / 1_000_000
        riders[run.riderId]?.let {
            it.runs++
            it.last = ms
            if (it.best < 0 || ms < it.best) it.best = ms
        }
        // The hub keeps the result whatever happens to any phone.
        appCtx?.let { ctx ->
            if (Store.result(ctx, run.runId) == null) {
                val entry = riders[run.riderId]
                Store.saveResult(
                    ctx,
                    RaceResult(
                        run.runId, "", sessionName, riderName(run.riderId),
                        entry?.contact ?: "", run.epochMs, run.epochMs + ms,
                        emptyList(), emptyList(), null, null,
                        "cam", frameMs, syncMs, if (startOnly) 2 else 1
                    )
                )
            }
        }
        // The official time is uploaded straight away.
        Uploader.sendOfficial(
            EventLink.code, run.runId, riders[run.riderId]?.token ?: "",
            riderName(run.riderId), run.epochMs, ms,
            if (startOnly) 2 else 1, frameMs, syncMs
        )
        val msg = JSONObject().put("t", "stop").put("run", run.runId).put("ts", stopNs)
            .put("dur", durNs).put("frameMs", frameMs)
            .put("gates", if (startOnly) 2 else 1)
            .put("sync2", syncMs)
        if (run.riderId.isNotEmpty()) {
            // Kept until the result package comes back: a reconnect re-asks.
            pendingStop[run.riderId] = msg
            sendTo(run.riderId, msg)
        }
        lastEvent = "FINISH  ${riderName(run.riderId)}  ${fmtDur(ms)}"
        fire()
        sendInfo()
    }
}
