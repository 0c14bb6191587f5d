/*
 * Integer codes for media kinds; zero marks an invalid item.
 */
package com.velrito.witty.manager.media

object MediaType {
    const val INVALID = 0
    const val IMAGE = 1
    const val GIF = 2
    const val VIDEO = 3
    const val AUDIO = 4
    const val LOCATION = 5
    const val TEXT = 6
}
