/*
 * Computes a course's price after one coupon, choosing the rule by coupon type and returning the
 * real price unchanged for unknown types.
 */
@file:JvmName("CourseModelKt")

package com.velrito.witty.model.course

import com.velrito.witty.model.wallet.CouponModel
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

fun CourseModel.discountPrice(coupon: CouponModel): Long {
    return if (coupon.type == CouponModel.Type.INSTANT_REDUCTION) {
        // N元优惠券
        max(0, price.real - coupon.amount)
    } else if (coupon.type == CouponModel.Type.FULL_REDUCTION) {
        // M减N优惠券
        if (price.real >= (coupon.condition ?: 0)) {
            max(0, price.real - coupon.amount)
        }
        else {
            price.real
        }
    } else if (coupon.type == CouponModel.Type.DISCOUNT) {
        // 折扣优惠券
        if (coupon.discountLimit?.let { it > price.real } == true) {
            price.real
        }
        else {
            val discount = min(coupon.discountMax ?: Int.MAX_VALUE, (price.real * coupon.discountRate).roundToInt())
            price.real - discount
        }
    } else {
        price.real
    }
}
