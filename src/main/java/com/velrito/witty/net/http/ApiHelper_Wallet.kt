/*
 * Wraps the wallet endpoints: the balance, record lists, the exchangeable goods, redeeming an
 * item, and the child avatar-frame and medal fills. The record queries all page the same way
 * through PageParameter. Each takes a count, a 1/0 direction flag and a starting time. Every call
 * goes through ApiHelper.request with the caller's scope and a typed completion.
 */
package com.velrito.witty.net.http

import com.velrito.witty.model.wallet.WalletModel
import com.velrito.witty.net.http.request.PageParameter
import com.velrito.witty.net.http.response.AvatarFrame
import com.velrito.witty.net.http.response.BlankModel
import com.velrito.witty.net.http.response.ChildMedalResult
import com.velrito.witty.net.http.response.ExchangeGoods
import com.velrito.witty.net.http.response.OwnedGoods
import com.velrito.witty.net.http.response.RecordResult
import kotlinx.coroutines.CoroutineScope

fun ApiHelper.getMyWallet(scope: CoroutineScope, completion: suspend (ApiResult<WalletModel>) -> Unit) {
    request(scope, service.getMyWallet(), completion)
}

fun ApiHelper.getCoinRecords(scope: CoroutineScope, time: Long, after: Boolean, count: Int, completion: suspend (ApiResult<List<RecordResult>>) -> Unit) {
    // PageParameter takes count first, then the flag, then time. For example, after = true, count
    // 20 and time t build PageParameter(20, 1, t).
    val parameter = PageParameter(count, if (after) 1 else 0, time)
    request(scope, service.getCoinRecords(parameter), completion)
}

fun ApiHelper.getExchangeGoods(scope: CoroutineScope, completion: suspend (ApiResult<ExchangeGoods>) -> Unit) {
    request(scope, service.getExchangeGoods(), completion)
}

fun ApiHelper.exchangeGoods(scope: CoroutineScope, productId: String, type: Int, completion: suspend (ApiResult<BlankModel>) -> Unit) {
    val map = hashMapOf<String, Any>()
    map["productId"] = productId
    // The type value is forwarded without any check.
    map["type"] = type
    request(scope, service.exchangeGoods(map), completion)
}

/**
 * These fill calls send no parameters, and each gets its own result type.
 */
fun ApiHelper.fillChildAvatarFrame(scope: CoroutineScope, completion: suspend (ApiResult<List<OwnedGoods<AvatarFrame>>>) -> Unit) {
    request(scope, service.fillChildAvatarFrame(), completion)
}

fun ApiHelper.fillChildMedal(scope: CoroutineScope, completion: suspend (ApiResult<ChildMedalResult>) -> Unit) {
    request(scope, service.fillChildMedal(), completion)
}

fun ApiHelper.getFishRecords(scope: CoroutineScope, startTime: Long, reverse: Boolean, count: Int, completion: suspend (ApiResult<List<RecordResult>>) -> Unit) {
    // The flag is named reverse here, but it maps to 1/0 exactly like after does in the other
    // record queries.
    val parameter = PageParameter(count, if (reverse) 1 else 0, startTime)
    request(scope, service.getFishRecords(parameter), completion)
}

fun ApiHelper.getMedalRecords(scope: CoroutineScope, time: Long, after: Boolean, count: Int, completion: suspend (ApiResult<List<RecordResult>>) -> Unit) {
    val parameter = PageParameter(count, if (after) 1 else 0, time)
    request(scope, service.getMedalRecords(parameter), completion)
}
