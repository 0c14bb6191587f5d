/*
 * Describes an order quote before payment: price, coupon amount, credit choice and coupon
 * snapshots. The useCredit and credit properties read and write the nested Credit object, so the
 * JSON key credit and the Kotlin property credit refer to different things.
 */
package com.velrito.witty.model.wallet

import com.google.gson.annotations.SerializedName
import com.velrito.witty.model.course.Price

class AdvanceOrderModel {
    var activity: List<Int> = emptyList()
    var price: Price = Price()
    var couponPrice: Int = 0

    @SerializedName("credit")
    var creditInfo: Credit = Credit(0, true)
    var snapshot: List<Snapshot>? = null

    var useCredit: Boolean
        set(value) { creditInfo.isUseCredit = value }
        get() = creditInfo.isUseCredit
    var credit: Int
        set(value) { creditInfo.exchange = value }
        get() = creditInfo.exchange
    /**
     * The first snapshot carrying a coupon wins; this is null when snapshot is null, empty or has
     * no coupon.
     */
    val bestCoupon: CouponModel?
        get() = snapshot?.firstOrNull { it.couponInfo != null }?.couponInfo

    data class Snapshot (
        var couponInfo: CouponModel? = null
    )
    data class Credit (
            var exchange: Int,
            var isUseCredit: Boolean
    )
}
