/*
 * Notice fetching passes a caller-built GetNoticeParameter straight to the service, while deletion
 * wraps a single id in a one-entry map. Both hand the service call, the scope and the completion
 * to request.
 */
package com.velrito.witty.net.http

import com.velrito.witty.model.notice.NoticeModel
import com.velrito.witty.net.http.request.GetNoticeParameter
import com.velrito.witty.net.http.response.BlankModel

import kotlinx.coroutines.CoroutineScope

fun ApiHelper.getNotices(scope: CoroutineScope, parameter: GetNoticeParameter,
                         completion: suspend (ApiResult<List<NoticeModel>>) -> Unit) {
    request(scope, service.getNotices(parameter), completion)
}

fun ApiHelper.deleteNotice(scope: CoroutineScope, id: String,
                           completion: suspend (ApiResult<BlankModel>) -> Unit) {
    request(scope, service.deleteNotice(
            hashMapOf<String, Any>(
                    "id" to id
            )
    ), completion)
}
