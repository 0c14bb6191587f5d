/*
 * Holds the paging values for an order list request; the status list and the limit may both be
 * null.
 */
package com.velrito.witty.net.http.request

data class GetOrdersParameter(
    var statusList: List<Int>?,
    var limit: Int?,
    var mode: Int,
    var timestamp: Long
)
