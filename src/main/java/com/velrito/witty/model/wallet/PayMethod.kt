/*
 * Integer codes that PayModel.type is compared against to tell WeChat Pay from Alipay.
 */
package com.velrito.witty.model.wallet

object PayMethod {
    const val WECHAT = 0
    const val ALIPAY = 1
}
