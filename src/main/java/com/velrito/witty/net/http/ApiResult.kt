/*
 * Wraps either an ApiResponse or an ApiError in one untyped value, and derives the call's status
 * and payload from whichever of the two it holds.
 */
package com.velrito.witty.net.http

import com.velrito.witty.net.http.response.ApiResponse

class ApiResult<out T>(val value: Any) {

    companion object {

        fun <T> success(value: ApiResponse<T>) = ApiResult<T>(value)

        fun <T> failure(error: ApiError) = ApiResult<T>(error)
    }

    val result: HttpResult
        get() = if (value is ApiError) {
            // Error codes below 1000 count as the server not being reached: code 404 gives
            // NOT_REACHED, while code 1001 gives FAILED.
            if (value.code < 1000) HttpResult.NOT_REACHED else HttpResult.FAILED
        } else {
            value as ApiResponse<*>
            if (value.success) HttpResult.SUCCESSFUL else HttpResult.FAILED
        }

    val isSuccess: Boolean
        get() = result == HttpResult.SUCCESSFUL

    /**
     * The same as isSuccess, for the callers that call it.
     */
    @JvmName("isSuccessful")
    fun isSuccess(): Boolean = isSuccess

    @Suppress("UNCHECKED_CAST")
    val success: T?
        get() = value.run {
            // Returns the response data cast to T, or null when the value is an error or the data
            // is missing.
            if(this is ApiResponse<*>) (this.data ?: null) as? T
            else null
        }

    val failure: ApiError?
        get() = if(value is ApiError) value else null
}
