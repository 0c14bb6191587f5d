/*
 * Logs each request line and the response body under the "[HTTP]" tag, then returns the response
 * untouched.
 */
package com.velrito.witty.net.http.interceptor

import com.velrito.witty.common.util.L
import okhttp3.Interceptor
import okhttp3.Response

class LoggingInterceptor: Interceptor {
    companion object {
        private val UTF8 = charset("UTF-8")
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        L.i("[HTTP]", "$request")

        val response = chain.proceed(request)
        val responseStr = response.body?.let {
            val source = it.source()
            // Buffers the whole body so it can be logged before the caller sees it.
            source.request(java.lang.Long.MAX_VALUE)
            val buffer = source.buffer
            // Reading a clone leaves the real buffer unconsumed, so the caller still gets the full
            // body.
            val responseBuffer = buffer.clone()
            responseBuffer.readString(UTF8)
        } ?: "$response"
        L.i("[HTTP]", responseStr)

        return response
    }
}
