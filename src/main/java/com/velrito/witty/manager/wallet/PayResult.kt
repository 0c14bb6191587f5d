/*
 * Parses the map returned by payV2 into resultStatus, result and memo, then derives both a success
 * flag and a message from resultStatus alone. Keys other than these three are ignored, and a null
 * map leaves all three fields null.
 */
package com.velrito.witty.manager.wallet

import android.text.TextUtils

class PayResult(rawResult: Map<String, String>?) {

    var resultStatus: String? = null
    var result: String? = null
    var memo: String? = null

    init {
        if (rawResult != null) {
            for (key in rawResult.keys) {
                when {
                    TextUtils.equals(key, "resultStatus") -> resultStatus = rawResult[key]
                    TextUtils.equals(key, "result") -> result = rawResult[key]
                    TextUtils.equals(key, "memo") -> memo = rawResult[key]
                }
            }
        }
    }

    override fun toString(): String {
        return "resultStatus={$resultStatus};memo={$memo};result={$result}"
    }

    val errorMsg: String
        get() {

            // Any code not listed falls to the generic failure text; only a null status gives the
            // separate null message.
            val status = resultStatus?.let {
                when (it) {
                    "9000" -> "success"
                    "8000" -> "processing,real result is depend on http response"
                    "6001" -> "用户已取消付款"
                    "6002" -> "支付失败，请检查网络"
                    "6004" -> "unknown result,real result is depend on http response"
                    else -> "支付失败"
                }
            } ?: let {
                "result status is null"
            }

            return status
        }

    /**
     * Codes 8000 and 6004 count as success along with 9000, so AliPayImpl passes them on to
     * checkResult instead of failing; a null status is not success.
     */
    val isSuccess: Boolean
        get() = resultStatus == "9000" || resultStatus == "8000" || resultStatus == "6004"

}
