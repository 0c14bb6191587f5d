/*
 * Turns an amount in cents into a yuan string. yuan drops the decimals for whole amounts (1200
 * becomes "12", 1234 becomes "12.34"), while pointYuan always keeps two decimals (1200 becomes
 * "12.00"). The JvmName annotations give each wrapper its own JVM name, so they do not clash with
 * the property getters.
 */
package com.velrito.witty.common.ext

import java.math.BigDecimal

val Long.yuan: String
    get() {
        return if (this % 100 != 0L) String.format("%.2f", BigDecimal.valueOf(this).divide(BigDecimal.valueOf(100)).toDouble())
        else "${this / 100}"
    }

val Long.pointYuan: String
    get() {
        return String.format("%.2f", BigDecimal.valueOf(this).divide(BigDecimal.valueOf(100)).toDouble())
    }

@JvmName("yuanOfLong")
fun Long.getYuan(): String = yuan

@JvmName("pointYuanOfLong")
fun Long.getPointYuan(): String = pointYuan

@JvmName("getYuanOf")
fun getYuan(value: Long): String = value.yuan

@JvmName("getPointYuanOf")
fun getPointYuan(value: Long): String = value.pointYuan
