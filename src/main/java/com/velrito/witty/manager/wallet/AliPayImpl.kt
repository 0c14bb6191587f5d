/*
 * Pays for an order through the Alipay PayTask using the order's alipayStr and wraps the returned
 * map in PayResult. A status that counts as success hands off to checkResult from ThirdPay with
 * the same scope and callback. Any other status reports failure with the result's message.
 */
package com.velrito.witty.manager.wallet

import android.app.Activity
import com.alipay.sdk.app.PayTask
import com.velrito.witty.model.wallet.PayModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AliPayImpl(private val activity: Activity) : ThirdPay() {

    override fun pay(scope: CoroutineScope, order: PayModel, callback: (Boolean, String) -> Unit) {

        val aliPay = PayTask(activity)
        val result = PayResult(aliPay.payV2(order.alipayStr, true))

        if (result.isSuccess) {
            checkResult(scope, order, callback)
        } else {
            // The failure callback runs on Dispatchers.Main, so callers can update UI from it.
            scope.launch(Dispatchers.Main) {
                callback(false, result.errorMsg)
            }
        }

    }

}
