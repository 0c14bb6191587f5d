/*
 * Extension functions that write a bitmap to a file or to the system gallery, scale it about its
 * centre, and blur it with RenderScript. save and blur recycle the source bitmap by default, so a
 * caller must pass recycle = false to keep using it.
 */
package com.velrito.witty.common.ext

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.net.Uri
import com.velrito.witty.common.util.ImageSaveUtil
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur

import java.io.FileOutputStream

fun Bitmap.save(
    path: String,
    quality: Int = 100,
    recycle: Boolean = true,
    format: Bitmap.CompressFormat = Bitmap.CompressFormat.JPEG
): Boolean {
    // Stays false when compress reports failure or any exception is caught, so callers get false
    // rather than an exception.
    var result = false
    try {
        FileOutputStream(path).use { fos ->
            if (compress(format, quality, fos)) {
                fos.close()
                result = true
            }
        }
    } catch (e: Exception) {
        e.printStackTrace()
    } finally {
        // The finally block runs on success, failure and exception alike, so with recycle true the
        // source is recycled in every case.
        if (recycle && !isRecycled) {
            recycle()
        }
    }
    return result
}

fun Bitmap.scale(factor: Float): Bitmap {
    val matrix = Matrix()
    // createBitmap applies the matrix to the whole source, so factor 0.5 on a 200×100 bitmap gives
    // about 100×50.
    matrix.postScale(factor, factor, width / 2f, height / 2f)
    return Bitmap.createBitmap(this, 0, 0, width, height, matrix, false)
}

fun Bitmap.blur(context: Context, recycle: Boolean = true, radius: Float = 25f): Bitmap {
    val output = Bitmap.createBitmap(width, height, config)
    val rs = RenderScript.create(context)
    val input = Allocation.createFromBitmap(rs, this)
    val out = Allocation.createFromBitmap(rs, output)
    // U8_4 matches four 8-bit channels per pixel; ScriptIntrinsicBlur accepts radii above 0 up to
    // 25, so the default 25 is the strongest blur.
    val blur = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs))
    blur.setRadius(radius)
    blur.setInput(input)
    blur.forEach(out)
    out.copyTo(output)
    // The source is recycled only after the blurred pixels have been copied into output.
    if (recycle) this.recycle()
    rs.destroy()
    return output
}

/**
 * Saves the bitmap into the system gallery as [mimeType] (image/png or image/jpeg); the new item's Uri, or null.
 */
fun Bitmap.saveToSystemGallery(context: Context, mimeType: String): Uri? {
    // Any type ending in png is written as PNG; anything else, such as image/webp, becomes JPEG at
    // quality 100.
    val png = mimeType.endsWith("png")
    return ImageSaveUtil.saveAlbum(context, this, if (png) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG, 100, false)
}
