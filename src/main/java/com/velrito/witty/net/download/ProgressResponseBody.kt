/*
 * Wraps a response body so that each read of its content also reports the bytes read so far and
 * the wrapped body's declared length to a callback. Length and content type are passed straight
 * through from the wrapped body.
 */
package com.velrito.witty.net.download

import okhttp3.MediaType
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.buffer
import java.io.IOException

class ProgressResponseBody(private val responseBody: ResponseBody, private val responseProgress: (Long, Long) -> Unit) : ResponseBody() {

    private var bufferedSource: BufferedSource? = null

    override fun contentLength(): Long {
        return responseBody.contentLength()
    }

    override fun contentType(): MediaType? {
        return responseBody.contentType()
    }

    /**
     * The counting source is built once and cached, so repeated calls share one running total.
     */
    override fun source(): BufferedSource {
        if (bufferedSource == null) {
            bufferedSource = source(responseBody.source()).buffer()
        }
        return bufferedSource!!
    }

    private fun source(source: okio.Source): okio.Source {
        return object : ForwardingSource(source) {

            var totalBytesRead = 0L
            var contentLength = 0L

            @Throws(IOException::class)
            override fun read(sink: Buffer, byteCount: Long): Long {

                val bytesRead = super.read(sink, byteCount)

                // End of stream (-1) adds nothing to the total, but the callback still fires with
                // the final count.
                totalBytesRead += if (bytesRead != -1L) bytesRead else 0
                if (contentLength == 0L) {
                    contentLength = contentLength()
                }
                responseProgress(totalBytesRead, responseBody.contentLength())

                return bytesRead
            }
        }
    }
}
