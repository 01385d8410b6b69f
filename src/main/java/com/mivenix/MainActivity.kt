/*
 * Builds the home screen in code: title, Timer and Rider buttons, a resume area and a Results
 * button. Timer first asks which gate this phone times, then opens TimerActivity with that choice
 * as the "gate" extra. The resume area is emptied and rebuilt on every onResume from the shared
 * Hub, HubClient and Race state. It offers a way back to whichever timer or rider session is still
 * active.
 */
package com.mivenix

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {

    private lateinit var resume: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before any map view exists so osmdroid's user agent and cache paths are already
        // set.
        MapKit.init(this)
        val root = vbox(pad = 24).apply { gravity = Gravity.CENTER_HORIZONTAL }
        root.addView(label("GPS Timer", 28f, bold = true).apply { gravity = Gravity.CENTER })
        root.addView(label("Gymkhana timing", 15f).apply {
            gravity = Gravity.CENTER; setPadding(0, 0, 0, dp(24))
        })

        root.addView(bigButton("⏱  Timer") { chooseGate() })
        root.addView(bigButton("🏍  Rider") { startActivity(Intent(this, RiderActivity::class.java)) })

        // Resume buttons for anything already running.
        resume = vbox(0)
        root.addView(resume)

        root.addView(
            btn("Results") { startActivity(Intent(this, SessionActivity::class.java)) }
        )
        setContentView(root)
    }

    private fun bigButton(text: String, onClick: () -> Unit): Button = btn(text, onClick).apply {
        textSize = 22f
        minHeight = dp(110)
        layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(16) }
    }

    /** Asks which gate this phone times: start+stop, start-only or stop-only. */
    private fun chooseGate() {
        val opts = arrayOf(
            "Start + stop gate\nOne camera: 1st beam break starts, 2nd stops",
            "Start gate\nBeam break only starts the time (riders join this phone)",
            "Stop gate\nBeam break only stops the time (joins the start gate phone)",
        )
        // Index-aligned with opts: tapping the second entry passes "start" to openTimer.
        val values = arrayOf("both", "start", "stop")
        AlertDialog.Builder(this)
            .setTitle("This timer is the…")
            .setItems(opts) { _, which -> openTimer(values[which]) }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun openTimer(gate: String) {
        startActivity(
            Intent(this, TimerActivity::class.java)
                .putExtra("gate", gate)
                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        )
    }

    override fun onResume() {
        super.onResume()
        // Cleared first so repeated resumes don't duplicate buttons and stale ones disappear.
        resume.removeAllViews()
        if (Hub.running) {
            resume.addView(big(btn("↩ Back to the running timer") {
                // A running hub is reopened as "start" when it is start-only, otherwise as "both".
                openTimer(if (Hub.startOnly) "start" else "both")
            }))
        }
        // A connected client in the "timer" role is the stop gate.
        if (HubClient.connected && HubClient.role == "timer") {
            resume.addView(big(btn("↩ Back to the stop gate") { openTimer("stop") }))
        }
        if (Race.active && Race.trigger == Race.Trigger.GATE) {
            resume.addView(big(btn("↩ Back to my rider session") {
                startActivity(Intent(this, RaceActivity::class.java))
            }))
        }
    }

    private fun big(b: Button): Button = b.apply {
        layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(12) }
    }
}
