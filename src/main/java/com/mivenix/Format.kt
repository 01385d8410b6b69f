package com.mivenix

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** A duration as mm:ss.SSS, e.g. 00:12.345. */
fun fmtDurMs(ms: Long): String =
    String.format(Locale.US, "%02d:%02d.%03d", ms / 60_000, ms / 1000 % 60, ms % 1000)

/** A duration with the minutes unpadded, e.g. 0:12.345. */
fun fmtDur(ms: Long): String =
    String.format(Locale.US, "%d:%02d.%03d", ms / 60_000, ms / 1000 % 60, ms % 1000)

/** A result's time. */
fun fmtTime(r: RaceResult): String = fmtDurMs(r.elapsed)

/** Time of day of an epoch time, e.g. 14:05:09. */
fun fmtClock(ms: Long): String = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date(ms))

fun fmtDate(ms: Long): String = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date(ms))

fun fmtDist(m: Double): String =
    if (m < 1000) String.format(Locale.US, "%.0f m", m) else String.format(Locale.US, "%.2f km", m / 1000)
