/*
 * Small extension helpers for drawables, view holders, inflation, coroutine launching and
 * main-thread posting, plus a blocking HTTP download. The launch helpers differ in scope.
 * GlobalScope jobs outlive any screen, while runMain is cancelled with the owner's lifecycle.
 * winDownload streams a response body into a gallery file, reporting whole percentages as bytes
 * arrive.
 */
package com.velrito.witty.common.ext

import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.annotation.ColorInt
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.velrito.witty.common.util.DispatchQueue
import com.velrito.witty.common.util.L
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

fun Drawable.tint(@ColorInt color: Int) {
    // Mutating first keeps the filter from spreading to other drawables that share the same
    // constant state.
    mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN)
}

fun RecyclerView.ViewHolder.doWithPosition(executor: (Int) -> Unit) {
    // adapterPosition is -1 while the holder is being removed or a layout is pending, so the
    // executor is skipped then.
    val position = this.adapterPosition
    if (position >= 0) {
        executor(position)
    }
}

@Suppress("NOTHING_TO_INLINE")
inline fun inflate(parent: ViewGroup, layoutId: Int): View {
    // With attachToRoot false, parent only supplies layout params, and the caller adds the view
    // itself.
    return LayoutInflater.from(parent.context).inflate(layoutId, parent, false)
}

@Suppress("NOTHING_TO_INLINE")
inline fun runGlobalMain(noinline run: () -> Unit) {
    // The job is not tied to any lifecycle, so run keeps its captured references until it
    // finishes.
    GlobalScope.launch(Dispatchers.Main) {
        run()
    }
}

@Suppress("NOTHING_TO_INLINE")
inline fun runGlobalIO(noinline run: () -> Unit) {
    GlobalScope.launch(Dispatchers.IO) {
        run()
    }
}

@Suppress("NOTHING_TO_INLINE")
inline fun LifecycleOwner.runMain(noinline run: () -> Unit) {
    // The launch is cancelled when the owner is destroyed, so run may never execute.
    lifecycleScope.launch(Dispatchers.Main) {
        run()
    }
}

/**
 * Without a distinct JVM name this would clash with the top-level inflate(ViewGroup, Int), since
 * both compile to the same static signature.
 */
@JvmName("inflateInto")
fun ViewGroup.inflate(layoutId: Int): View = inflate(this, layoutId)

/**
 * Runs [run] on the main thread after [delay] milliseconds.
 */
fun runOnUIThread(delay: Long = 0, run: () -> Unit) {
    DispatchQueue.main.postDelayed(run, delay)
}

/**
 * Runs [run] and logs instead of throwing what it throws.
 */
inline fun safeRun(run: () -> Unit) {
    try {
        // Only Exception is caught, so Errors still propagate. Because the function is inline, a
        // return inside run exits the caller.
        run()
    } catch (e: Exception) {
        L.e(msg = "safeRun: $e")
    }
}

/**
 * Downloads [url] into the app's gallery folder, reporting progress in percent; the saved path, or null on failure.
 */
fun winDownload(url: String, progress: (Int) -> Unit): String? = try {
    // execute blocks the calling thread. Only IOException maps to null, so an invalid URL still
    // throws from Request.Builder.url.
    val response = OkHttpClient().newCall(Request.Builder().url(url).build()).execute()
    // A missing body or a non-success status gives null without writing a file.
    response.body?.takeIf { response.isSuccessful }?.let { body ->
        val file = File(appContext.getGalleryDir(), (url.fileId() ?: System.currentTimeMillis().toString()) + "." + url.substringBefore('?').ext().ifEmpty { "mp4" })
        // contentLength is -1 when the length is unknown, and progress is then never reported.
        val total = body.contentLength()
        var done = 0L
        body.byteStream().use { input ->
            file.outputStream().use { output ->
                val buffer = ByteArray(8192)
                var read = input.read(buffer)
                while (read >= 0) {
                    output.write(buffer, 0, read)
                    done += read
                    // For example, 4096 of 8192 bytes reports 50.
                    if (total > 0) progress((done * 100 / total).toInt())
                    read = input.read(buffer)
                }
            }
        }
        file.absolutePath.takeIf { response.isSuccessful }
    }
} catch (e: IOException) {
    null
}
