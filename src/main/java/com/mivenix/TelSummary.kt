package com.mivenix

/** 区間サマリ */
data class TelSummary(
    val maxLeanR: Float,
    val maxLeanL: Float,
    val maxAccelG: Float,
    val maxBrakeG: Float,
    val maxLatG: Float,
    val maxTotalG: Float,
    val maxYaw: Float,
    val method: String,   // "gps" / "launch" / "unknown"
)
