package com.mivenix

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothServerSocket
import android.bluetooth.BluetoothSocket
import android.graphics.ImageFormat
import android.graphics.Rect
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.utils.ExifData
import androidx.core.content.FileProvider
import com.mivenix.stubs.EventServer
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import org.json.JSONArray
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Helpers the tests share: the app's singletons reset, two phones joined over Bluetooth, camera frames. */
object TestKit {
    val app get() = RuntimeEnvironment.getApplication()

    /** Runs what the background threads posted to the main thread. */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Idles the main thread until [cond] holds (threads of the hub and the phones run meanwhile);
     * with [runPosted] false, what they post to the main thread waits.
     */
    fun until(what: String = "condition", runPosted: Boolean = true, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            if (runPosted) idle()
            if (cond()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(10)
        }
    }

    /** The app objects live as long as the test JVM: each test starts them afresh. */
    fun reset() {
        // Screens and services of earlier tests are never destroyed: their listeners go.
        for (o in listOf(Hub, HubClient, Race)) field<MutableSet<*>>(o, "listeners").clear()
        clientSocket()?.let { feeders += shadowOf(it).inputStreamFeeder }
        HubClient.disconnect()
        Hub.stop()
        // The shadow sockets' close leaves their streams open: end them, so that the reader threads
        // of the last test's phones end before the next test's phones connect.
        feeders.forEach { it.close() }
        feeders.clear()
        val end = System.currentTimeMillis() + 5_000
        while (Thread.getAllStackTraces().keys.any { it.name == "hub-client" || it.name == "hub-peer" } &&
            System.currentTimeMillis() < end) Thread.sleep(10)
        idle()
        Hub.riders.clear()
        Hub.clearSession()
        Race.reset()
        EventLink.unlink(app)
        field<ArrayList<*>>(Uploader, "queue").clear()
        Uploader::class.java.getDeclaredField("file").apply { isAccessible = true }.set(null, null)
        System.clearProperty("mivenix.web")
        // FileProvider keeps the files root of the first test's data folder: each test has its own.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as HashMap<*, *>).clear() }
        idle()
    }

    /** The texts a screen shows, in order. */
    fun texts(v: View): List<String> =
        (if (v is TextView && v.text.isNotEmpty()) listOf(v.text.toString()) else emptyList()) +
            if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else emptyList()

    fun shows(act: Activity, text: String) = texts(act.window.decorView).any { it.contains(text) }

    fun edits(v: View): List<EditText> = when (v) {
        is EditText -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { edits(v.getChildAt(it)) }
        else -> emptyList()
    }

