/*
 * Holds the paging values and optional status filter for a course-order list request.
 */
package com.velrito.witty.net.http.request

data class GetMyCourseOrdersParameter(
    var status: Int?,
    var limit: Int,
    var mode: Int,
    var timestamp: Long
)
