/*
 * Wallet state read by Gson, with coupons taken from the couponList key. The credit getter gives
 * only the free part of credits and ignores used.
 */
package com.velrito.witty.model.wallet

import com.google.gson.annotations.SerializedName

class WalletModel {
    data class Credits(
            var used: Int = 0,
            var free: Int = 0
    )

    var balance = 0
    var coin = 0
    @SerializedName("couponList")
    var coupons: List<CouponModel>? = null
    var feed = 0
    var user: String = ""
    var credits = Credits()
    val credit: Int
        get() {
            return credits.free
        }
}
