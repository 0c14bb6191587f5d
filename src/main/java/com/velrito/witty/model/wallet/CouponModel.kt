/*
 * Gson-mapped coupon record whose Int fields are compared against the Type, Mode and Status
 * constants, and whose typeDesc turns type and condition into a display label.
 */
package com.velrito.witty.model.wallet

import com.google.gson.annotations.SerializedName

class CouponModel {
    @SerializedName("_id")
    var id: String = ""
    var name: String = ""
    var desc: String? = null
    var type: Int = Type.DISCOUNT
    var scope: CouponScope? = null

    @SerializedName("maxDiscount")
    var discountMax: Int? = null

    var discountRate: Float = 1F

    @SerializedName("discountCond")
    var condition: Int? = null

    @SerializedName("discountAmount")
    var amount: Int = 0

    /**
     * With Mode.RELATIVE, expireTime() measures expiry as receivedTime plus validDuration,
     * ignoring endTime.
     */
    @SerializedName("expiredMode")
    var mode: Int = Mode.FIXED

    var startTime: Long = 0

    var endTime: Long = 0

    @SerializedName("relativeEndMS")
    var validDuration: Long = 0

    var status: Int = Status.ENABLE

    var createdTime: Long = 0
    var discountLimit: Int? = null

    var receivedTime: Long = 0

    object Type {
        const val INSTANT_REDUCTION = 0
        const val FULL_REDUCTION = 1
        const val DISCOUNT = 3
    }

    object Mode {
        const val FIXED = 0
        const val RELATIVE = 1
    }

    object Status {
        const val DISABLE = 0
        const val ENABLE = 1
    }

    /**
     * Only FULL_REDUCTION reads condition, and a null condition gives the plain 满减 label. Any
     * other type, DISCOUNT included, falls to the else label.
     */
    val typeDesc: String
        get() = when (type) {
            Type.INSTANT_REDUCTION->"无门槛"
            Type.FULL_REDUCTION -> {
                if (condition != null) "满${condition!!.getYuan()}减" else "满减"
            }
            else -> "折扣"
        }
}
