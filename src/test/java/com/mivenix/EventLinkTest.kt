/*
 * Checks event linking against a stub event server that appends each post it receives, as one JSON
 * line, to a file in a temporary folder. lines() reads that file back as a list. The tests link by
 * a code typed on the timer screen and restore the saved link, upload a run's official time and
 * then the rider's full result, and send a queue file again after a fresh Uploader.init.
 * TestKit.reset runs before each test, and the server stops after it.
 */
package com.mivenix

import android.content.Intent
import com.mivenix.TestKit.answer
import com.mivenix.TestKit.app
import com.mivenix.TestKit.shows
import com.mivenix.TestKit.tap
import com.mivenix.TestKit.until
import com.mivenix.stubs.EventServer
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EventLinkTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var server: EventServer
    private lateinit var posted: File

    @Before
    fun setUp() {
        TestKit.reset()
        // A new file for each test, inside the rule's folder, so posts from one test never show up
        // in another.
        posted = File(tmp.root, "results.jsonl")
        server = TestKit.eventServer(posted)
    }

    @After fun tearDown() = server.stop()

    private fun lines() = if (posted.exists()) posted.readLines().map { JSONObject(it) } else emptyList()

    /**
     * Each call builds a new start-gate TimerActivity through its whole lifecycle, as a fresh app
     * start would.
     */
    private fun timer(): TimerActivity = Robolectric.buildActivity(
        TimerActivity::class.java, Intent(app, TimerActivity::class.java).putExtra("gate", "start")).setup().get()

    private fun linkOnScreen(act: TimerActivity, code: String) {
        tap(act, "Link event")
        // The link dialog must hold exactly one EditText; single() fails otherwise.
        TestKit.edits(TestKit.dialog.window!!.decorView).single().setText(code)
        answer()
    }

    @Test
    fun eventCodeLinksTheTimerToItsEventAndTheLinkIsRestoredAtStart() {
        val act = timer()
        assertTrue(shows(act, "No event linked"))
        // A code with spaces and lower case must still link, and be shown as GYM24.
        linkOnScreen(act, " gym24 ")
        until("linked") { shows(act, "Event: Gymkhana Cup Round 1 (GYM24) · 3 riders") }
        assertEquals(12, EventLink.byToken("a1b2c3d4e5f60718")!!.number)

        linkOnScreen(act, "nope")
        until("refused") { shows(act, "Event not linked: Unknown event code NOPE") }
        // A refused code leaves the earlier link in place.
        assertEquals("GYM24", EventLink.code)

        // a new start of the app: only the saved link is left
        EventLink::class.java.getDeclaredField("code").apply { isAccessible = true }.set(null, "")
        // The new screen must read the link back from what EventLink saved, since code was just
        // cleared in memory.
        val again = timer()
        assertTrue(shows(again, "Event: Gymkhana Cup Round 1 (GYM24) · 3 riders"))

        tap(again, "Unlink")
        assertTrue(shows(again, "No event linked"))
        // Reloading after Unlink must find nothing saved.
        EventLink.load(app)
        assertTrue(!EventLink.linked && EventLink.riders.isEmpty())
    }

    @Test
    fun officialTimeAndTheRidersFullResultAreUploaded() {
        TestKit.storeLink()
        val dev = TestKit.startPhone()
        TestKit.grant(android.Manifest.permission.CAMERA)
        timer()
        HubClient.connect(app, dev, "rider", "Ann", "")
        TestKit.link(dev)
        until("rider joined") { Hub.riders.isNotEmpty() }
        Hub.gateStart(1_000L, 1_700_000_000_000L)
        val run = Hub.onCourse.single().runId
        // A duration of 12_345_000_000 ns is the 12_345 elapsed_ms expected in the official post.
        Hub.gateStop(2_000L, 12_345_000_000L, 33.0)

        until("official time posted") { lines().size == 1 }
        val official = lines()[0]
        assertEquals("GYM24", official.getString("code"))
        assertEquals(12_345L, official.getJSONObject("result").getLong("elapsed_ms"))
        assertEquals("Ann", official.getJSONObject("result").getString("name"))

        // The full result carries run()'s five track points and a summary whose first value, 40,
        // is sent as lean_r.
        HubClient.sendResult(ReportsTest.run(run, "Ann", 1_700_000_000_000L, 12_345L, data = true))
        until("full result posted") { lines().size == 2 }
        val full = lines()[1].getJSONObject("result")
        assertEquals(run, full.getString("run"))
        assertEquals(5, full.getJSONArray("track").length())
        assertEquals(40.0, full.getJSONObject("summary").getDouble("lean_r"), 0.01)
        until("queue empty") { Uploader.pending == 0 }
    }

    @Test
    fun queueKeptInItsFileIsSentAfterANewInitAndARefusedResultIsDropped() {
        fun item(code: String, run: String) =
            JSONObject().put("path", "/api.php?a=result&code=$code").put("body", JSONObject().put("run", run))
        val queue = File(app.filesDir, "upload_queue.json")
        // The queue file is written before init. The NOPE item is refused and dropped instead of
        // retried; only "kept" reaches the server.
        queue.writeText(JSONArray().put(item("NOPE", "refused")).put(item("GYM24", "kept")).toString())
        Uploader.init(app)
        until("queue sent and its file emptied") { Uploader.pending == 0 && queue.readText() == "[]" }
        assertEquals(listOf("kept"), lines().map { it.getJSONObject("result").getString("run") })
    }
}
