/*
 * Drives the home screen. The Timer dialog's three items must open TimerActivity with gate "both",
 * "start" and "stop", in that order; Cancel opens nothing; Rider and Results open their own
 * screens. The second test checks that the "↩" resume buttons appear only while a hub, a stop-gate
 * link or a rider race is running. They are checked again after each pause and resume.
 */
package com.mivenix

import android.content.DialogInterface
import com.mivenix.TestKit.answer
import com.mivenix.TestKit.app
import com.mivenix.TestKit.pick
import com.mivenix.TestKit.tap
import com.mivenix.TestKit.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before fun setUp() = TestKit.reset()

    @Test
    fun homeOpensTimerInTheChosenGateRiderAndResults() {
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val shown = texts(act.window.decorView)
        assertTrue(shown.containsAll(listOf("GPS Timer", "⏱  Timer", "🏍  Rider", "Results")))

        // Item index i of the dialog must give that gate: 0 is "both", 1 is "start", 2 is "stop".
        for ((i, gate) in listOf("both", "start", "stop").withIndex()) {
            tap(act, "⏱  Timer")
            pick(i)
            val opened = shadowOf(act).nextStartedActivity
            assertEquals(TimerActivity::class.java.name, opened.component!!.className)
            assertEquals(gate, opened.getStringExtra("gate"))
        }
        tap(act, "⏱  Timer")
        answer(DialogInterface.BUTTON_NEGATIVE)
        // nextStartedActivity takes the recorded intent off Robolectric's queue, so null here
        // means Cancel started nothing.
        assertNull(shadowOf(act).nextStartedActivity)

        tap(act, "🏍  Rider")
        assertEquals(RiderActivity::class.java.name, shadowOf(act).nextStartedActivity.component!!.className)
        tap(act, "Results")
        assertEquals(SessionActivity::class.java.name, shadowOf(act).nextStartedActivity.component!!.className)
    }

    @Test
    fun resumeAreaLeadsBackToWhatIsRunning() {
        val ctl = Robolectric.buildActivity(MainActivity::class.java).setup()
        val act = ctl.get()
        assertTrue(texts(act.window.decorView).none { it.startsWith("↩") })

        val dev = TestKit.startPhone()
        // A start-only hub and a stop-gate link are both set up, so both timer buttons are
        // expected.
        Hub.startOnly = true
        assertTrue(Hub.start(app))
        HubClient.connect(app, dev, "timer", "Stop gate", "")
        TestKit.until("stop gate link") { HubClient.connected }
        Race.beginRace(null, "Ann", "", Race.Trigger.GATE)
        // The resume buttons are built on resume, so the screen is paused and resumed after the
        // state changes.
        ctl.pause().resume()

        tap(act, "↩ Back to the running timer")
        assertEquals("start", shadowOf(act).nextStartedActivity.getStringExtra("gate"))
        tap(act, "↩ Back to the stop gate")
        assertEquals("stop", shadowOf(act).nextStartedActivity.getStringExtra("gate"))
        tap(act, "↩ Back to my rider session")
        assertEquals(RaceActivity::class.java.name, shadowOf(act).nextStartedActivity.component!!.className)

        // After the reset nothing is running, and no "↩" button may be left.
        TestKit.reset()
        ctl.pause().resume()
        assertTrue(texts(act.window.decorView).none { it.startsWith("↩") })
    }
}
