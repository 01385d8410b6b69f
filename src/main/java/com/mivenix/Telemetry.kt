/*
 * Pairs the decimated telemetry points with the summary of their interval.
 */
package com.mivenix

class Telemetry(val points: List<TelPoint>, val summary: TelSummary)
