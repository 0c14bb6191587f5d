/*
 * Starts a WeChat payment for an order and reports the result through a callback on the Main
 * thread. It builds a PayReq from the order's wxpayInfo, sends it through the SDK, then registers
 * a result handler with WXPayEntryActivity. A success reported by the client is passed to
 * checkResult for confirmation, while a failure goes straight to the callback.
 */
package com.velrito.witty.manager.wallet

import com.velrito.witty.WittyApplication
import com.velrito.witty.model.wallet.PayModel
import com.velrito.witty.wxapi.WXPayEntryActivity
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class WeChatPayImpl : ThirdPay() {

    override fun pay(scope: CoroutineScope, order: PayModel, callback: (Boolean, String) -> Unit) {
        // Throws if the order carries no wxpayInfo.
        val wxpayInfo = order.wxpayInfo!!
        val api = WXAPIFactory.createWXAPI(WittyApplication.appContext, wxpayInfo.appid)
        api.registerApp(wxpayInfo.appid)
        if (!api.isWXAppInstalled) {
            // Stops before any request is sent and reports failure with a not-installed message.
            scope.launch(Dispatchers.Main) { callback(false, "未安装微信") }
            return
        }
        val req = PayReq()
        req.appId = wxpayInfo.appid
        req.partnerId = wxpayInfo.partnerid //商户号
        req.prepayId = wxpayInfo.prepayid //预支付订单号
        req.packageValue = wxpayInfo.`package`
        req.nonceStr = wxpayInfo.noncestr //随机字符串
        req.timeStamp = wxpayInfo.timestamp //时间戳
        req.sign = wxpayInfo.sign
        api.sendReq(req)

        // The handler is registered after sendReq, and a null message becomes an empty string.
        WXPayEntryActivity.setPayResultCallback { isSuccess, msg ->
            if (isSuccess) {
                // Client-side success is not passed on directly; checkResult receives the same
                // callback.
                checkResult(scope, order, callback)
            } else {
                scope.launch(Dispatchers.Main) {
                    callback(isSuccess, msg.orEmpty())
                }
            }

        }
    }

}
