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
    var best: Long = -1, var last: Long = -1
)
