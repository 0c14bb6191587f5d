/*
 * Builder extension that sets the connect, read and write timeouts together, each in seconds. It
 * returns the same builder for chaining, so timeout(10, 30, 30) sets all three in one call.
 */
@file:JvmName("OkHttpFactoryKt")

package com.velrito.witty.net

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

fun OkHttpClient.Builder.timeout(connectTimeout: Long,
                                 readTimeout: Long,
                                 writeTimeout: Long): OkHttpClient.Builder {
    return connectTimeout(connectTimeout, TimeUnit.SECONDS)
            .readTimeout(readTimeout, TimeUnit.SECONDS)
            .writeTimeout(writeTimeout, TimeUnit.SECONDS)
}
