/*
 * Holds a course price as whole-number amounts in hundredths, read from the "android" object in
 * JSON. The yuan methods divide by 100 and format with two decimals, e.g. original 1999 gives
 * "19.99".
 */
package com.velrito.witty.model.course

import com.google.gson.annotations.SerializedName
import java.math.BigDecimal
import kotlin.math.max

class Price {
    @SerializedName("android")
    var platform = PlatformPrice()
    /**
     * Delegates to platform, so replacing platform changes what original and real return.
     */
    var original: Long
        get() = platform.original
        set(value) {
            platform.original = value
        }
    var real: Long
        get() = platform.real
        set(value) {
            platform.real = value
        }
    /**
     * Never negative: original 500 and real 800 gives 0 rather than -300.
     */
    val reduction: Long get() = max(original - real, 0L)

    fun originalPriceYuan(): String {
        return String.format("%.2f",
            BigDecimal.valueOf(original).divide(BigDecimal.valueOf(100)).toDouble())
    }

    fun realPriceYuan(): String {
        return String.format("%.2f",
            BigDecimal.valueOf(real).divide(BigDecimal.valueOf(100)).toDouble())
    }

    fun reductionYuan(): String {
        return String.format("%.2f",
            BigDecimal.valueOf(reduction).divide(BigDecimal.valueOf(100)).toDouble())
    }

    data class PlatformPrice(var original: Long = 0, var real: Long = 0)
}
