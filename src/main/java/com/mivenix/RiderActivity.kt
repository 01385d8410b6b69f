/*
 * Collects a rider name and contact, keeps them in the "rider" preferences, and checks runtime
 * permissions before joining. Joining has the user pick a bonded Bluetooth device, connects to it
 * through HubClient as "rider", begins a GATE-triggered race, starts TrackingService and hands
 * over to RaceActivity. When a GATE race is already active, the screen forwards to RaceActivity at
 * once. Permission results come back through onRequestPermissionsResult, which runs the same join
 * path.
 */
package com.mivenix

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

/** RiderActivity – phone mounted on the bike. Pick the START timer phone
 *  (Bluetooth) and join; the timer assigns the next free slot. Records GPS,
 *  G-forces and lean angle for each run. */
class RiderActivity : AppCompatActivity() {

    private lateinit var name: EditText
    private lateinit var contact: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState); MapKit.init(this)
        // already joined: go back to the race screen
        if (Race.active && Race.trigger == Race.Trigger.GATE) { startActivity(Intent(this, RaceActivity::class.java)); finish(); return }
        title = "Rider"
        // Name and contact are written back only after a Join press with a non-empty name, so the
        // fields refill on the next launch.
        val prefs = getSharedPreferences("rider", MODE_PRIVATE)
        val ui = vbox(this, 16)
        ui.addView(label("Join a gymkhana timer", 20f, bold = true))
        ui.addView(label("""1. Pair this phone once with the START timer phone in Android Bluetooth settings.
2. Mount this phone firmly on the bike (any angle) and keep it fixed.
3. Join: you get the next free slot in the start order. You can pick another free slot afterwards. Your phone records GPS, G-forces and lean angle for each run and makes your report.""", 14f))

        name = EditText(this).apply { hint = "Rider name"; setText(prefs.getString("name", "")); isSingleLine = true }
        contact = EditText(this).apply { hint = "Email or phone (for the report)"; setText(prefs.getString("contact", "")); isSingleLine = true
            inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS }
        ui.addView(name); ui.addView(contact)

        ui.addView(btn("🏍 Join timer") {
            val n = name.text.toString().trim()
            // Only the name is required; an empty contact is still saved and sent.
            if (n.isEmpty()) { Toast.makeText(this, "Enter the rider name", Toast.LENGTH_SHORT).show(); return@btn }
            prefs.edit().putString("name", n).putString("contact", contact.text.toString().trim()).apply()
            // Only permissions not yet granted are requested; the result handler does not check
            // request code 3.
            val missing = perms().filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
            if (missing.isEmpty()) join() else requestPermissions(missing.toTypedArray(), 3)
        })
        setContentView(ui)
    }

    /**
     * The list depends on the API level: two entries below 31, three on 31 and 32, four from 33
     * on.
     */
    private fun perms(): MutableList<String> = mutableListOf(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION).apply {
        if (Build.VERSION.SDK_INT >= 31) add(android.Manifest.permission.BLUETOOTH_CONNECT)
        if (Build.VERSION.SDK_INT >= 33) add(android.Manifest.permission.POST_NOTIFICATIONS)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Grant state is read again rather than taken from grantResults. Coarse location and
        // notifications are left out, so a refused notification prompt does not block joining.
        if (perms().filter { it != android.Manifest.permission.POST_NOTIFICATIONS && it != android.Manifest.permission.ACCESS_COARSE_LOCATION }
                .all { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }) join()
        else Toast.makeText(this, "Location and Bluetooth permission are needed", Toast.LENGTH_LONG).show()
    }

    private fun join() {
        // Nothing happens until a device is picked; after that, connect, race start, tracking and
        // screen change run in that order.
        pickBondedDevice(this, "Pick the START timer phone") { dev ->
            HubClient.connect(this, dev, "rider", name.text.toString().trim(), contact.text.toString().trim())
            // The GATE trigger matches the one tested in onCreate.
            Race.beginRace(null, name.text.toString().trim(), contact.text.toString().trim(), Race.Trigger.GATE)
            TrackingService.start(this)
            startActivity(Intent(this, RaceActivity::class.java))
            finish()
        }
    }
}
