/*
 * Extension helpers that turn files into shareable Uris, hash file contents, sum directory sizes,
 * format byte counts for display, and copy content from a Uri, a URL string or a Bitmap into local
 * files or saved images. The functions do not call each other and share no state. The only things
 * they have in common are the FileProvider authority and the fixed cache file names.
 */
package com.velrito.witty.common.ext

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build

import androidx.core.content.FileProvider

import com.velrito.witty.common.util.ImageSaveUtil

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.math.BigDecimal
import java.math.BigInteger
import java.net.URL
import java.security.MessageDigest

/**
 * This must match the authority of the FileProvider declared for this app, or getUriForFile fails.
 */
const val FILE_AUTHORITY = "com.velrito.witty.fileprovider"

fun File.getCompatUri(): Uri {
    return if (Build.VERSION.SDK_INT >= 24) {
        FileProvider.getUriForFile(
            getAppContext(),
            FILE_AUTHORITY,
            this
        )
    } else {
        Uri.fromFile(this)
    }
}

/**
 * 获取文件的Md5值
 */
fun File.getDigest(): String? {
    val start = System.currentTimeMillis()
    // Directories and missing paths return null without printing a timing.
    if (exists() && isFile) {
        val buffer = ByteArray(1024)
        var inputStream: FileInputStream? = null
        // close() failures are not swallowed; they propagate to the caller
        val md5 = try {
            val digest = MessageDigest.getInstance("MD5")
            inputStream = FileInputStream(this)
            // Reads in 1024-byte chunks until read returns -1, feeding each chunk with its actual
            // length so a short final chunk is hashed correctly.
            var length = inputStream.read(buffer, 0, buffer.size)
            while (length != -1) {
                digest.update(buffer, 0, length)
                length = inputStream.read(buffer, 0, buffer.size)
            }
            // Signum 1 makes the digest bytes a non-negative number, so the hex string carries no
            // minus sign.
            BigInteger(1, digest.digest()).toString(16)
        } catch (e: Exception) {
            e.printStackTrace()
            // Returning from the catch block still runs finally, so the stream is closed on
            // failure too.
            return null
        } finally {
            inputStream?.close()
        }
        println("md5cost:${System.currentTimeMillis() - start}")
        return md5
    }
    return null
}

// 取得文件夹大小
fun File.getFolderSize(): Long {
    var size: Long = 0
    try {
        // listFiles returns null for a plain file or on an I/O error, so those give a size of 0.
        val list = this.listFiles()
        if(list!=null){
            for (file in list) {
                size += if (file.isDirectory) {
                    file.getFolderSize()
                } else {
                    file.length()
                }
            }
        }
    } catch (e: Exception) {
        // An error stops the walk, and the sum gathered so far is returned.
        e.printStackTrace()
    }
    return size
}

// 转换文件大小
fun Long.getFormatSize(): String {
    // Each step uses floating-point division, so the fraction is kept and rounded to two
    // decimals. For example, 1,572,864 bytes gives 1536 KB, then 1.5 MB, so the result is
    // "1.50M". Anything under 1024 bytes, including negative values, gives "0.0KB".
    var fileSize = this
    val kiloByte = fileSize / 1024.0
    if (kiloByte < 1) return "0.0KB"

    val megaByte = kiloByte / 1024
    if (megaByte < 1) {
        // Building the BigDecimal from the double's string keeps its printed digits. For example,
        // 1536 bytes gives 1.5 KB, which becomes "1.50KB".
        return BigDecimal(kiloByte.toString()).setScale(2, BigDecimal.ROUND_HALF_UP)
            .toPlainString() + "KB"
    }

    val gigaByte = megaByte / 1024
    if (gigaByte < 1) {
        return BigDecimal(megaByte.toString()).setScale(2, BigDecimal.ROUND_HALF_UP)
            .toPlainString() + "M"
    }

    val teraBytes = gigaByte / 1024
    if (teraBytes < 1) {
        return BigDecimal(gigaByte.toString()).setScale(2, BigDecimal.ROUND_HALF_UP)
            .toPlainString() + "G"
    }
    return BigDecimal(teraBytes.toString()).setScale(2, BigDecimal.ROUND_HALF_UP)
        .toPlainString() + "T"
}

fun Uri.getFile(context: Context, suffix:String = "tmp"): File {
    // If openInputStream returns null, copyTo is skipped and an empty file is returned.
    val stream = context.contentResolver.openInputStream(this)
    // The name is fixed, so each call with the same suffix overwrites the previous copy in the
    // external cache.
    val file = File(context.externalCacheDir, "temp_file.${suffix}")
    stream.use {
        FileOutputStream(file).use { outFileStream ->
            stream?.copyTo(outFileStream)
            outFileStream.flush()
        }
    }
    return file
}

fun String.getFile(context: Context, suffix: String = "tmp", fileName: String = "temp_file"): File {
    val outFile = File(context.externalCacheDir, "${fileName}.${suffix}")
    // readBytes blocks on the network and holds the whole body in memory. On Android it must run
    // off the main thread.
    val bytes = URL(this).readBytes()
    FileOutputStream(outFile).use { fileOutputStream ->
        fileOutputStream.write(bytes)
        fileOutputStream.flush()
    }
    return outFile
}

fun Bitmap.bitmap2Uri(context: Context, quality: Int = 100, recycle: Boolean = false): Uri {
    // Always saves as PNG. A null result from saveAlbum becomes Uri.EMPTY, so callers compare
    // against that rather than null.
    return ImageSaveUtil.saveAlbum(context, this, Bitmap.CompressFormat.PNG, quality, recycle) ?: Uri.EMPTY
}
