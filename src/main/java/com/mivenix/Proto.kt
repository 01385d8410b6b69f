/*
 * Holds the fixed UUID and service name for the Bluetooth link.
 */
package com.mivenix

import java.util.UUID

/** Bluetooth link constants. */
object Proto {
    val UUID_LINK: UUID = UUID.fromString("7d1f3a52-5c3e-4b8e-9a51-0c2f6b9e4a11")
    const val NAME = "MiveNixHub"
}
