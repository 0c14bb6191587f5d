/*
 * Downloads remote media into local files for chat messages, single media items and whole lessons,
 * all through the one FileDownloader owned by a shared singleton. Message and single-media
 * requests are posted to a named DispatchQueue. They copy the downloaded temp file to its final
 * path, delete the temp file and post the result through DispatchQueue.main. Lesson preparation
 * instead fans out across a fresh five-thread pool and uses atomic counters to report only the
 * failure count once every media is settled. Each entry point completes early, without
 * downloading, when the target file already exists or no URL is available.
 */
package com.velrito.witty.manager.media

import com.velrito.witty.common.ext.fileId
import com.velrito.witty.common.ext.hasFile
import com.velrito.witty.common.ext.tempPathForName
import com.velrito.witty.common.util.DispatchQueue
import com.velrito.witty.common.util.L
import com.velrito.witty.model.chat.MessageModel
import com.velrito.witty.model.chat.haveOrigin
import com.velrito.witty.model.chat.originPath
import com.velrito.witty.model.course.LessonModel
import com.velrito.witty.model.course.folderPath
import com.velrito.witty.model.course.serverWareMedias
import com.velrito.witty.net.download.FileDownloader
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * 资源下载工具类
 */
class MediaDownloader {

    companion object {
        private val TAG = "MediaDownloader"

        private object Singleton {
            val value = MediaDownloader()
        }

        /**
         * The single shared MediaDownloader; all callers share its downloader and downloadQueue.
         */
        val INSTANCE = Singleton.value
    }

    internal val downloader = FileDownloader()
    private val downloadQueue = DispatchQueue("MediaDownloader/downloadQueue")

    /**
     * Pass-through to FileDownloader: nothing is queued, nothing is copied to a final path, and
     * callbacks are not re-posted through DispatchQueue.main.
     */
    fun downloadMedia(url: String, progress: ((Int) -> Unit)?, completion: (File?, String?) -> Unit) {
        downloader.download(url, progress, completion)
    }

    fun prepareMessage(message: MessageModel, completion: ((Boolean, String?) -> Unit)?) {
        // A message whose original is already local completes synchronously with originPath; a
        // null or empty url completes synchronously with (false, null).
        if (message.haveOrigin) {
            completion?.invoke(true, message.originPath)
            return
        }

        val url = message.url
        if (url.isNullOrEmpty()) {
            completion?.invoke(false, null)
            return
        }

        downloadQueue.postRunnable {
            downloader.download(url, { progress ->
                L.i(TAG, "url: $url, progress: $progress")
                // Progress is written straight from the download callback, without posting through
                // DispatchQueue.main.
                message.callback.netProgress = progress

            }, { tempFile, _ ->

                if (tempFile != null) {
                    // Overwrites any file at originPath, and only then deletes the temp file,
                    // since the temp file is the only source of the data.
                    tempFile.copyTo(File(message.originPath), true)
                    tempFile.delete()

                    DispatchQueue.main.post({
                        completion?.invoke(true, message.originPath)
                    })
                } else {
                    DispatchQueue.main.post({
                        completion?.invoke(false, null)
                    })
                }
            })
        }
    }

    /**
     * 视频取video，音频取audio，其他类型取image
     */
    fun prepareMedia(media: NetMediaModel, mediaType: Int, completion: ((Boolean, String?) -> Unit)?) {
        // URL and extension are chosen together: type 3 gives video and mp4, type 4 gives audio
        // and amr, and any other type gives image with the model's own ext.
        val fileUrl: String? = when (mediaType) {
            3 -> media.video // 视频
            4 -> media.audio // 音频
            else -> media.image
        }
        val ext: String = when (mediaType) {
            3 -> "mp4"
            4 -> "amr"
            else -> media.ext
        }

        val fileId = fileUrl?.fileId()
        L.i(TAG, "fileId: $fileId")

        // A null URL also makes fileId null, so both a missing URL and a URL yielding no id
        // complete synchronously with (false, null).
        if (fileId.isNullOrEmpty() || fileUrl.isNullOrEmpty()) {
            completion?.invoke(false, null)
            return
        }

        // The cache name is "<fileId>.<ext>" in the temp area, so an audio whose fileId is abc
        // resolves to the temp path for "abc.amr" and returns at once if that file exists.
        val filePath = tempPathForName("$fileId.$ext")
        if (filePath.hasFile()) {
            completion?.invoke(true, filePath)
            return
        }

        downloadQueue.postRunnable {
            downloader.download(fileUrl, { progress ->
                L.i(TAG, "fileUrl: $fileUrl, progress: $progress")

            }, { tempFile, _ ->

                if (tempFile != null) {
                    tempFile.copyTo(File(filePath), true)
                    tempFile.delete()
                    DispatchQueue.main.post {
                        completion?.invoke(true, filePath)
                    }
                } else {
                    DispatchQueue.main.post {
                        completion?.invoke(false, null)
                    }
                }
            })
        }
    }

    /**
     * Completion receives the number of medias that could not be obtained, or 0 for a null or
     * empty list; it is not posted through DispatchQueue.main, and it runs inside this loop when
     * no media needs downloading.
     */
    fun prepareLesson(lesson: LessonModel, completion: ((Int) -> Unit)?) {
        val medias = lesson.serverWareMedias
        if (medias.isNullOrEmpty()) {
            completion?.invoke(0)
            return
        }

        // Each media raises taskCount once, by whichever path settles it, and the increment that
        // reaches medias.size fires completion; three medias with one missing URL, one existing
        // file and one failed download end with taskCount 3 and failedCount 2.
        val taskCount = AtomicInteger(0)
        val failedCount = AtomicInteger(0)

        // A new pool is made on each call, so at most five of this lesson's downloads run at once.
        val executor = Executors.newFixedThreadPool(5)

        for (media in medias) {
            // 3: 视频
            val fileUrl: String? = if (media.type == MediaType.VIDEO) media.video else media.image
            // A media without a URL counts as both settled and failed.
            if (fileUrl.isNullOrEmpty()) {
                val satisfiedCount = taskCount.incrementAndGet()
                val failCount = failedCount.incrementAndGet()
                if (satisfiedCount == medias.size) {
                    completion?.invoke(failCount)
                }
                continue
            }

            // The target is "<folderPath>/<id>.<ext>" in the lesson folder, so files already
            // present are skipped when this runs again.
            val filePath = "${lesson.folderPath}/${media.id}.${media.ext}"

            if (filePath.hasFile()) {
                val satisfiedCount = taskCount.incrementAndGet()
                if (satisfiedCount == medias.size) {
                    completion?.invoke(failedCount.get())
                }
                continue
            }

            executor.execute {
                downloader.download(fileUrl, { progress ->
                    L.i(TAG, "fileUrl: $fileUrl, progress: $progress")

                }, { tempFile, _ ->

                    if (tempFile != null) {
                        tempFile.copyTo(File(filePath), true)
                        tempFile.delete()
                    } else {
                        // The failure is recorded before taskCount rises, so whichever callback
                        // reads failedCount last already includes it.
                        failedCount.incrementAndGet()
                    }

                    val satisfiedCount = taskCount.incrementAndGet()

                    if (satisfiedCount == medias.size) {
                        completion?.invoke(failedCount.get())
                    }
                })
            }
        }

        // Downloads already submitted still run, but shutdown does not wait for them, so
        // prepareLesson returns before they finish.
        executor.shutdown()
    }
}
