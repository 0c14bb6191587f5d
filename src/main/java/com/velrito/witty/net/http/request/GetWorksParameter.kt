/*
 * Holds the child id and the paging values for a request to list works.
 */
package com.velrito.witty.net.http.request

data class GetWorksParameter(
    var childId: String,

    var limit: Int,
    var mode: Int,
    var timestamp: Long
)
