/*
 * Lists the results kept in Store as buttons, each of which opens ResultActivity with that
 * result's id, and builds a ranking PDF from the same results to hand to a share chooser. The
 * scroll list is created once in onCreate. It is emptied and refilled on every onResume, so a
 * result deleted on another screen is gone when the user comes back.
 */
package com.mivenix

import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

/** Results screen: the results saved on this phone, newest first, and a leaderboard PDF to share. */
class SessionActivity : AppCompatActivity() {
    private lateinit var list: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "Results"
        val root = vbox(this, 8)
        root.addView(btn(this, "📄 Leaderboard PDF") { leaderboard() })
        list = vbox(this, 0)
        addFill(root, ScrollView(this).apply { addView(list) })
        setContentView(root)
    }

    /** Rebuilt on every resume: a result may have been deleted meanwhile. */
    override fun onResume() {
        super.onResume()
        list.removeAllViews()
        val results = Store.results(this)
        if (results.isEmpty()) list.addView(label(this, "No results saved yet.", 15f))
        for (r in results) {
            // Each row reads, for example, "00:13.000  Ben" and then "Sunday practice · 14:05:09"
            // on a second line; tapping it passes only the result id.
            list.addView(btn(this, "${fmtTime(r)}  ${r.contestant}\n${r.routeName} · ${fmtClock(r.startTime)}") {
                startActivity(Intent(this, ResultActivity::class.java).putExtra("resultId", r.id))
            })
        }
    }

    private fun leaderboard() {
        val results = Store.results(this)
        // With nothing stored, only a short toast appears: no PDF is written and no chooser opens.
        if (results.isEmpty()) {
            Toast.makeText(this, "No results to rank yet", Toast.LENGTH_SHORT).show(); return
        }
        try {
            val file = Report.leaderboardPdf(this, "Leaderboard", results)
            Report.shareFiles(this, listOf(file), "Leaderboard", "${results.size} runs", null)
        } catch (e: Exception) {
            Toast.makeText(this, "Could not build the leaderboard: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }
}
