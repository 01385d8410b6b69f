/*
 * Keeps one Bluetooth RFCOMM link to a hub, exchanging JSON objects line by line. connect() resets
 * per-link state and starts a reader thread running loop(), which retries every 3 s until
 * disconnect() or a reject. Each link sends the hello and starts a ping thread; pongs feed
 * onPong() on the reader thread, while every other message goes to handle() on the main thread.
 * The gen counter lets a stale loop see that disconnect() ran and leave shared state to the newer
 * link. start, stop and cancel wait in pending until a first clock estimate exists, then reach
 * Race only in the rider role; listeners hear of every change on the main thread.
 */
package com.mivenix

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import org.json.JSONObject
import java.io.IOException
import java.util.UUID
import java.util.concurrent.Executors

/**
 * hub 客户端：rider 收 start/stop/cancel 交给 Race；timer 上报 trig 和同步误差。
 *
 * 时钟同步：elapsedRealtimeNanos 跨设备不可比。ping/pong 式对时，
 * 取最近 60 秒内 RTT 最小的一次估计 offsetNs≈hubNs−localNs，误差取其 RTT/2。
 */
object HubClient {

    enum class Status {
        /** 未连接（初始或主动断开） */
        OFF,
        /** 连接/重连中 */
        CONNECTING,
        /** 已连接 */
        CONNECTED,
        /** hub 拒绝，不再重试 */
        REJECTED
    }

    /**
     * Set under the object lock by loop() and disconnect(), but set to REJECTED by handle() on the
     * main thread without it.
     */
    @Volatile var status: Status = Status.OFF
        private set
    @Volatile var hubName = ""
        private set
    var role = "rider"
        private set
    var rejectReason = ""
        private set
    /** 本地 + offset ≈ hub 时钟 */
    @Volatile var offsetNs = 0L
        private set
    /** offset 估计误差（min-RTT/2），<0=未同步 */
    @Volatile var syncErrNs = -1L
        private set

    // 入场信息
    var queuePos = -1
        private set
    var riderCount = 0
        private set
    var onCourse = false
        private set
    var session = ""
        private set
    /** hub 下发的 lineup */
    var lineup = emptyList<SlotInfo>()
        private set
    /** 下一位的 id */
    var upNextId = ""
        private set
    var myId = ""
        private set
    /** 自己在 lineup 里的位；不在其中为 0 */
    val mySlot: Int get() = lineup.firstOrNull { it.id == myId }?.slot ?: 0

    private var appCtx: Context? = null
    /**
     * Cleared by disconnect() and by a reject; loop() and pingLoop() stop once it is false.
     */
    @Volatile private var want = false
    @Volatile private var conn: LineConn? = null
    /** Changed by each disconnect(): a loop runs only while it still holds the gen it started with. */
    @Volatile private var gen = 0
    /**
     * Rebuilt by connect() and resent at the start of every established link.
     */
    private var hello = JSONObject()
    private val main = Handler(Looper.getMainLooper())
    /**
     * One worker thread, so messages from send() leave in call order and off the caller's thread.
     */
    private val exec = Executors.newSingleThreadExecutor()

    private val pending = ArrayList<JSONObject>()                      // offset 落定前缓存

    /**
     * Pong samples of the last 60 s, guarded by synchronized(syncs) and cleared on each new link.
     */
    private val syncs = ArrayDeque<Sync>()
    private class Sync(val at: Long, val rtt: Long, val off: Long)
    private val listeners = LinkedHashSet<() -> Unit>()
    fun addListener(l: () -> Unit) { listeners.add(l) }
    fun removeListener(l: () -> Unit) { listeners.remove(l) }
    /**
     * Iterates a copy, so a listener may remove itself while being called.
     */
    private fun fire() { main.post { listeners.toList().forEach { it() } } }

    /** 稳定设备 id（首次生成后存起来） */
    fun deviceId(ctx: Context): String {
        val sp = ctx.getSharedPreferences("link", Context.MODE_PRIVATE)
        return sp.getString("id", null) ?: UUID.randomUUID().toString().also {
            sp.edit().putString("id", it).apply()
        }
    }

