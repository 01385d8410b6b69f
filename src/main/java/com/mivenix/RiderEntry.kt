package com.mivenix

/**
 * Holds one rider's slot, connection state and run count; best and last start at -1.
 */
data class RiderEntry(
    val id: String,
    var name: String,
    var contact: String,
    var slot: Int = 0,
    var connected: Boolean = false,
    var runs: Int = 0,
    var best: Long = -1, var last: Long = -1,
    var token: String = "",
    var number: Int = 0
) {
    /** The name shown for the rider: the event number in front when there is one. */
    val label: String get() = if (number > 0) "#$number $name" else name
}
