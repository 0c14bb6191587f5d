/*
 * Downloads a URL into a temporary file on the calling thread, reporting percent progress and a
 * final result through callbacks. A network interceptor wraps each response body in
 * ProgressResponseBody, whose reads pass byte counts to a lambda that converts them to a
 * percentage. The body is copied in 10 KB chunks, and completion receives either the file or an
 * error message.
 */
package com.velrito.witty.net.download

import com.velrito.witty.common.ext.tempPathForExt
import com.velrito.witty.common.util.L
import com.velrito.witty.net.OkHttpFactory
import okhttp3.Request
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

class FileDownloader {

    companion object {
        private const val TAG = "FileDownloader"
    }

    fun download(url: String, progress: ((Int) -> Unit)?, completion: (File?, String?) -> Unit) {

        // The percentage is computed in Long before narrowing, so 512 of 2048 bytes gives
        // 512*100/2048 = 25; when the length is unknown (total <= 0), progress is never reported.
        val responseProgress: (Long, Long) -> Unit = report@{ current, total ->
            if (total <= 0) return@report
            val fraction = (current * 100 / total)
            L.i(TAG, "$fraction%, $current/$total")
            progress?.invoke(fraction.toInt())
        }

        val client = OkHttpFactory.builder
                .addNetworkInterceptor { chain ->
                    val originalResponse = chain.proceed(chain.request())
                    originalResponse
                            .newBuilder()
                            .body(ProgressResponseBody(originalResponse.body!!, responseProgress))
                            .build()
                }
                .build()

        // Identity encoding keeps the declared length equal to the bytes written, which both the
        // percentage and the final size check depend on.
        val request = Request.Builder()
                .addHeader("Accept-Encoding", "identity")
                .url(url)
                .build()

        var fos: FileOutputStream? = null
        var inputStream: InputStream? = null
        var response: okhttp3.Response? = null


        try {
            var length: Int
            val bytes = ByteArray(1024 * 10)


            val file = File(tempPathForExt(""))
            fos = FileOutputStream(file)

            // This call blocks until the response arrives, and any exception thrown here or in the
            // copy loop reaches the catch.
            response = client.newCall(request).execute()


            inputStream = response!!.body?.byteStream()


            // A null body counts as end of stream, so the file stays empty and the size check
            // fails.
            length = inputStream?.read(bytes, 0, bytes.size) ?: -1

            while (length >= 0) {
                fos.write(bytes, 0, length)
                inputStream?.read(bytes, 0, bytes.size)?.also { length = it }
            }

            val len = file.length()
            // The file is handed over only from a successful response whose size equals the
            // declared length, so an unknown length of -1 always takes the error branch.
            if (response!!.isSuccessful && len == response!!.body?.contentLength()) {
                completion(file, null)
            } else {
                completion(null, "服务器错误，请稍后重试")
            }

        } catch (e: Exception) {
            L.e(TAG, e.localizedMessage ?:"")
            completion(null, "网络错误，请检查你的网络设置")
        } finally {
            fos?.close()
            inputStream?.close()
            response?.close()
        }

    }

    private fun logHeaders(response: okhttp3.Response) {
        for (header in response.headers.names()) {
            L.i(TAG, "$header = ${response.header(header)}")
        }
    }
}
