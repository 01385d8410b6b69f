/*
 * Runs one camera gate on this phone and routes its detector events. For roles "both" and "start"
 * they go to the local Hub; on a "stop" phone they go to HubClient, which forwards each beam break
 * to the start phone. onCreate builds the detector and the views, then asks for missing
 * permissions. begin() opens the camera and starts the hub or the link, once the permissions are
 * held or the request has been answered. Hub and HubClient changes reach the screen through one
 * listener, registered in onResume and removed in onPause, which posts update() to the main
 * thread. A stop gate shows only its link state; the other roles also show the event link, the
 * last event and the line-up controls.
 */
package com.mivenix

import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import java.util.Locale
import java.util.concurrent.Executors

/**
 * Timer phone: a camera watches the gate. The extra "gate" sets its role: "both" (one camera
 * starts and stops, this phone is the hub), "start" (this phone is the hub, a stop-gate phone
 * takes the finish) or "stop" (joins the start phone and sends it each beam break).
 */
class TimerActivity : AppCompatActivity(), GateDetector.Listener {
    /**
     * Defaults to "both" when the intent has no "gate" extra; any value other than "start" or
     * "stop" behaves as "both".
     */
    private var gate = "both"
    /**
     * Readable from outside but set only in onCreate, before any view callback or camera frame can
     * use it.
     */
    lateinit var detector: GateDetector
        private set
    private lateinit var preview: PreviewView
    private lateinit var overlay: TargetOverlayView
    private lateinit var cameraText: TextView
    private lateinit var statusText: TextView
    private lateinit var linkText: TextView
    private lateinit var eventText: TextView
    private lateinit var lastEvent: TextView
    private lateinit var lineup: LinearLayout
    /**
     * One thread runs every frame analysis, so the detector handles frames one at a time; it is
     * shut down in onDestroy.
     */
    private val cameraExec = Executors.newSingleThreadExecutor()
    /**
     * Held in a field so that the same instance is passed to addListener and removeListener.
     * update() touches views, so it is posted to the main thread whichever thread sends the
     * notification.
     */
    private val listener = { runOnUiThread { update() } }
    /**
     * Registered while the activity is being constructed, as AndroidX requires of result launchers
     * before the activity starts; a cancelled scan has null contents and is ignored.
     */
    private val scan = registerForActivityResult(ScanContract()) { res -> res.contents?.let { onScanned(it) } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        gate = intent.getStringExtra("gate") ?: "both"
        // Uploader and EventLink are set up before any view shows event or upload state.
        Uploader.init(this)
        EventLink.load(this)
        title = when (gate) { "start" -> "Start gate"; "stop" -> "Stop gate"; else -> "Start + stop gate" }
        detector = GateDetector(this).apply {
            // "stop" maps to FINISH: this phone's beam break ends a run instead of starting one.
            role = when (gate) {
                "start" -> GateDetector.Role.START
                "stop" -> GateDetector.Role.FINISH
                else -> GateDetector.Role.BOTH
            }
        }

        val root = vbox(this, 8)
        preview = PreviewView(this)
        overlay = TargetOverlayView(this).apply {
            // Dragging the target moves the detector's region centre; the last two values are not
            // used.
            onTargetMoved = { cx, cy, _, _ -> detector.roiCx = cx; detector.roiCy = cy }
        }
        root.addView(FrameLayout(this).apply {
            addView(preview); addView(this@TimerActivity.overlay)
        }, LinearLayout.LayoutParams(MATCH_PARENT, dp(260)))
        val col = vbox(this, 0)
        cameraText = label(this, "", 12f)
        statusText = label(this, "", 13f)
        linkText = label(this, "", 14f, true)
        col.addView(cameraText); col.addView(statusText)
        col.addView(row(this, btn(this, "Calibrate") { detector.calibrate() }, btn(this, "Disarm") { detector.disarm() }))
        col.addView(linkText)
        eventText = label(this, "", 13f)
        lastEvent = label(this, "", 14f)
        lineup = vbox(this, 0)
        // A stop gate gets only Disconnect, which drops the link and closes the screen; the run
        // controls live on the start phone.
        if (gate == "stop") {
            col.addView(btn(this, "Disconnect") { HubClient.disconnect(); finish() })
        } else {
            col.addView(lastEvent)
            col.addView(eventText)
            col.addView(row(this, btn(this, "Link event") { askEventCode() },
                btn(this, "Unlink") { EventLink.unlink(this); update() }))
            col.addView(row(this, btn(this, "Ready rider (QR)") {
                scan.launch(ScanOptions().setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                    .setPrompt("Scan the rider's QR code").setBeepEnabled(false))
            }, btn(this, "Cancel oldest run") { Hub.cancelOldest() }))
            col.addView(lineup)
            col.addView(row(this,
                btn(this, "Clear session") { confirm("Clear all runs of this session?") { Hub.clearSession() } },
                btn(this, "Stop timer") { confirm("Stop the timer? Riders are disconnected.") { Hub.stop(); finish() } }))
        }
        addFill(root, ScrollView(this).apply { addView(col) })
        setContentView(root)

        // Permissions that are still missing are requested with code 4; otherwise begin runs at
        // once.
        val missing = perms().filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isEmpty()) begin() else requestPermissions(missing.toTypedArray(), 4)
    }

    /**
     * CAMERA is always needed; BLUETOOTH_CONNECT is added only from API 31.
     */
    private fun perms(): List<String> = listOf(android.Manifest.permission.CAMERA) +
        if (Build.VERSION.SDK_INT >= 31) listOf(android.Manifest.permission.BLUETOOTH_CONNECT) else emptyList()

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // begin runs whatever the answer, and the request code is not checked. startCamera and
        // btAllowed each check their permission again, so a refusal ends in a message on screen.
        begin()
    }

    /** Bluetooth links need BLUETOOTH_CONNECT from API 31; without it no hub starts and no phone list opens. */
    private fun btAllowed() = Build.VERSION.SDK_INT < 31 ||
        ContextCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED

    private fun begin() {
        startCamera()
        if (gate == "stop") {
            // No picker opens when HubClient is already linked as a timer, for instance when this
            // screen is reopened while the link is still up.
            if (btAllowed() && !(HubClient.connected && HubClient.role == "timer"))
                pickBondedDevice(this, "Pick the START timer phone") { dev ->
                    HubClient.connect(this, dev, "timer", "Stop gate", "")
                }
        } else {
            // Set before Hub.start so that the hub runs in the mode this role needs.
            Hub.startOnly = gate == "start"
            // Without Bluetooth permission Hub.start is not called at all; a false return shows
            // the same message.
            if (!btAllowed() || !Hub.start(this)) linkText.text = "Bluetooth is off or not allowed: riders can't join"
        }
        update()
    }

    private fun startCamera() {
        // Without camera permission no frames ever reach the detector, so the gate can't trigger.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            cameraText.text = "No camera permission: the gate can't see"; return
        }
        val future = ProcessCameraProvider.getInstance(this)
        // The listener runs on the main executor once the provider is ready, and binding happens
        // there.
        future.addListener({
            try {
                val provider = future.get()
                val pv = Preview.Builder().build().also { it.setSurfaceProvider(preview.surfaceProvider) }
                val analysis = ImageAnalysis.Builder()
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_YUV_420_888)
                    .build().also { it.setAnalyzer(cameraExec, detector) }
                // Unbinding first lets a second begin(), after a later permission answer, bind the
                // camera again without clashing with the first binding.
                provider.unbindAll()
                // Bound to this activity's lifecycle, so the camera pauses and resumes along with
                // the screen.
                provider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, pv, analysis)
            } catch (e: Exception) {
                cameraText.text = "No camera could be opened: ${e.message}"
            }
        }, ContextCompat.getMainExecutor(this))
    }

    private fun askEventCode() {
        val input = EditText(this).apply { hint = "Event code"; isSingleLine = true }
        AlertDialog.Builder(this).setTitle("Link an event").setView(input)
            .setPositiveButton("Link") { _, _ ->
                EventLink.link(this, input.text.toString()) { err ->
                    update()
                    // Written after update(), which sets eventText itself; in the opposite order
                    // the error would be overwritten at once.
                    if (err != null) eventText.text = "Event not linked: $err"
                }
            }
            .setNegativeButton("Cancel", null).show()
    }

    private fun onScanned(text: String) {
        // A null token means the text is not a rider code; readyRider runs only for a real token,
        // and a null name from it means no rider matches.
        val token = Web.tokenFromQr(text)
        val who = token?.let { Hub.readyRider(it) }
        val msg = when {
            token == null -> "This is not a rider QR code"
            who == null -> "No rider with this code is known"
            else -> "Up next: $who"
        }
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
    }

    /**
     * Refreshes every status view from Hub, HubClient and EventLink; on a stop gate it sets only
     * linkText and returns early.
     */
    private fun update() {
        if (gate == "stop") {
            linkText.text = when (HubClient.status) {
                HubClient.Status.CONNECTED -> "Start phone ${HubClient.hubName}" + if (HubClient.synced)
                    // syncErrNs is in nanoseconds; for example, 1_500_000 ns is shown as "±1.5
                    // ms".
                    String.format(Locale.US, " · sync ±%.1f ms", HubClient.syncErrNs / 1e6) else " · syncing…"
                HubClient.Status.CONNECTING -> "Connecting to ${HubClient.hubName}…"
                HubClient.Status.REJECTED -> "Refused: ${HubClient.rejectReason}"
                HubClient.Status.OFF -> if (btAllowed()) "Not linked to a start phone"
                    else "Bluetooth is not allowed: can't link to the start phone"
            }
            return
        }
        // A negative finishTimerSyncMs means the stop gate has not synced yet. While the hub is
        // not running, linkText keeps what begin wrote.
        if (Hub.running && gate == "start") linkText.text = when {
            !Hub.hasFinishTimer -> "No stop gate connected"
            Hub.finishTimerSyncMs < 0 -> "Stop gate connected · syncing…"
            else -> String.format(Locale.US, "Stop gate connected · sync ±%.1f ms", Hub.finishTimerSyncMs)
        }
        else if (Hub.running) linkText.text = "Timer running · riders can join"
        lastEvent.text = Hub.lastEvent
        eventText.text = if (EventLink.linked)
            "Event: ${EventLink.name} (${EventLink.code}) · ${EventLink.riders.size} riders" else "No event linked"
        lineup.removeAllViews()
        lineup.addView(label(this, "Line-up · on course: " +
            Hub.onCourse.joinToString { Hub.riderName(it.riderId) }.ifEmpty { "nobody" }, 14f, true))
        for (r in Hub.lineup()) {
            // A row reads, for example, "▶ 2. Ann · offline · runs 3 · best 00:12.345"; a negative
            // best or last means no such time yet, so that part is left out.
            val text = (if (r.id == Hub.upNext) "▶ " else "") + "${r.slot}. ${r.label}" +
                (if (r.connected) "" else " · offline") + " · runs ${r.runs}" +
                (if (r.best >= 0) " · best ${fmtDurMs(r.best)}" else "") +
                (if (r.last >= 0) " · last ${fmtDurMs(r.last)}" else "")
            // Tapping any row makes that rider the one up next.
            lineup.addView(btn(this, text) { Hub.setUpNext(r.id) })
        }
    }

    // ---- GateDetector.Listener (main thread) ----

    override fun onStarted(startNs: Long, startEpochMs: Long) = Hub.gateStart(startNs, startEpochMs)
    /**
     * On the hub phone, starts and stops go straight to Hub with the detector's monotonic
     * nanosecond times.
     */
    override fun onStopped(stopNs: Long, durationNs: Long, frameMs: Double) = Hub.gateStop(stopNs, durationNs, frameMs)
    override fun onPulse(atNs: Long, epochMs: Long, frameMs: Double) {
        // A stop gate sends each pulse's time and frame duration over the link; on the other roles
        // a pulse counts as a start.
        if (gate == "stop") HubClient.sendTrigger(atNs, frameMs) else Hub.gateStart(atNs, epochMs)
    }
    override fun onArmed() { statusText.text = "ARMED" }
    override fun onStatus(status: GateDetector.Status) {
        // The overlay takes the image aspect ratio so that its target lines up with the preview.
        // The target is red while the beam is blocked, green when armed and grey otherwise.
        overlay.imageAspect = status.uprightAspect
        overlay.color = when {
            status.blocked -> Color.RED
            status.mode == GateDetector.Mode.ARMED -> Color.GREEN
            else -> Color.LTGRAY
        }
        // For example: "ARMED · level 0.12 / trigger 0.40 · 30 fps".
        statusText.text = String.format(Locale.US, "%s · level %.2f / trigger %.2f · %.0f fps",
            status.mode, status.level, status.trigger, status.fps)
    }

    override fun onResume() {
        super.onResume()
        // update() also runs here to show any change made while the screen was paused, since
        // nothing was listening then.
        Hub.addListener(listener); HubClient.addListener(listener)
        update()
    }

    override fun onPause() {
        // The listener is removed before super.onPause, so no update is posted to a paused screen.
        Hub.removeListener(listener); HubClient.removeListener(listener)
        super.onPause()
    }

    override fun onDestroy() {
        // Stops the analysis thread from taking new frames once the screen is gone.
        cameraExec.shutdown()
        super.onDestroy()
    }
}
