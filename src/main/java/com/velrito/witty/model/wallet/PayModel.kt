/*
 * Holds a payment order whose params string is read according to type. For WECHAT it is parsed as
 * JSON into WXPayInfo on each access, and for ALIPAY it is returned unchanged. Any other type
 * gives null from both getters.
 */
package com.velrito.witty.model.wallet

import com.velrito.witty.common.ext.fromJson

class PayModel {

    var type = 0
    var orderId = ""
    var params = ""

    val wxpayInfo: WXPayInfo?
        get() {
            return if (type == PayMethod.WECHAT) {
                fromJson(params, WXPayInfo::class.java)
            } else {
                null
            }
        }

    val alipayStr: String?
        get() {
            return if (type == PayMethod.ALIPAY) {
                params
            } else {
                null
            }
        }

}
