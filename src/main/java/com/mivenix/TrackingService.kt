/*
 * Runs as a foreground service that the companion's start and stop helpers launch and end.
 * onStartCommand first promotes the service to the foreground with a notification. On the first
 * start only, it then registers for GPS updates, subscribes to Race changes and takes a wake lock;
 * on every start it tries to turn on the sensors. GPS fixes, and rotation samples paired with the
 * latest accelerometer and gyroscope readings, are forwarded to Race. The Race listener rebuilds
 * the notification only when Race.state changes, and stops the service once a GPS-line race is
 * FINISHED. onDestroy undoes each registration.
 */
package com.mivenix

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import kotlin.math.max
import kotlin.math.sqrt

/**
 * Foreground service that keeps tracking alive while the screen is off: hosts the
 * LocationManager listener, the IMU sensor listener and a partial wake lock.
 * Timing decisions run in [Race]; this service only feeds it GPS and sensor data.
 */
class TrackingService : Service() {

    /**
     * Non-null only after requestLocationUpdates succeeded, so it doubles as the marker that the
     * one-time setup in onStartCommand has already run.
     */
    private var lm: LocationManager? = null
    private var wake: PowerManager.WakeLock? = null
    /**
     * Stops startSensors from registering twice, and tells onDestroy whether there is anything to
     * unregister.
     */
    private var sensorsOn = false

    private val locListener = LocationListener { loc -> Race.onLocation(this, loc) }

    /**
     * Compared with Race.state so the notification is reposted only on a state change, not on
     * every Race update.
     */
    private var lastState: Race.State? = null
    private val raceListener: () -> Unit = {
        if (Race.state != lastState) {
            lastState = Race.state
            val nm = getSystemService(NotificationManager::class.java)
            nm.notify(NOTIF_ID, buildNotification())
        }
        // GPS contest finished: stop tracking.
        if (Race.mode == Race.Mode.RACE && Race.trigger == Race.Trigger.GPS_LINES &&
            Race.state == Race.State.FINISHED) stopSelf()
    }

    // IMU: rotation vector (game rotation vector, falling back to the plain rotation vector),
    // accelerometer and gyroscope. Only in RACE mode. The latest accelerometer and gyroscope
    // readings are paired with each rotation-vector sample and handed to Race.onImu.
    private val lastA = FloatArray(3); private val lastG = FloatArray(3)
    private val sensorListener = object : SensorEventListener {
        override fun onSensorChanged(e: SensorEvent) {
            when (e.sensor.type) {
                Sensor.TYPE_ACCELEROMETER -> System.arraycopy(e.values, 0, lastA, 0, 3)
                Sensor.TYPE_GYROSCOPE -> System.arraycopy(e.values, 0, lastG, 0, 3)
                else -> {   // rotation vector: x,y,z,w
                    // Copies up to four components into a fresh array so each sample owns its
                    // data; a missing fourth value becomes NaN and is then derived.
                    val v = FloatArray(4); val n = minOf(4, e.values.size)
                    for (i in 0 until n) v[i] = e.values[i]
                    if (e.values.size < 4) v[3] = Float.NaN
                    if (v[3].isNaN()) {   // w absent (only xyz) -> derive, assume w >= 0
                        val x = v[0]; val y = v[1]; val z = v[2]
                        // Uses the unit-quaternion norm: for x=0.6, y=0, z=0, w = sqrt(1 − 0.36) =
                        // 0.8. max clamps rounding that would push the radicand below zero.
                        v[3] = sqrt(max(0f, 1 - x * x - y * y - z * z))
                    }
                    // lastA and lastG are cloned because later events keep overwriting them; they
                    // hold zeros until the first accelerometer or gyroscope event arrives.
                    Race.onImu(ImuSample(e.timestamp, v, lastA.clone(), lastG.clone()))
                }
            }
        }
        override fun onAccuracyChanged(s: Sensor, a: Int) {}
    }

