/*
 * Tests the results list, the leaderboard PDF, and sharing and deleting from the result screen.
 * The companion builds RaceResults that other test classes reuse, and reads back the strings a
 * generated PDF draws. shared() takes the chooser intent from Robolectric and turns each shared
 * content URI back into a file under cacheDir/reports.
 */
package com.mivenix

import android.content.Intent
import android.net.Uri
import com.mivenix.TestKit.answer
import com.mivenix.TestKit.app
import com.mivenix.TestKit.tap
import com.mivenix.TestKit.texts
import java.io.File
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
class ReportsTest {
    @Before fun setUp() = TestKit.reset()

    /**
     * run() with data gives five track points one second apart, five telemetry points and a
     * summary. pdfText matches every "(…) Tj" text operator, allowing escaped characters, then
     * drops each backslash escape; for example, "(Ann \(2\)) Tj" gives "Ann (2)". The bytes are
     * read as windows-1252, one byte per character.
     */
    companion object {
        /** A run of [ms] by [name] that started at [start]; with [data], a GPS track and telemetry. */
        fun run(id: String, name: String, start: Long, ms: Long, data: Boolean = false) = RaceResult(
            id, "", "Sunday practice", name, "$name@example.org", start, start + ms,
            if (data) (0..4).map { TrackPoint(35.0 + it * 1e-4, 139.0, start + it * 1000L, 10f, 3f) } else emptyList(),
            emptyList(), null, null, "cam", 33.0, 1.2, 1,
            if (data) (0..4).map { TelPoint(it * 1000L, 10f * it, 0.1f, 0.2f, 5f, 36f) } else emptyList(),
            if (data) TelSummary(40f, 5f, 0.3f, 0.5f, 0.6f, 0.7f, 30f, "gps") else null
        )

        /** The strings a PDF written by the renderer stand-in shows, in drawing order. */
        fun pdfText(f: File): List<String> = Regex("""\(((?:\\.|[^\\)])*)\) Tj""")
            .findAll(String(f.readBytes(), charset("windows-1252")))
            .map { it.groupValues[1].replace(Regex("""\\(.)"""), "$1") }.toList()
    }

    /** The intent handed to the share chooser, and the report files it carries. */
    private fun shared(act: android.app.Activity): Pair<Intent, List<File>> {
        // Taking the next started activity also removes it, so each share is read exactly once.
        val chooser = shadowOf(act).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // ACTION_SEND carries one EXTRA_STREAM URI; a multi-file share carries a list.
        @Suppress("DEPRECATION") val uris: List<Uri> = if (send.action == Intent.ACTION_SEND)
            listOf(send.getParcelableExtra(Intent.EXTRA_STREAM)!!) else send.getParcelableArrayListExtra(Intent.EXTRA_STREAM)!!
        return send to uris.map {
            // Every URI must use the com.mivenix.files authority, and its last path segment is the
            // file's name in cacheDir/reports.
            assertEquals("com.mivenix.files", it.authority)
            File(app.cacheDir, "reports/" + it.lastPathSegment)
        }
    }

    @Test
    fun resultsListIsNewestFirstAndOpensTheChosenResult() {
        Store.saveResult(app, run("a", "Ann", 1_000_000, 15_000))
        Store.saveResult(app, run("b", "Ben", 2_000_000, 13_000))
        val ctl = Robolectric.buildActivity(SessionActivity::class.java).setup()
        // Rows are found by the "00:" prefix that times under one minute have.
        val rows = texts(ctl.get().window.decorView).filter { it.startsWith("00:") }
        // Ben started later, so he is listed first.
        assertEquals(listOf("Ann", "Ben").reversed(), rows.map { it.substringAfter("  ").substringBefore("\n") })
        assertTrue(rows[0].contains("Sunday practice · " + fmtClock(2_000_000)))

        tap(ctl.get(), "00:13.000  Ben")
        val open = shadowOf(ctl.get()).nextStartedActivity
        assertEquals(ResultActivity::class.java.name, open.component!!.className)
        assertEquals("b", open.getStringExtra("resultId"))

        Store.deleteResult(app, "b")
        // After the delete, only the resume rebuild can drop Ben's row.
        ctl.pause().resume()
        assertEquals(1, texts(ctl.get().window.decorView).count { it.startsWith("00:") })
    }

    @Test
    fun leaderboardRanksRidersByBestTimeAndIsShared() {
        val act = Robolectric.buildActivity(SessionActivity::class.java).setup().get()
        assertTrue(texts(act.window.decorView).contains("No results saved yet."))
        tap(act, "📄 Leaderboard PDF")
        assertEquals("No results to rank yet", TestKit.toast())
        assertNull(shadowOf(act).nextStartedActivity)

        Store.saveResult(app, run("a1", "Ann", 1_000_000, 15_000))
        Store.saveResult(app, run("b1", "Ben", 2_000_000, 13_000))
        Store.saveResult(app, run("a2", "Ann", 3_000_000, 12_000))
        tap(act, "📄 Leaderboard PDF")
        val (send, files) = shared(act)
        assertEquals("application/pdf", send.type)
        val text = pdfText(files.single())
        // The table sits between the "Runs" header and "All runs". Each rider has rank, name, best
        // time, gap to the leader ("—" for the leader) and run count. Ann's best of 00:15 and
        // 00:12 is 12.000 over 2 runs; Ben's 13.000 is +00:01.000 behind with 1 run.
        val table = text.subList(text.indexOf("Runs") + 1, text.indexOf("All runs"))
        assertEquals(listOf("1", "Ann", "00:12.000", "—", "2", "2", "Ben", "00:13.000", "+00:01.000", "1"), table)
    }

    @Test
    fun resultScreenSharesReportsAndDeletesTheResult() {
        Store.saveResult(app, run("r", "Ann Lee", 1_700_000_000_000, 61_234, data = true))
        val act = Robolectric.buildActivity(ResultActivity::class.java,
            Intent(app, ResultActivity::class.java).putExtra("resultId", "r")).setup().get()
        assertTrue(texts(act.window.decorView).contains("01:01.234"))

        tap(act, "📤 Send report (PDF)")
        val (send, pdf) = shared(act)
        assertEquals(arrayOf("Ann Lee@example.org").toList(), send.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
        // Pages are counted by "/Type /Page ", whose trailing space keeps "/Type /Pages" out of
        // the count.
        val pages = String(pdf.single().readBytes(), charset("windows-1252")).split("/Type /Page ").size - 1
        assertEquals("run report and rider data pages", 2, pages)
        assertTrue(pdfText(pdf.single()).containsAll(listOf("Ann Lee", "01:01.234")))

        tap(act, "PDF + GPS/sensor data")
        val (multi, files) = shared(act)
        assertEquals(Intent.ACTION_SEND_MULTIPLE, multi.action)
        // Each name starts with the rider name, spaces turned to underscores, and a date_time
        // stamp, which the regex strips.
        assertEquals(listOf(".pdf", ".gpx", "_data.csv"), files.map { it.name.replace(Regex("""^Ann_Lee_\d{8}_\d{6}"""), "") })
        assertTrue(files.all { it.length() > 0 })

        tap(act, "Delete result")
        answer()
        assertNull(Store.result(app, "r"))
        assertTrue(act.isFinishing)
    }

    @Test
    fun resultScreenClosesForAResultThatIsNotStored() {
        val act = Robolectric.buildActivity(ResultActivity::class.java,
            Intent(app, ResultActivity::class.java).putExtra("resultId", "gone")).create().get()
        // An unknown id must finish the screen during create alone.
        assertTrue(act.isFinishing)
    }
}
