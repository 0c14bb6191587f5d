/*
 * Shortens a count into a one-decimal string with a unit suffix. Only values strictly above each
 * limit are shortened, so 12345 becomes "1.2w", exactly 10000 becomes "10.0k", and 1000 or less,
 * including negatives, stays plain.
 */
package com.velrito.witty.common.ext

import java.math.BigDecimal

fun Int.toSimplicityNumber(): String {
    return if (this > 10000000) {
        String.format(
            "%.1f", BigDecimal.valueOf(this.toLong()).divide(BigDecimal.valueOf(10000000))
                .toDouble()
        ) + "kw"
    } else if (this > 10000) {
        String.format(
            "%.1f", BigDecimal.valueOf(this.toLong()).divide(BigDecimal.valueOf(10000))
                .toDouble()
        ) + "w"
    } else if (this > 1000) {
        String.format(
            "%.1f", BigDecimal.valueOf(this.toLong()).divide(BigDecimal.valueOf(1000))
                .toDouble()
        ) + "k"
    } else {
        "$this"
    }
}
