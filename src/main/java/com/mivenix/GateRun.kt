package com.mivenix

/** One run: its id, the rider it belongs to, and when it started, both as a
 *  nanosecond timestamp and as epoch milliseconds. */
class GateRun(val runId: String, var riderId: String, val startNs: Long, val epochMs: Long)
