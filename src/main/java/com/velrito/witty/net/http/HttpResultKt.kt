/*
 * Maps a bare ApiResponse to a status by its success flag, the same way ApiResult does for
 * responses.
 */
@file:JvmName("HttpResultKt")

package com.velrito.witty.net.http

import com.velrito.witty.net.http.response.ApiResponse

val ApiResponse<*>.httpResult: HttpResult
    get() = if (this.success) HttpResult.SUCCESSFUL else HttpResult.FAILED
