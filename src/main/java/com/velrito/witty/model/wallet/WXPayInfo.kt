/*
 * WeChat Pay fields filled from JSON by PayModel.wxpayInfo. The field package needs backticks
 * because package is a Kotlin keyword.
 */
package com.velrito.witty.model.wallet

class WXPayInfo {
    var appid: String = ""
    var partnerid: String = ""
    var timestamp: String = ""
    var prepayid: String = ""
    var noncestr: String = ""
    var `package`: String = ""
    var sign: String = ""
    var orderId: String = ""
}
