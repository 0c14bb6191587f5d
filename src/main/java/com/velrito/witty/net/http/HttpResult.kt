/*
 * The three outcomes of an API call that ApiResult.result derives.
 */
package com.velrito.witty.net.http

enum class HttpResult {
    SUCCESSFUL,
    FAILED,
    NOT_REACHED
}
