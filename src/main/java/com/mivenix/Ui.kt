/*
 * View helpers for the screens that build their views in code. Each comes in two forms: as an
 * extension on the Context (or layout) and with the Context first; the second calls the first.
 */
package com.mivenix

import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog

/** Density-independent pixels to pixels. */
fun Context.dp(v: Int): Int = (v * resources.displayMetrics.density + 0.5f).toInt()
@JvmName("dpOf") fun dp(ctx: Context, v: Int): Int = ctx.dp(v)

/** A vertical layout with [pad] dp of padding on every side. */
fun Context.vbox(pad: Int): LinearLayout = LinearLayout(this).apply {
    orientation = LinearLayout.VERTICAL
    val p = dp(pad)
    setPadding(p, p, p, p)
}
@JvmName("vboxOf") fun vbox(ctx: Context, pad: Int): LinearLayout = ctx.vbox(pad)

fun Context.label(text: String, size: Float, bold: Boolean = false): TextView = TextView(this).apply {
    this.text = text
    textSize = size
    if (bold) setTypeface(typeface, Typeface.BOLD)
}
@JvmName("labelOf")
fun label(ctx: Context, text: String, size: Float, bold: Boolean = false): TextView = ctx.label(text, size, bold)

fun Context.btn(text: String, onClick: () -> Unit): Button = Button(this).apply {
    this.text = text
    isAllCaps = false
    setOnClickListener { onClick() }
}
@JvmName("btnOf") fun btn(ctx: Context, text: String, onClick: () -> Unit): Button = ctx.btn(text, onClick)

/** Side by side, sharing the width equally. */
fun row(ctx: Context, vararg views: View): LinearLayout = LinearLayout(ctx).apply {
    orientation = LinearLayout.HORIZONTAL
    views.forEach { addView(it, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)) }
}

/** Adds [v] so that it takes the height that is left. */
fun LinearLayout.addFill(v: View) = addView(v, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
@JvmName("addFillTo") fun addFill(parent: LinearLayout, v: View) = parent.addFill(v)

/** Asks [msg]; [onYes] runs only on OK. */
fun Context.confirm(msg: String, onYes: () -> Unit) {
    AlertDialog.Builder(this)
        .setMessage(msg)
        .setPositiveButton("OK") { _, _ -> onYes() }
        .setNegativeButton("Cancel", null)
        .show()
}
@JvmName("confirmIn") fun confirm(ctx: Context, msg: String, onYes: () -> Unit) = ctx.confirm(msg, onYes)

/** Lists the phones paired with this one; [onPick] gets the one chosen. */
@SuppressLint("MissingPermission")
fun pickBondedDevice(act: Activity, title: String, onPick: (BluetoothDevice) -> Unit) {
    val adapter = act.getSystemService(BluetoothManager::class.java)?.adapter
    val devices = if (adapter != null && adapter.isEnabled) adapter.bondedDevices.toList() else emptyList()
    val b = AlertDialog.Builder(act).setTitle(title).setNegativeButton("Cancel", null)
    when {
        adapter == null || !adapter.isEnabled -> b.setMessage("Bluetooth is off. Turn it on and try again.")
        devices.isEmpty() -> b.setMessage("No paired phones. Pair this phone with the timer phone in Android Bluetooth settings first.")
        else -> b.setItems(devices.map { it.name ?: it.address }.toTypedArray()) { _, i -> onPick(devices[i]) }
    }
    b.show()
}
