/*
 * Models a placed order as Gson reads it: pricing, status and refund fields, receiver and goods.
 * Each Goods keeps its payload as a raw JsonElement and converts it to CourseModel or
 * CoursePackage only when its type matches, so one list can hold either kind. The nested objects
 * hold the Int codes for status, payType and goods type, and ComplaintType also groups its codes
 * and maps them to labels.
 */
package com.velrito.witty.model.wallet

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName
import com.velrito.witty.common.ext.fromJson
import com.velrito.witty.model.course.CourseModel
import com.velrito.witty.model.course.CoursePackage
import com.velrito.witty.model.course.Price

class OrderModel {
    @SerializedName("_id")
    var id: String = ""
    var user: String = ""

    var identifier: String = ""
    var price: Price = Price()
    var payType: Int = PayType.BALANCE
    var status: Int = Status.CREATED

    var createdTime: Long = 0
    var expiredTime: Long = 0
    var completedTime: Long = 0

    var refundReportId: String? = null
    var refundPrice: Int = 0
    var refundedPrice: Int = 0
    var applyRefundTime: Long = 0
    var refundedTime: Long = 0

    var reportId: String? = null

    @SerializedName("receiverInfo")
    var receiver: Receiver = Receiver()

    @SerializedName("extra")
    var goods: List<Goods> = emptyList()

    class Receiver {
        var familyId: String = ""
        var receiver: String = ""
    }

    class Goods {
        var type: Int = 0
        /**
         * Left unparsed until course or getPackage() reads it, because its shape depends on type.
         */
        var target: JsonElement? = null
        var price: Price = Price()
        @SerializedName("couponInfo")
        var coupon: CouponModel? = null

        /**
         * Parses target again on every read. PACKAGE or any unknown type gives null, as does a
         * missing target.
         */
        val course: CourseModel? get() = when (type) {
            GoodsType.COURSE -> if (target != null) target!!.fromJson(CourseModel::class.java) else null
            else -> null
        }

        fun getPackage(): CoursePackage? = when (type) {
            GoodsType.PACKAGE -> if (target != null) target!!.fromJson(CoursePackage::class.java) else null
            else -> null
        }
    }

    object Status {
        const val CREATED = 0
        const val RUNNING = 1
        const val DISPATCHED = 2
        const val FINISHED = 3
        const val USED = 4
        const val REFUNDING = 5
        const val REFUNDED = 6
        const val REFUND_FAILED = 7
        const val CLOSED = 8
        const val APPLY_REFUND = 9
    }

    object GoodsType {
        const val COURSE = 0
        const val PACKAGE = 1
    }

    object PayType {
        const val WECHAT = 0
        const val ALIPAY = 1
        const val BALANCE = 2
    }

    object ComplaintType {

        const val ARRANGE = 0
        const val MANAGEMENT = 1
        const val SALES = 2
        const val REFUND = 3

        /**
         * REFUND is left out of complaint() and is the only entry of refund(), so the two lists
         * never share a code.
         */
        fun complaint() = listOf(ARRANGE, MANAGEMENT, SALES)

        fun refund() = listOf(REFUND)

        /**
         * Unknown codes map to a fallback label instead of failing.
         */
        fun desc(type: Int): String {
            return when (type) {
                ARRANGE -> "上课安排"
                MANAGEMENT -> "教学管理"
                SALES -> "销售投诉"
                REFUND -> "订单退款"
                else -> "其他"
            }
        }
    }
}