    fun connect(ctx: Context, device: BluetoothDevice, role: String, name: String, contact: String) {
        // Bumps gen first so a loop from an earlier connect() stops; the new gen is captured below
        // for this loop.
        disconnect()
        appCtx = ctx.applicationContext
        this.role = role
        // Falls back to the address when the device reports no name.
        hubName = device.name ?: device.address
        myId = deviceId(ctx)
        lineup = emptyList(); upNextId = ""
        hello = JSONObject().put("t", "hello").put("role", role).put("id", myId)
            .put("name", name).put("contact", contact)
        want = true; status = Status.CONNECTING; rejectReason = ""; fire()
        val g = gen
        Thread({ loop(device, g) }, "hub-client").start()
    }

    fun disconnect() {
        // gen changes under the lock before conn is closed, so a reader that then wakes sees a
        // foreign gen and leaves conn and status alone.
        synchronized(this) {
            want = false; gen++
            conn?.close(); conn = null
            // syncErrNs = -1 makes the next link's first pong count as a first sync again.
            status = Status.OFF; syncErrNs = -1
        }
        // Events held for the dropped link are discarded, never dispatched.
        synchronized(pending) { pending.clear() }
        fire()
    }

    val connected: Boolean get() = status == Status.CONNECTED
    val synced: Boolean get() = connected && syncErrNs >= 0
    /** hub 时钟纳秒 → 本地时钟 */
    fun hubToLocal(hubNs: Long): Long = hubNs - offsetNs
    /** 本地时钟 → hub 时钟 */
    fun localToHub(localNs: Long): Long = localNs + offsetNs

    private fun loop(device: BluetoothDevice, g: Int) {
        // Once disconnect() has run, the loop no longer touches conn or status: they may be a newer
        // link's.
        while (want && gen == g) {
            var sock: BluetoothSocket? = null
            try {
                sock = device.createInsecureRfcommSocketToServiceRecord(Proto.UUID_LINK)
                sock.connect()
                val c = LineConn(sock)
                synchronized(this) {
                    // A disconnect() while connect() blocked leaves this socket unused.
                    check(want && gen == g)
                    conn = c
                    // A new link starts unsynchronised, so start/stop/cancel are held again until
                    // its first pong.
                    synchronized(syncs) { syncs.clear() }; syncErrNs = -1
                    status = Status.CONNECTED
                }
                fire()
                c.send(hello)
                Thread({ pingLoop(c) }, "hub-ping").start()
                while (want && gen == g) {
                    val line = c.readLine() ?: break
                    // Taken right after the read, before parsing, so the measured round trip stays
                    // tight.
                    val t2 = SystemClock.elapsedRealtimeNanos()
                    // Lines that are not valid JSON are skipped.
                    val j = try { JSONObject(line) } catch (e: Exception) { continue }
                    if (j.optString("t") == "pong")
                        // Pongs are handled here rather than posted, so offset updates never wait
                        // on the main queue.
                        onPong(j.getLong("c"), j.getLong("s"), t2)
                    else main.post { handle(j) }                 // 事件到主线程处理
                }
            } catch (e: Exception) { }
            // Only this loop's own socket is closed, also when connect() threw.
            try { sock?.close() } catch (e: IOException) { }
            // A reject ends retrying twice over: handle() sets want false and status REJECTED.
            val retry = synchronized(this) {
                if (gen == g) conn = null
                val again = want && gen == g && status != Status.REJECTED
                if (again) { status = Status.CONNECTING; syncErrNs = -1 }
                again
            }
            if (retry) { fire(); SystemClock.sleep(3000) }
        }
    }

    /** 前 20 次每 100ms、之后每 2s 发 ping；timer 每 3 次附报 syncErr（毫秒） */
    private fun pingLoop(c: LineConn) {
        var i = 0
        // Stops when a send fails, want drops or conn is no longer c, so each link's pinger ends
        // with that link.
        try { while (want && conn === c) {
            if (!c.send(JSONObject().put("t", "ping").put("c", SystemClock.elapsedRealtimeNanos())))
                return
            if (role == "timer" && i % 3 == 0 && syncErrNs >= 0)
                // Nanoseconds to milliseconds, e.g. 1 500 000 is sent as 1.5.
                c.send(JSONObject().put("t", "sync").put("err", syncErrNs / 1e6))
            Thread.sleep(if (i < 20) 100L else 2000L); i++
        } } catch (_: InterruptedException) { }
    }

