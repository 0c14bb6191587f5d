/*
 * Compresses a bitmap into a new MediaStore image row in Pictures, named by the current
 * milliseconds. Returns the row's Uri, or null when the row cannot be made or written.
 */
package com.velrito.witty.common.util

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore

/**
 * Saves bitmaps into the system gallery through MediaStore.
 */
object ImageSaveUtil {

    fun saveAlbum(context: Context, bitmap: Bitmap, format: Bitmap.CompressFormat, quality: Int, recycle: Boolean): Uri? {
        // Any format other than PNG gets the jpeg extension and MIME type.
        val ext = if (format == Bitmap.CompressFormat.PNG) "png" else "jpeg"
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, "${System.currentTimeMillis()}.$ext")
            put(MediaStore.MediaColumns.MIME_TYPE, "image/$ext")
            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
        }
        val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return null
        return try {
            (context.contentResolver.openOutputStream(uri) ?: throw IllegalStateException()).use { bitmap.compress(format, quality, it) }
            uri
        } catch (e: Exception) {
            // A failed write removes the row it just inserted, so no empty gallery entry stays
            // behind.
            context.contentResolver.delete(uri, null, null)
            null
        } finally {
            // Runs on success and failure alike, so with recycle set the caller must not use the
            // bitmap afterwards.
            if (recycle) bitmap.recycle()
        }
    }
}
