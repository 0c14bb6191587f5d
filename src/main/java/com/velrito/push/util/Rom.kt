/*
 * Lists the system UI families RomChecker can report, with OTHER as fallback.
 */
package com.velrito.push.util

enum class Rom {
    EMUI, MIUI, ColorOS, FuntouchOS, OTHER
}
