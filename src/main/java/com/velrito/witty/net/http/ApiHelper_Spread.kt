/*
 * Fetches distribution earnings and invite records one page at a time. A time cursor marks the
 * position, a count sets the page size, and a direction flag chooses the side. After is sent as 1
 * and before as 0 inside PageParameter.
 */
package com.velrito.witty.net.http

import com.velrito.witty.net.http.request.PageParameter
import com.velrito.witty.net.http.response.SpreadCreditRecord
import com.velrito.witty.net.http.response.SpreadInviteRecord
import kotlinx.coroutines.CoroutineScope

//分销明细
fun ApiHelper.getSpreadCredits(scope: CoroutineScope, time: Long, after: Boolean, count: Int, completion: suspend (ApiResult<List<SpreadCreditRecord>>) -> Unit) {
    val parameter = PageParameter(count, if (after) 1 else 0, time)
    request(scope, service.getSpreadCredits(parameter), completion)
}

//邀请记录
fun ApiHelper.getSpreadInvites(scope: CoroutineScope, time: Long, after: Boolean, count: Int, completion: suspend (ApiResult<List<SpreadInviteRecord>>) -> Unit) {
    val parameter = PageParameter(count, if (after) 1 else 0, time)
    request(scope, service.getSpreadInvites(parameter), completion)
}
