package com.mivenix

/** One line-up entry as the hub sends it in "info": slot, shown name, rider id, online, on course. */
data class SlotInfo(
    val slot: Int,
    val name: String,
    val id: String,
    val connected: Boolean,
    val onCourse: Boolean
)
