/*
 * Holds the notice type and flow type filters, both empty by default, plus the paging values.
 */
package com.velrito.witty.net.http.request

data class GetNoticeParameter(
    var type: List<Int> = listOf(),
    var flowType: List<Int> = listOf(),
    var limit: Int,
    var mode: Int,
    var timestamp: Long
)
