/*
 * Wraps each outgoing request body in an ApiRequest envelope before sending it. The original body
 * is read as a UTF-8 string and passed to ApiRequest, then the JSON of that envelope replaces the
 * body under the same HTTP method. A request with no body, or with the DISABLE_ENCRYPT header set
 * to "true", passes through unchanged.
 */
package com.velrito.witty.net.http.interceptor

import com.velrito.witty.common.ext.toJson
import com.velrito.witty.net.http.request.ApiRequest
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okio.Buffer

/**
 * 数据加密
 */
class EncryptInterceptor : Interceptor {
    companion object {
        const val DISABLE_ENCRYPT = "DISABLE_ENCRYPT"
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // toBoolean is true only for "true" (any case), so a missing header or any other value
        // keeps wrapping on.
        val disableEncrypt = request.header(DISABLE_ENCRYPT)?.toBoolean() ?: false
        val requestBody = request.body
        return if (requestBody != null && !disableEncrypt) {
            val buffer = Buffer()
            var json = requestBody.let { it ->
                it.writeTo(buffer)
                // Reading drains the buffer, and the whole body must be UTF-8 text for this to
                // make sense.
                val encryptJson = buffer.readUtf8()
                encryptJson
            }
            json = toJson(ApiRequest(json))
            // The content type is always forced to JSON, whatever the original body declared.
            val newRequestBody = json.toRequestBody("application/json; charset=UTF-8".toMediaTypeOrNull())
            val newRequest = request.newBuilder().method(request.method, newRequestBody).build()
            chain.proceed(newRequest)
        } else {
            chain.proceed(request)
        }
    }
}
