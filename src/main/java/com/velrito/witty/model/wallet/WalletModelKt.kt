/*
 * Turns integer amounts in hundredths into yuan strings. Each form also has a separately JVM-named
 * function, so Java callers can reach every variant without name clashes.
 */
@file:JvmName("WalletModelKt")

package com.velrito.witty.model.wallet

import java.math.BigDecimal

val Int.yuan: String
    get() {
        // Whole amounts drop the decimals, so 1200 gives "12" while 1250 gives "12.50".
        return if (this % 100 != 0) {
            String.format("%.2f", BigDecimal.valueOf(this.toLong()).divide(BigDecimal.valueOf(100)).toDouble())
        } else {
            (this / 100).toString()
        }
    }

val Int.pointYuan: String
    get() {
        // Always shows two decimals, so 1200 gives "12.00".
        return String.format("%.2f", BigDecimal.valueOf(this.toLong()).divide(BigDecimal.valueOf(100)).toDouble())
    }

@JvmName("yuanOfInt")
fun Int.getYuan(): String = yuan

@JvmName("pointYuanOfInt")
fun Int.getPointYuan(): String = pointYuan

@JvmName("yuanOfValue")
fun getYuan(value: Int): String = value.yuan

@JvmName("pointYuanOfValue")
fun getPointYuan(value: Int): String = value.pointYuan
