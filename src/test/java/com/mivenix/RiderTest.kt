/*
 * Tests the rider side against a hub started on the same test device in setUp. TestKit.startPhone
 * gives the Bluetooth device, and Hub.start runs the hub. join() fills RiderActivity's form, picks
 * the first paired phone, completes the link and then opens the RaceActivity that was started. The
 * tests cover the join form; the race screen's slot change, calibration and leave; the order of
 * events held before the first pong; a full gate-timed run with GPS and sensor data sent back; and
 * cancelling a run.
 */
package com.mivenix

import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import com.mivenix.TestKit.answer
import com.mivenix.TestKit.app
import com.mivenix.TestKit.pick
import com.mivenix.TestKit.shows
import com.mivenix.TestKit.tap
import com.mivenix.TestKit.until
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class RiderTest {
    private lateinit var dev: android.bluetooth.BluetoothDevice

    @Before
    fun setUp() {
        TestKit.reset()
        dev = TestKit.startPhone()
        // Location and notification permissions are granted so that joining can start tracking.
        TestKit.grant(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION,
            android.Manifest.permission.POST_NOTIFICATIONS)
        assertTrue("the start phone's timer", Hub.start(app))
    }

    /** Joins from the rider screen as [name] and returns the race screen it opens. */
    private fun join(name: String): RaceActivity {
        val act = Robolectric.buildActivity(RiderActivity::class.java).setup().get()
        val fields = TestKit.edits(act.window.decorView)
        fields[0].setText(name); fields[1].setText("$name@example.org")
        tap(act, "🏍 Join timer")
        // Picks the first phone in pickBondedDevice's list of paired phones.
        pick(0)
        TestKit.link(dev)
        // Waits for both sides: the hub sees the rider connected, and the client has synced its
        // clock.
        until("$name joined") { Hub.riders.values.any { it.name == name && it.connected } && HubClient.synced }
        val next = shadowOf(act).nextStartedActivity
        assertEquals(RaceActivity::class.java.name, next.component!!.className)
        // The race screen is built from the captured intent so that it gets the same extras.
        return Robolectric.buildActivity(RaceActivity::class.java, next).setup().get()
    }

    @Test
    fun joinNeedsANameThenConnectsTracksAndShowsTheStartOrder() {
        val act = Robolectric.buildActivity(RiderActivity::class.java).setup().get()
        tap(act, "🏍 Join timer")
        assertEquals("Enter the rider name", TestKit.toast())
        // An empty name stops the join before any link is tried.
        assertEquals(HubClient.Status.OFF, HubClient.status)

        val race = join("Ann")
        val prefs = app.getSharedPreferences("rider", 0)
        assertEquals("Ann", prefs.getString("name", ""))
        assertEquals("Ann@example.org", Hub.riders.values.single().contact)
        assertEquals(TrackingService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertTrue(Race.active)
        until("start order") { shows(race, "▶ 1. Ann  (you)") }
        assertTrue(shows(race, "YOU'RE UP NEXT"))
    }

    @Test
    fun raceScreenChangesSlotCalibratesAndLeaves() {
        val race = join("Ann")
        until("line-up") { HubClient.lineup.isNotEmpty() }
        tap(race, "Change slot")
        assertEquals(listOf(1, 2, 3, 4), HubClient.freeSlots())
        // The third free slot listed, 3, is picked.
        pick(2)
        until("moved to slot 3") { Hub.riders.values.single().slot == 3 && shows(race, "3. Ann  (you)") }

        tap(race, "Calibrate upright")
        assertEquals("No sensor data yet", TestKit.toast())
        // 30 upright samples, 20 ms apart, with gravity on z give calibration data to work with.
        repeat(30) { Race.onImu(ImuSample(it * 20_000_000L, floatArrayOf(0f, 0f, 0f, 1f), floatArrayOf(0f, 0f, 9.8f), FloatArray(3))) }
        tap(race, "Calibrate upright")
        assertEquals("Upright position saved", TestKit.toast())
        assertTrue(Race.calibrated)

        // The old link's input feeder is kept so that its end can be simulated after joining
        // again.
        val oldLink = shadowOf(TestKit.clientSocket()!!).inputStreamFeeder
        tap(race, "Leave")
        answer()
        assertEquals(HubClient.Status.OFF, HubClient.status)
        assertEquals(Race.Mode.NONE, Race.mode)
        // Takes the service start recorded by join off the queue.
        shadowOf(app).nextStartedService
        assertEquals(TrackingService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertTrue(race.isFinishing)

        // Joined again before the old link's reader saw its end: that end leaves the new link alone.
        join("Ann")
        val link = TestKit.field<LineConn>(HubClient, "conn")
        oldLink.close()
        // Waits until only one thread named "hub-client" is left, that is, until the old reader
        // has exited.
        until("the old link's loop ends") { Thread.getAllStackTraces().keys.count { it.name == "hub-client" } == 1 }
        assertSame(link, TestKit.field<LineConn?>(HubClient, "conn"))
        assertEquals(HubClient.Status.CONNECTED, HubClient.status)
    }

    @Test
    fun eventsHeldUntilTheFirstPongReachTheRaceInTheirOrder() {
        // A race is begun before connecting, so events released after the pong have a run to act
        // on.
        Race.beginRace(null, "Ann", "", Race.Trigger.GATE)
        HubClient.connect(app, dev, "rider", "Ann", "")
        until("the link") { TestKit.clientSocket() != null }
        val hub = shadowOf(TestKit.clientSocket()!!).inputStreamFeeder
        fun send(line: String) { hub.write("$line\n".toByteArray()); hub.flush() }
        val ts = SystemClock.elapsedRealtimeNanos()
        send("""{"t":"start","run":"r1","ts":$ts}""")
        // Before any pong, the start is kept in HubClient's pending list.
        until("the start held back") { TestKit.field<ArrayList<*>>(HubClient, "pending").isNotEmpty() }
        send("""{"t":"cancel","run":"r1"}""")
        // runPosted = false leaves main-looper tasks unrun; this only waits until the cancel's
        // task is queued.
        until("the cancel posted", runPosted = false) { !shadowOf(Looper.getMainLooper()).isIdle }
        send("""{"t":"pong","c":$ts,"s":$ts}""")
        // The first pong sets a sync error of zero or more, which releases the held events.
        until("the first pong", runPosted = false) { HubClient.syncErrNs >= 0 }
        until("the held start sent on") { TestKit.field<ArrayList<*>>(HubClient, "pending").isEmpty() }
        // ARMED shows the start and then the cancel were applied in that order; the other order
        // would leave the race RUNNING.
        assertEquals(Race.State.ARMED, Race.state)
    }

    @Test
    fun hubGateTimesTheRunAndTheRiderPhoneSendsTrackAndTelemetryBack() {
        val race = join("Ann")
        val sm = app.getSystemService(SensorManager::class.java)
        // The three sensor types are added to the shadow SensorManager so that TrackingService
        // finds them.
        val sensors = listOf(Sensor.TYPE_GAME_ROTATION_VECTOR, Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE)
            .map { ShadowSensor.newInstance(it).also { s -> shadowOf(sm).addSensor(s) } }
        val service = Robolectric.buildService(TrackingService::class.java).create().startCommand(0, 1)
        val t0 = SystemClock.elapsedRealtimeNanos()
        // at(ms) is an offset on the elapsed-realtime clock in nanoseconds; at(1000) is t0 +
        // 1_000_000_000.
        fun at(ms: Long) = t0 + ms * 1_000_000
        fun imu(ms: Long) {
            // After 1000 ms, y acceleration becomes 3, which gives the telemetry summary a
            // non-zero acceleration.
            val values = listOf(floatArrayOf(0f, 0f, 0f, 1f), floatArrayOf(0f, if (ms > 1000) 3f else 0f, 9.8f), floatArrayOf(0f, 0f, 0.2f))
            // accelerometer and gyroscope first: each rotation sample takes the latest of both
            for (i in listOf(1, 2, 0)) shadowOf(sm).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensors[i]).setTimestamp(at(ms)).setValues(values[i]).build())
        }
        fun fix(ms: Long) = shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 35.0 + ms * 1e-7; longitude = 139.0; accuracy = 4f; speed = ms / 1000f
                time = System.currentTimeMillis(); elapsedRealtimeNanos = at(ms)
            })
        // Samples every 20 ms from 0 to 980 and one fix at 500 ms come before the start.
        for (ms in 0L..980L step 20) imu(ms)
        fix(500)

        Hub.gateStart(at(1000), System.currentTimeMillis())
        until("running") { Race.state == Race.State.RUNNING }
        for (ms in 1000L..11_500L step 20) imu(ms)
        for (ms in 1500L..11_500L step 500) fix(ms)
        // A duration of 10_000_000_000 ns is the 10_000 ms elapsed checked below; fixes go on past
        // the stop until 11_500 ms.
        Hub.gateStop(at(11_000), 10_000_000_000L, 33.0)

        until("the hub has the rider's data") { Hub.lastEvent == "Data received from Ann" }
        val r = Store.results(app).single()
        assertEquals(10_000L, r.elapsed)
        assertEquals("cam", r.trigger)
        assertTrue(r.track.size >= 20)
        // Fixes after the stop must be left out of the track.
        assertTrue("track ends at the stop", r.track.last().time <= r.finishTime)
        assertTrue(r.tel.size >= 10)
        assertTrue(r.telSummary!!.maxAccelG > 0.2f)
        // After the result is saved, the race re-arms for the next run.
        assertEquals(Race.State.ARMED, Race.state)
        assertEquals(r.id, Race.lastResult!!.id)

        tap(race, "📄 My last run")
        val open = shadowOf(race).nextStartedActivity
        assertEquals(ResultActivity::class.java.name, open.component!!.className)
        assertEquals(r.id, open.getStringExtra("resultId"))
        service.destroy()
    }

    @Test
    fun cancelDiscardsTheRunAndEventsForAnotherRunChangeNothing() {
        join("Ann")
        Hub.gateStart(SystemClock.elapsedRealtimeNanos(), System.currentTimeMillis())
        until("running") { Race.state == Race.State.RUNNING }
        val run = Hub.onCourse.single().runId
        val ts = SystemClock.elapsedRealtimeNanos()
        // Stop, start and cancel for run "other" must all be ignored, since only the run on course
        // counts.
        Race.onHubEvent(app, JSONObject().put("t", "stop").put("run", "other").put("ts", ts).put("dur", 5_000_000_000L))
        Race.onHubEvent(app, JSONObject().put("t", "start").put("run", "other").put("ts", ts))
        Race.onHubEvent(app, JSONObject().put("t", "cancel").put("run", "other"))
        assertEquals(Race.State.RUNNING, Race.state)

        // Cancelling the oldest run re-arms the rider. A stop that arrives later for that run must
        // produce no result and no stored run.
        Hub.cancelOldest()
        until("re-armed") { Race.state == Race.State.ARMED }
        Race.onHubEvent(app, JSONObject().put("t", "stop").put("run", run).put("ts", ts).put("dur", 5_000_000_000L))
        assertNull(Race.lastResult)
        assertTrue(Store.results(app).isEmpty())
    }
}
