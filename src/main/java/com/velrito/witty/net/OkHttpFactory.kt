package com.velrito.witty.net

import com.velrito.witty.net.http.interceptor.EncryptInterceptor
import com.velrito.witty.net.http.interceptor.LoggingInterceptor
import com.velrito.witty.net.http.interceptor.TimeoutInterceptor
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.OkHttpClient

/**
 * 网络请求客户端：接口、上传（与下载分开）、图片/视频各用一份
 */
object OkHttpFactory {
    /**
     * Setting: Java system property `witty.backend` (a base URL such as http://127.0.0.1:8686) sends every
     * request for a host the code names (`*.example`) to that server, same path and query; unset, the code's own hosts are used.
     */
    const val BACKEND = "witty.backend"

    /**
     * The same setting for a websocket of a host the code names (the Janus gateway): plain ws:// on that server's
     * host, at its port + 4; other URLs, or the setting unset, stay as they are.
     */
    fun socketUrl(url: String): String {
        val server = System.getProperty(BACKEND)?.toHttpUrlOrNull() ?: return url
        val uri = java.net.URI(url)
        if (uri.host?.endsWith(".example") != true) return url
        return "ws://${server.host}:${server.port + 4}${uri.rawPath ?: ""}"
    }

    private val backend = Interceptor { chain ->
        val request = chain.request()
        val server = System.getProperty(BACKEND)?.toHttpUrlOrNull()
        if (server == null || !request.url.host.endsWith(".example")) {
            chain.proceed(request)
        } else {
            val url = request.url.newBuilder().scheme(server.scheme).host(server.host).port(server.port).build()
            chain.proceed(request.newBuilder().url(url).build())
        }
    }

    /**
     * A new builder on every read, so callers may add their own interceptors.
     */
    val builder: OkHttpClient.Builder
        get() = OkHttpClient.Builder().timeout(10, 30, 30).addInterceptor(backend)

    val apiClient: OkHttpClient = builder
            .addInterceptor(TimeoutInterceptor())
            .addInterceptor(EncryptInterceptor())
            .addInterceptor(LoggingInterceptor())
            .build()

    val uploadClient: OkHttpClient = builder.build()

    val imageClient: OkHttpClient = builder.build()
}