    /** 最近 60 秒内取 RTT 最小的一次给 offset（它最接近"往返完全对称"） */
    private fun onPong(c: Long, s: Long, r: Long) {
        // c is the send time echoed back, s the hub's clock, r the local receive time; a negative
        // round trip is ignored.
        val rtt = r - c; if (rtt < 0) return
        // Assumes the hub stamped s at the round trip's midpoint; halving each term avoids
        // overflowing c + r. Example: c = 1000, r = 1200, s = 5100 give rtt 200, off 4000,
        // syncErrNs 100.
        val off = s - (c / 2 + r / 2)
        var firstSync = false
        synchronized(syncs) {
            syncs.addLast(Sync(r, rtt, off))
            // The trim never empties the deque, so the !! below cannot fail.
            while (syncs.size > 1 && r - syncs.first().at > 60_000_000_000L) syncs.removeFirst()
            val best = syncs.minByOrNull { it.rtt }!!
            // True only for the first pong since syncErrNs was reset, which triggers flushing held
            // events.
            firstSync = syncErrNs < 0
            offsetNs = best.off; syncErrNs = best.rtt / 2
        }
        if (firstSync) main.post { flushPending() }
        fire()
    }

    private fun flushPending() {
        // Copies and empties pending under its lock, then dispatches outside it in arrival order.
        val q = synchronized(pending) { pending.toList().also { pending.clear() } }
        for (j in q) dispatch(j)
    }

    private fun handle(j: JSONObject) {
        when (j.optString("t")) {
            "reject" -> { rejectReason = j.optString("reason"); status = Status.REJECTED
                want = false; conn?.close(); fire() }
            "info" -> { queuePos = j.optInt("pos", -1); riderCount = j.optInt("riders")
                onCourse = j.optBoolean("onCourse")
                session = j.optString("session", session); upNextId = j.optString("upNext")
                j.optJSONArray("lineup")?.let { la -> lineup = (0 until la.length()).map { i ->
                    val o = la.getJSONObject(i)
                    SlotInfo(o.getInt("slot"), o.optString("name"), o.optString("id"),
                        o.optBoolean("on"), o.optBoolean("c")) } }
                fire() }
            "welcome" -> { session = j.optString("session", session); fire() }
            // 这些事件要等 offset 落定后再分发
            "start", "stop", "cancel" ->
                // Held events go first, even when the first pong came after this one was posted.
                if (syncErrNs < 0) synchronized(pending) { pending.add(j) } else { flushPending(); dispatch(j) }
        }
    }

    private fun dispatch(j: JSONObject) {
        // Events arriving before any connect() set appCtx are dropped.
        val ctx = appCtx ?: return
        if (role == "rider") Race.onHubEvent(ctx, j)
        // 非 rider 不处理事件
    }

    /**
     * If no link is up when the worker runs, conn is null and the message is dropped.
     */
    private fun send(j: JSONObject) { exec.execute { conn?.send(j) } }

    // ---- rider API ----
    /** 请求占用第 n 位 */
    fun requestSlot(n: Int) = send(JSONObject().put("t", "slot").put("slot", n))
    /** 可选的位：1..(最大 slot+3) 中未被他人占用的 */
    fun freeSlots(): List<Int> = lineup.filter { it.id != myId }.map { it.slot }.toSet().run {
        val top = (lineup.maxOfOrNull { slot -> slot.slot } ?: 0) + 3
        (1..top).filter { it !in this }
    }

    /** 上报触发时刻（换算成 hub 时钟） */
    fun sendTrigger(localNs: Long, frameMs: Double) =
        send(JSONObject().put("t", "trig").put("ts", localToHub(localNs)).put("frameMs", frameMs))

    fun sendResult(r: RaceResult) = send(JSONObject().put("t", "result")
        .put("run", r.id).put("data", Store.resultJson(r)))
}
