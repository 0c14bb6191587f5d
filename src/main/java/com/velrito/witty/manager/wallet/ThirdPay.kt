/*
 * Base for external payment channels: subclasses implement pay, and checkResult confirms the order
 * with the server afterwards. checkResult polls finishOrder on the IO dispatcher up to five times.
 * It counts a response whose body carries non-null data as paid and reports the outcome to
 * callback on the main thread.
 */
package com.velrito.witty.manager.wallet

import com.velrito.witty.common.util.L
import com.velrito.witty.manager.account.walletManager
import com.velrito.witty.model.wallet.PayModel
import com.velrito.witty.net.http.ApiHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.IOException

abstract class ThirdPay {

    companion object {
        private const val TAG = "ThirdPay"
    }

    abstract fun pay(scope: CoroutineScope, order: PayModel, callback: (Boolean, String) -> Unit)

    fun checkResult(scope: CoroutineScope, payModel: PayModel, callback: (Boolean, String) -> Unit) {
        scope.launch(Dispatchers.IO) {
            var isSuccess = false

            val param = HashMap<String, Any>()
            param["orderId"] = payModel.orderId

            // Poll the order state up to five times, at least two seconds apart
            for (index in 0 until 5) {
                val startTime = System.currentTimeMillis()
                val response = try {
                    ApiHelper.INSTANCE.service.finishOrder(param).execute()
                } catch (e: IOException) {
                    L.d(TAG, "check payment result ------------- error: ${e.message}")
                    null
                }
                if (response != null && response.isSuccessful) {
                    val data = response.body()

                    val isSuccessTemp = data?.data != null

                    // On success the wallet is refreshed after the callback, and break skips both
                    // the fail log and the wait.
                    if (isSuccessTemp) {
                        isSuccess = isSuccessTemp

                        withContext(Dispatchers.Main) {
                            L.d(TAG, "check payment result ------------- success")

                            callback(true, "支付成功")

                            walletManager.updateWallet(scope) { _, _ -> }
                        }

                        break
                    }
                }

                L.d(TAG, "check payment result ------------- fail")

                // Pads each attempt to at least two seconds: a 500 ms request is followed by a
                // 1500 ms sleep, a 3 s one by none. The pause also runs after the fifth attempt.
                val endTime = System.currentTimeMillis()
                val checkInterval = 2 * 1000L
                val duration = endTime.minus(startTime)
                if (duration < checkInterval) {
                    Thread.sleep(checkInterval.minus(duration))
                }
            }

            // Reached when all five attempts failed, whether by IOException, a non-successful
            // response or null data.
            if (!isSuccess) {
                withContext(Dispatchers.Main) {
                    callback(false, "支付失败")
                }
            }
        }
    }
}
