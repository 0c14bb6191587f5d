/*
 * Writes one block of a file, from start for at most size bytes, into an OkHttp request body in 50
 * KiB reads, reporting bytes sent and the block length after each write.
 */
package com.velrito.witty.net.upload

import java.io.RandomAccessFile

import kotlin.math.min

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody

import okio.BufferedSink

class ProgressRequestBody(
    private val data: RandomAccessFile,
    private val start: Long,
    private val size: Int,
    private val requestProgress: (Long, Long) -> Unit
) : RequestBody() {

    private val buffer = ByteArray(SEGMENT_SIZE.toInt())

    override fun contentType(): MediaType? {
        return "application/octet-stream".toMediaTypeOrNull()
    }

    override fun writeTo(sink: BufferedSink) {
        data.seek(start)
        var transfer = 0L
        while (true) {
            // Each read asks for no more than what is left of the block; e.g. a 120 KiB block
            // reads 50, 50 and 20 KiB.
            val read = data.read(buffer, 0, min(contentLength() - transfer, SEGMENT_SIZE).toInt())
            if (read < 0 || transfer >= contentLength()) {
                break
            }
            sink.write(buffer, 0, read)
            transfer += read
            requestProgress(transfer, contentLength())
        }
    }

    override fun contentLength(): Long {
        return min(data.length() - start, size.toLong())
    }

    companion object {
        /**
         * Upload fragment buffer size
         */
        const val SEGMENT_SIZE = 50 * 1024L
    }

}
