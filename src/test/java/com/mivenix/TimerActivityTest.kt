/*
 * Drives TimerActivity under Robolectric with the shared singletons reset before each test, the
 * start phone paired and the camera granted. Each test builds one or more timer screens for a gate
 * role, links phones over piped shadow Bluetooth sockets and feeds each screen's detector
 * synthetic frames. It then checks Hub state, stored results and the texts the screens show.
 * Elapsed times come from the frames' nanosecond stamps, except across two gates, where the main
 * looper's clock supplies the gap.
 */
package com.mivenix

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.mivenix.TestKit.answer
import com.mivenix.TestKit.app
import com.mivenix.TestKit.blocked
import com.mivenix.TestKit.calibrate
import com.mivenix.TestKit.clear
import com.mivenix.TestKit.idle
import com.mivenix.TestKit.pass
import com.mivenix.TestKit.pick
import com.mivenix.TestKit.shows
import com.mivenix.TestKit.tap
import com.mivenix.TestKit.until
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TimerActivityTest {
    /**
     * The paired start phone from startPhone, used as the remote device by both the rider's client
     * and the hub's accepted socket.
     */
    private lateinit var dev: android.bluetooth.BluetoothDevice

    @Before
    fun setUp() {
        // Must run first: it stops the previous test's hub and client and waits for their reader
        // threads to end before this test pairs and connects again.
        TestKit.reset()
        dev = TestKit.startPhone()
        TestKit.grant(android.Manifest.permission.CAMERA)
    }

    /**
     * setup() takes the screen through create, start and resume; the "gate" extra chooses its role
     * ("both", "start" or "stop").
     */
    private fun timer(gate: String): TimerActivity = Robolectric.buildActivity(
        TimerActivity::class.java, Intent(app, TimerActivity::class.java).putExtra("gate", gate)
    ).setup().get()

    /** A rider's phone joins the running hub over Bluetooth. */
    private fun riderJoins(name: String) {
        // TestKit.link waits for HubClient's socket and the hub's server socket, so connect has to
        // come before it, and a timer screen must already be running the hub.
        HubClient.connect(app, dev, "rider", name, "")
        TestKit.link(dev)
        until("$name in the line-up") { Hub.riders.values.any { it.name == name } }
    }

    @Test
    fun bothGateTimesTheRiderUpNextBetweenTwoBeamBreaks() {
        val act = timer("both")
        riderJoins("Ann")
        val d = act.detector
        // calibrate sends 20 clear frames 33 ms apart and returns the next stamp: 1_000_000_000 +
        // 20 × 33_000_000 = 1_660_000_000 ns.
        val t = calibrate(d, 1_000_000_000L)
        assertEquals(GateDetector.Mode.ARMED, d.let { TestKit.field<GateDetector.Mode>(it, "mode") })
        pass(d, t)
        assertEquals(1, Hub.onCourse.size)
        // The run started at the first blocked frame of pass, stamped t, so a finish at t +
        // 12_345_000_000 ns gives 12_345 ms.
        blocked(d, t + 12_345_000_000L); blocked(d, t + 12_378_000_000L)
        idle()

        val r = Store.results(app).single()
        assertEquals(12_345L, r.elapsed)
        assertEquals("Ann", r.contestant)
        assertEquals("cam", r.trigger)
        assertTrue(Hub.onCourse.isEmpty())
        assertTrue(shows(act, "Ann · runs 1 · best 00:12.345"))
        assertTrue(shows(act, "FINISH  Ann  0:12.345"))
    }

    @Test
    fun startGatePulseStartsAndTheStopGatesTriggerFinishes() {
        val start = timer("start")
        val stop = timer("stop")
        // Entry 0 of the stop gate's list dialog is the start phone, the only bonded device
        // startPhone sets.
        pick(0)
        TestKit.link(dev)
        until("stop gate synced") { Hub.hasFinishTimer && HubClient.synced && Hub.finishTimerSyncMs >= 0 }
        until("screens updated") { shows(start, "Stop gate connected · sync ±") && shows(stop, "Start phone Start phone · sync ±") }

        pass(start.detector, calibrate(start.detector, 1_000_000_000L))
        assertEquals(1, Hub.onCourse.size)
        // Both detectors are fed the same frame stamps, so the 23_456 ms gap can only come from
        // this looper clock; the assert below allows 50 ms for the clock sync.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(23_456))
        pass(stop.detector, calibrate(stop.detector, 1_000_000_000L))

        until("the finish") { Store.results(app).isNotEmpty() }
        val r = Store.results(app).single()
        assertEquals("within the clock sync", 23_456.0, r.elapsed.toDouble(), 50.0)
        assertEquals(2, r.gates)
        assertTrue(Hub.onCourse.isEmpty())
    }

    @Test
    fun startAndStopHubRefusesAStopGateAndTheStopGateSaysWhy() {
        timer("both")
        val stop = timer("stop")
        pick(0)
        TestKit.link(dev)
        until("refusal shown") {
            shows(stop, "Refused: This timer is set to START + STOP, so it does not take a separate stop gate.")
        }
        assertEquals(HubClient.Status.REJECTED, HubClient.status)
        assertTrue(!Hub.hasFinishTimer)
    }

    @Test
    fun refusedBluetoothStartsNoHubAndTheScreenSaysSo() {
        shadowOf(app).denyPermissions(android.Manifest.permission.BLUETOOTH_CONNECT)
        val act = timer("start")
        // Delivers the denial straight to the screen, as the system would after its permission
        // request.
        act.onRequestPermissionsResult(4, arrayOf(android.Manifest.permission.BLUETOOTH_CONNECT),
            intArrayOf(android.content.pm.PackageManager.PERMISSION_DENIED))
        assertTrue(!Hub.running)
        assertTrue(shows(act, "Bluetooth is off or not allowed: riders can't join"))
    }

    @Test
    fun lineUpControlsSetUpNextCancelAndClear() {
        TestKit.storeLink()
        val act = timer("both")
        riderJoins("Ann")
        // A rider from the stored roster is readied without a phone and shows second in the
        // line-up, offline.
        Hub.readyRider("0f1e2d3c4b5a6978")
        idle()
        assertTrue(shows(act, "▶ 2. #7 Ben Carter · offline · runs 0"))

        tap(act, "1. Ann")
        val ann = Hub.riders.values.first { it.name == "Ann" }
        assertEquals(ann.id, Hub.upNext)
        assertTrue(shows(act, "▶ 1. Ann"))

        pass(act.detector, calibrate(act.detector, 1_000_000_000L))
        assertEquals(ann.id, Hub.onCourse.single().riderId)
        tap(act, "Cancel oldest run")
        assertTrue(Hub.onCourse.isEmpty())
        assertTrue(shows(act, "Cancelled run of Ann"))

        // Records one finished run straight through the hub, skipping the camera, so Clear session
        // has runs to reset.
        Hub.gateStart(1L, 1L); Hub.gateStop(2L, 9_000_000_000L, 33.0)
        idle()
        assertEquals(1, Hub.riders.values.sumOf { it.runs })
        tap(act, "Clear session")
        answer()
        assertEquals(0, Hub.riders.values.sumOf { it.runs })
        assertEquals("", Hub.lastEvent)
        assertTrue(shows(act, "· runs 0"))
    }

    @Test
    fun scannedRiderQrReadiesThatRider() {
        TestKit.storeLink()
        val act = timer("start")
        fun scan(text: String) {
            tap(act, "Ready rider (QR)")
            val req = shadowOf(act).nextStartedActivityForResult
            shadowOf(act).receiveResult(req.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", text))
            idle()
        }
        // The token in the link's t parameter is matched regardless of case; upNext holds it
        // lower-cased with a "web:" prefix.
        scan("https://moto.example/r?t=A1B2C3D4E5F60718")
        assertEquals("Up next: #12 Aiko Tanaka", TestKit.toast())
        assertEquals("web:a1b2c3d4e5f60718", Hub.upNext)
        assertTrue(shows(act, "▶ 1. #12 Aiko Tanaka · offline"))

        scan("hello")
        assertEquals("This is not a rider QR code", TestKit.toast())
        // A code that parses but matches no roster rider adds no rider and leaves upNext alone.
        scan("ffffffff")
        assertEquals("No rider with this code is known", TestKit.toast())
        assertEquals(1, Hub.riders.size)
        assertEquals("web:a1b2c3d4e5f60718", Hub.upNext)
    }

    @Test
    fun calibratedGateStaysQuietOnClearFramesAndAStartGateRearmsOnlyAfterASecondClear() {
        val d = timer("start").detector
        var t = calibrate(d, 1_000_000_000L)
        repeat(30) { clear(d, t); t += 33_000_000 }
        idle()
        assertTrue(Hub.onCourse.isEmpty())
        // One blocked frame followed by a clear one must not start a run.
        blocked(d, t); clear(d, t + 33_000_000)
        idle()
        assertTrue("one blocked frame is a glitch", Hub.onCourse.isEmpty())
        pass(d, t + 66_000_000)
        assertEquals(1, Hub.onCourse.size)
        // A second pass 500 ms after the first is ignored, since the gate has not re-armed.
        pass(d, t + 500_000_000)
        assertEquals("not re-armed within a second", 1, Hub.onCourse.size)
        // 40 clear frames from t + 700 ms up to t + 1_987 ms re-arm the gate before the pass at t
        // + 2_100 ms.
        repeat(40) { clear(d, t + 700_000_000 + it * 33_000_000L) }
        pass(d, t + 2_100_000_000)
        assertEquals(2, Hub.onCourse.size)
    }
}
