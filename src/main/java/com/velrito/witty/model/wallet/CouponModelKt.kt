@file:JvmName("CouponModelKt")

package com.velrito.witty.model.wallet

import com.velrito.witty.common.ext.getTrueTime
import com.velrito.witty.model.course.CourseGroup
import com.velrito.witty.model.course.CoursePackage
import java.util.Date

/**
 * This checks only endTime. A RELATIVE coupon with endTime 0 never counts as expired here.
 */
fun isExpired(coupon: CouponModel): Boolean = coupon.endTime != 0L && Date().getTrueTime() > coupon.endTime

@JvmName("isExpiredExt")
fun CouponModel.isExpired(): Boolean = isExpired(this)

fun CouponModel.expireTime(): Long =
    if (mode == CouponModel.Mode.RELATIVE) receivedTime + validDuration else endTime

/**
 * True when expireTime() is now or within the next 30 days. For example, expiry in 10 days gives
 * remaining 864000000, which is true. A past expiry is negative, which is false.
 */
fun willExpired(coupon: CouponModel): Boolean {
    val remaining = coupon.expireTime() - Date().getTrueTime()
    // 2592000000 ms = 30 days
    return remaining >= 0 && remaining < 2592000000
}

/**
 * Every course must pass. An empty group passes unless the coupon is expired.
 */
fun CouponModel.canUse(group: CourseGroup): Boolean {
    if (isExpired(this)) return false
    for (model in group.courses) {
        if (!canUse(model)) return false
    }
    return true
}

/**
 * A null scope or empty type accepts any course. A matching category with null or empty targets
 * accepts every course in it.
 */
fun CouponModel.canUse(course: CourseGroup.SampleCourseModel): Boolean {
    if (scope == null) return true
    if (scope!!.type.isEmpty()) return true
    if (scope!!.type == course.category.value) {
        if (scope!!.targets == null) return true
        if (scope!!.targets!!.isEmpty()) return true
        if (scope!!.targets!!.contains(course.id)) return true
    }
    return false
}

fun CouponModel.canUse(cp: CoursePackage): Boolean {
    return false
}
