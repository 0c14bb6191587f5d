/*
 * Carries only the limit, mode and timestamp that the other list parameters hold next to their
 * filters.
 */
package com.velrito.witty.net.http.request

data class PageParameter(var limit: Int, var mode: Int, var timestamp: Long)
