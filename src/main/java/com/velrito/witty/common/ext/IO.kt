/*
 * Copies a file stream into any output stream in 1 KB chunks.
 */
package com.velrito.witty.common.ext

import java.io.FileInputStream
import java.io.OutputStream

/**
 * 写出一个文件流到一个对应输出流
 *
 * @param fileOutputStream 输出流
 */
fun FileInputStream.writeTo(fileOutputStream: OutputStream) {
    // Both streams are closed on return, even on an exception, so neither can be reused
    // afterwards.
    fileOutputStream.use { out ->
        use { inputStream ->
            val buff = ByteArray(1024)
            var len = inputStream.read(buff)
            while (len >= 0) {
                out.write(buff, 0, len)
                len = inputStream.read(buff)
            }
        }
    }
}
