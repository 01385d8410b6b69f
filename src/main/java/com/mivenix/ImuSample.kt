/*
 * Holds one tNs timestamp with the float arrays q, a and g.
 */
package com.mivenix

class ImuSample(
    val tNs: Long,
    val q: FloatArray,
    val a: FloatArray,
    val g: FloatArray
)
