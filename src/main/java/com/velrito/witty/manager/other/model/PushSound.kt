/*
 * Integer sound codes that PushModel derives from the sound name string.
 */
package com.velrito.witty.manager.other.model

object PushSound {

    const val RING = 0
    const val CALL = 1
    const val SILENT = 2
}
