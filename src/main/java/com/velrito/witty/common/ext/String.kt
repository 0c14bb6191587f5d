package com.velrito.witty.common.ext

import android.content.ContentValues
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.util.Base64
import android.view.View
import com.velrito.witty.common.util.DispatchQueue
import java.io.File

fun String?.hasFile(): Boolean = !isNullOrEmpty() && File(this!!).isFile

fun String.isUrl(): Boolean = startsWith("http://", true) || startsWith("https://", true)

/**
 * 中国大陆手机号: 11 digits beginning with 1.
 */
fun String.isMobile(): Boolean = matches(Regex("^1[3-9]\\d{9}$"))

fun String.isVideo(): Boolean = ext().lowercase() in listOf("mp4", "3gp", "mov", "m4v", "avi", "mkv", "webm")

/**
 * The extension of a path or name, without the dot; empty when there is none.
 */
fun String.ext(): String = substringAfterLast('/').let { if (it.contains('.')) it.substringAfterLast('.') else "" }

/**
 * The file id of a download URL: its last path segment without query and extension.
 */
fun String.fileId(): String? = Uri.parse(this).lastPathSegment?.substringBeforeLast('.')?.takeIf { it.isNotEmpty() }

/**
 * Trims the text and folds runs of blank lines; null when nothing is left.
 */
fun String?.clean(): String? = this?.trim()?.replace(Regex("\\n\\s*\\n+"), "\n")?.takeIf { it.isNotEmpty() }

/**
 * Length counting a character outside ASCII as two.
 */
fun String.charLength(): Int = sumOf { if (it.code < 128) 1.toInt() else 2.toInt() }

fun String.toURLBase64(): String? =
    Base64.encodeToString(toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)

fun String.fromURLBase64(): String? = try {
    String(Base64.decode(this, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING))
} catch (e: IllegalArgumentException) {
    null
}

/**
 * The query parameters of a URL, or null when the text is not a URL with a query.
 */
fun String.parseUrlParams(): Map<String, String>? {
    val uri = Uri.parse(this)
    if (uri.scheme == null || uri.query.isNullOrEmpty()) return null
    return uri.queryParameterNames.associateWith { uri.getQueryParameter(it) ?: "" }
}

/**
 * Copies the image or video at this path into the system gallery; [completion] runs on the main thread.
 */
fun String.savePhoto(completion: (Boolean, String?) -> Unit) {
    val source = File(this)
    DispatchQueue.global.postRunnable(Runnable {
        val result = try {
            if (!source.isFile) throw IllegalStateException("文件不存在")
            val video = isVideo()
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, source.name)
                put(MediaStore.MediaColumns.MIME_TYPE, if (video) "video/${ext()}" else "image/${ext().ifEmpty { "jpeg" }}")
                put(MediaStore.MediaColumns.RELATIVE_PATH, if (video) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES)
            }
            val resolver = appContext.contentResolver
            val collection = if (video) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            val uri = resolver.insert(collection, values) ?: throw IllegalStateException("保存失败")
            try {
                (resolver.openOutputStream(uri) ?: throw IllegalStateException("保存失败")).use { out -> source.inputStream().use { it.copyTo(out) } }
            } catch (e: Exception) {
                runCatching { resolver.delete(uri, null, null) }
                throw e
            }
            null
        } catch (e: Exception) {
            e.message ?: "保存失败"
        }
        DispatchQueue.main.post { completion(result == null, result) }
    })
}

/**
 * Colours [range] (the whole text when null) and calls [click] when it is tapped.
 */
fun SpannableString.setClickSpan(color: Int, range: IntRange?, click: () -> Unit) {
    val start = range?.first ?: 0
    val end = range?.let { it.last + 1 } ?: length
    setSpan(object : ClickableSpan() {
        override fun onClick(widget: View) = click()

        override fun updateDrawState(ds: TextPaint) {
            ds.color = color
        }
    }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
}

fun SpannableString.setColorSpan(color: Int) {
    setSpan(ForegroundColorSpan(color), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
}