    private fun startSensors() {
        // Because this runs on every start command, a later start made after the mode becomes RACE
        // can still turn the sensors on.
        if (sensorsOn || Race.mode != Race.Mode.RACE) return
        val sm = getSystemService(SensorManager::class.java)
        val rv = sm.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR)
            ?: sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
        // listOfNotNull drops sensors the device lacks, and sensorsOn is set even when none were
        // registered.
        listOfNotNull(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), sm.getDefaultSensor(Sensor.TYPE_GYROSCOPE), rv)
            .forEach { sm.registerListener(sensorListener, it, 20_000) }   // 20 ms = 50 Hz
        sensorsOn = true
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val nm = getSystemService(NotificationManager::class.java)
        // Runs on every start; recreating the same channel id does not add a second channel.
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL, "GPS tracking", NotificationManager.IMPORTANCE_LOW))

        // The location foreground-service type exists only from API 29 (Q), so older releases pass
        // 0.
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION else 0
        // Called before any other setup, including the permission-failure path, so the foreground
        // start requested through startForegroundService is always honoured.
        ServiceCompat.startForeground(this, NOTIF_ID, buildNotification(), type)

        if (lm == null) {
            val manager = getSystemService(LocationManager::class.java)
            try {
                // A 0 ms interval and 0 m distance ask for every fix, and the callbacks are
                // delivered on the main thread.
                manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, locListener, Looper.getMainLooper())
                // Assigned only after the request succeeds, so a SecurityException leaves lm null
                // and onDestroy has nothing to remove.
                lm = manager
            } catch (e: SecurityException) {
                // Permissions not granted — stop quietly.
                stopSelf(); return START_NOT_STICKY
            }
            // Inside the same lm == null guard, so the listener and the wake lock are each set up
            // once and matched by one removal in onDestroy.
            Race.addListener(raceListener)
            val pm = getSystemService(PowerManager::class.java)
            // Acquired with no timeout; it stays held until onDestroy releases it.
            wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "mivenix:tracking").also { it.acquire() }
        }
        startSensors()
        return START_NOT_STICKY
    }

    private fun buildNotification(): Notification {
        val pi = PendingIntent.getActivity(this, 0,
            Intent(this, RaceActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // The branch order matters. RECORD mode overrides any state, and a GATE trigger shows the
        // waiting text in every state except RUNNING, so the ARMED and FINISHED texts apply only
        // to other triggers.
        val text = when {
            Race.mode == Race.Mode.RECORD -> "Recording route"
            Race.trigger == Race.Trigger.GATE && Race.state != Race.State.RUNNING ->
                "Rider ${Race.contestant}: waiting for the start gate"
            Race.state == Race.State.ARMED -> "Armed: waiting for start line"
            Race.state == Race.State.RUNNING -> "Timing ${Race.contestant}"
            Race.state == Race.State.FINISHED -> "Finished"
            else -> "Waiting for GPS"
        }
        return NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle("GPS Timer").setContentText(text)
            .setOngoing(true).setContentIntent(pi).build()
    }

    override fun onDestroy() {
        // Every release is guarded: a null lm or a false sensorsOn means nothing was registered,
        // and isHeld skips a lock that was never acquired.
        lm?.removeUpdates(locListener); lm = null
        if (sensorsOn) { getSystemService(SensorManager::class.java).unregisterListener(sensorListener); sensorsOn = false }
        Race.removeListener(raceListener)
        wake?.takeIf { it.isHeld }?.release()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CHANNEL = "tracking"
        private const val NOTIF_ID = 7
        /**
         * Uses startForegroundService where the platform requires it, which obliges onStartCommand
         * to call startForeground promptly.
         */
        fun start(ctx: Context) =
            ContextCompat.startForegroundService(ctx, Intent(ctx, TrackingService::class.java))
        fun stop(ctx: Context) {
            // stopService ends the service however many start commands were sent, which leads to
            // onDestroy.
            ctx.stopService(Intent(ctx, TrackingService::class.java))
        }
    }
}