    fun find(v: View, text: String): TextView? = when {
        v is TextView && v.text.startsWith(text) -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), text) }
        else -> null
    }

    /** Taps the view whose text starts with [text] on [act]'s screen. */
    fun tap(act: Activity, text: String) {
        checkNotNull(find(act.window.decorView, text)) { "no '$text' in ${texts(act.window.decorView)}" }.performClick()
        idle()
    }

    val dialog get() = ShadowDialog.getLatestDialog() as AlertDialog

    /** Picks entry [i] of the open list dialog. */
    fun pick(i: Int) { dialog.listView.performItemClick(null, i, i.toLong()); idle() }

    fun answer(which: Int = DialogInterface.BUTTON_POSITIVE) { dialog.getButton(which).performClick(); idle() }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    fun grant(vararg perms: String) = shadowOf(app).grantPermissions(*perms)

    @Suppress("UNCHECKED_CAST")
    fun <T> field(owner: Any, name: String): T =
        owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner) as T

    /** Bluetooth on, with the start phone paired. */
    fun startPhone(): BluetoothDevice {
        grant(android.Manifest.permission.BLUETOOTH_CONNECT)
        val adapter: BluetoothAdapter = app.getSystemService(BluetoothManager::class.java).adapter
        shadowOf(adapter).setEnabled(true)
        val dev = adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(dev).setName("Start phone")
        shadowOf(adapter).setBondedDevices(setOf(dev))
        return dev
    }

    /** The socket of HubClient's current link, if it has one. */
    fun clientSocket(): BluetoothSocket? = field<LineConn?>(HubClient, "conn")?.let { field<BluetoothSocket>(it, "socket") }

    private val feeders = mutableListOf<OutputStream>()

    private fun pump(from: InputStream, to: OutputStream) = Thread {
        try {
            val b = ByteArray(4096)
            while (true) {
                val n = from.read(b)
                if (n < 0) break
                to.write(b, 0, n); to.flush()
            }
        } catch (_: IOException) { }
    }.apply { isDaemon = true; start() }

    /** Pipes the socket HubClient opened to the one the running hub accepts, as the radio would. */
    fun link(dev: BluetoothDevice) {
        var client: BluetoothSocket? = null
        until("both ends") {
            client = clientSocket()
            client != null && field<BluetoothServerSocket?>(Hub, "server") != null
        }
        val hubSide = shadowOf(field<BluetoothServerSocket>(Hub, "server")).deviceConnected(dev)
        feeders += listOf(shadowOf(client).inputStreamFeeder, shadowOf(hubSide).inputStreamFeeder)
        pump(shadowOf(client).outputStreamSink, shadowOf(hubSide).inputStreamFeeder)
        pump(shadowOf(hubSide).outputStreamSink, shadowOf(client).inputStreamFeeder)
    }

    /** An event linked earlier: what EventLink.link saved, from the stand-in's data file. */
    fun storeLink() {
        val e = JSONArray(File("stubs/events.json").readText()).getJSONObject(0)
        app.getSharedPreferences("event", 0).edit().putString("code", e.getString("code"))
            .putString("name", e.getString("name")).putString("riders", e.getJSONArray("riders").toString()).apply()
    }

    /** The event server stand-in on a free loopback port, with Web pointed at it. */
    fun eventServer(results: File): EventServer =
        EventServer(0, File("stubs/events.json"), results).also {
            System.setProperty("mivenix.web", "http://127.0.0.1:${it.port()}")
        }

    /** One 64x48 YUV_420_888 camera frame of a single colour, stamped [ts] ns. */
    fun frame(ts: Long, y: Int, u: Int, v: Int): ImageProxy = object : ImageProxy {
        val w = 64
        val h = 48
        fun plane(size: Int, value: Int, row: Int): ImageProxy.PlaneProxy = object : ImageProxy.PlaneProxy {
            val buf: ByteBuffer = ByteBuffer.wrap(ByteArray(size) { value.toByte() })
            override fun getRowStride() = row
            override fun getPixelStride() = 1
            override fun getBuffer() = buf
        }
        val yuv = arrayOf<ImageProxy.PlaneProxy>(plane(w * h, y, w), plane(w * h / 4, u, w / 2), plane(w * h / 4, v, w / 2))
        override fun close() {}
        override fun getCropRect() = Rect(0, 0, w, h)
        override fun setCropRect(rect: Rect?) {}
        override fun getFormat() = ImageFormat.YUV_420_888
        override fun getHeight() = h
        override fun getWidth() = w
        override fun getPlanes(): Array<ImageProxy.PlaneProxy> = yuv
        override fun getImage() = null
        override fun getImageInfo() = object : ImageInfo {
            override fun getTagBundle(): TagBundle = TagBundle.emptyBundle()
            override fun getTimestamp() = ts
            override fun getRotationDegrees() = 0
            override fun populateExifData(exifBuilder: ExifData.Builder) {}
        }
    }

    /** Frames that the gate sees as clear (the calibrated scene) and as blocked by a rider. */
    fun clear(d: GateDetector, ts: Long) = d.analyze(frame(ts, 60, 128, 128))
    fun blocked(d: GateDetector, ts: Long) = d.analyze(frame(ts, 200, 60, 200))

    /** Calibrates [d] on clear frames from [t0] on, 33 ms apart; returns the next frame time. */
    fun calibrate(d: GateDetector, t0: Long): Long {
        d.calibrate()
        var t = t0
        repeat(20) { clear(d, t); t += 33_000_000 }
        idle()
        return t
    }

    /** A rider passes the beam at [t]: two blocked frames, then clear again. */
    fun pass(d: GateDetector, t: Long) {
        blocked(d, t); blocked(d, t + 33_000_000)
        clear(d, t + 66_000_000); clear(d, t + 99_000_000)
        idle()
    }
}
