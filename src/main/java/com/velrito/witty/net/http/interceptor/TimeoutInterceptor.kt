/*
 * Lets a single request override the client's connect, read and write timeouts through headers
 * named by the constants below, with values in milliseconds. A missing or empty header keeps the
 * chain's default value. The control headers are stripped before the request goes on. Because
 * OkHttp rejects timeout changes on a network-interceptor chain, this must be registered as an
 * application interceptor.
 */
package com.velrito.witty.net.http.interceptor

import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.Response

/**
 * 超时处理，统一配置的超时可被请求指定超时覆盖
 */
class TimeoutInterceptor : Interceptor {
    companion object {
        const val CONNECT_TIMEOUT = "CONNECT_TIMEOUT"
        const val READ_TIMEOUT = "READ_TIMEOUT"
        const val WRITE_TIMEOUT = "WRITE_TIMEOUT"
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val defaultConnectTimeout = chain.connectTimeoutMillis()
        val defaultReadTimeout = chain.readTimeoutMillis()
        val defaultWriteTimeout = chain.writeTimeoutMillis()
        val connectTimeout = request.header(CONNECT_TIMEOUT)
        val readTimeout = request.header(READ_TIMEOUT)
        val writeTimeout = request.header(WRITE_TIMEOUT)
        val connectTimeoutInt =
            if (connectTimeout.isNullOrEmpty()) defaultConnectTimeout else connectTimeout.toInt()
        val readTimeoutInt =
            if (readTimeout.isNullOrEmpty()) defaultReadTimeout else readTimeout.toInt()
        val writeTimeoutInt =
            if (writeTimeout.isNullOrEmpty()) defaultWriteTimeout else writeTimeout.toInt()
        val requestBuild = request.newBuilder().apply {
            removeHeader(CONNECT_TIMEOUT)
            removeHeader(READ_TIMEOUT)
            removeHeader(WRITE_TIMEOUT)
        }.build()
        // Each with call returns an adjusted chain, so proceed on the last one applies all three
        // timeouts.
        return chain
                .withConnectTimeout(connectTimeoutInt, TimeUnit.MILLISECONDS)
                .withReadTimeout(readTimeoutInt, TimeUnit.MILLISECONDS)
                .withWriteTimeout(writeTimeoutInt, TimeUnit.MILLISECONDS)
                .proceed(requestBuild)
    }
}
