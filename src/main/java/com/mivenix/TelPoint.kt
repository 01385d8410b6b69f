package com.mivenix

/** 1点分のインスペクタ表示値 */
data class TelPoint(
    val tMs: Long,
    val lean: Float,   // 右傾き+ / 左傾き- (度)
    val lonG: Float,   // 加速+ / 減速-
    val latG: Float,   // 右横G+ (前進方向基準)
    val yaw: Float,    // 度/秒
    val speedKmh: Float,
)
