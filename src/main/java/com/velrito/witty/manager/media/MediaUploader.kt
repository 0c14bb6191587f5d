/*
 * Uploads local media files and records the returned download URLs on messages or result objects.
 * Every path ends in uploadMediaRetry, which wraps one FileUploader call in an RxJava Observable,
 * parses the JSON response and resubscribes on error until the retryUntil predicate returns true.
 * Message and batch uploads run on the shared uploadQueue and call the single-file methods one
 * after another. They read locals that the completion callbacks set, so each callback must have
 * run before its upload call returns. Results reach callers either on the queue thread or, for
 * uploadMedias and uploadMedia(MediaModel), posted to DispatchQueue.main.
 */
package com.velrito.witty.manager.media

import com.google.gson.reflect.TypeToken
import com.velrito.witty.common.ext.fromJson
import com.velrito.witty.common.ext.hasFile
import com.velrito.witty.common.util.DispatchQueue
import com.velrito.witty.model.chat.MessageModel
import com.velrito.witty.model.chat.MessageType
import com.velrito.witty.model.chat.coverPath
import com.velrito.witty.model.chat.originPath
import com.velrito.witty.net.http.response.ApiResponse
import com.velrito.witty.net.http.response.UploadResultModel
import com.velrito.witty.net.upload.FileUploader
import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BooleanSupplier
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.util.concurrent.CountDownLatch

/**
 * Returns true, which stops retrying, once more than ten minutes (600000 ms) have passed since the
 * upload began; the retry count is ignored. An error at minute 11 ends the upload and goes to the
 * error callback.
 */
val defaultRetryUntil: (uploadStartTimestamp: Long, retryTimes: Int) -> Boolean = { uploadStartTimestamp, _ ->
    System.currentTimeMillis() - uploadStartTimestamp > 10 * 60 * 1000
}

/**
 * Shared through INSTANCE, though the constructor stays public.
 */
class MediaUploader {
    internal val uploader: FileUploader = FileUploader()

    /**
     * Message and batch uploads run their waiting work on this queue.
     */
    private val uploadQueue: DispatchQueue = DispatchQueue("MediaUploader/uploadQueue")


    /**
     * 上传单个文件，失败时按 retryUntil 决定是否重试
     */
    internal fun uploadMediaRetry(file: File,
                                  timeout: Long?,
                                  retryUntil: (startTime: Long, times: Int) -> Boolean,
                                  progress: ((progress: Int) -> Unit)?,
                                  completion: (result: UploadResultModel?, errMsg: String?) -> Unit): Disposable {

        // startTime and times live outside the Observable, so every resubscription shares them and
        // the deadline counts from the first attempt.
        val startTime = System.currentTimeMillis()
        var times = 0
        // p holds the highest progress reported so far, across retries as well, so a restarted
        // attempt reports nothing until it passes the earlier peak; after failing at 60, a retry
        // next reports 61.
        var p = 0
        return Observable.create(ObservableOnSubscribe<UploadResultModel> {
            uploader.upload(
                file,
                timeout,
                progress = { progress1 ->
                    if (progress1 > p) {
                        p = progress1
                        progress?.invoke(p)
                    }
                },
                completion = { code, msg ->
                    if (code.isNullOrEmpty()) {
                        // An empty response body becomes an error carrying the uploader's message
                        // or a fixed fallback text; tryOnError does nothing once the emitter is
                        // disposed.
                        it.tryOnError(RuntimeException(msg ?: "服务器错误，请稍后重试"))
                    } else {
                        // The body is parsed as an ApiResponse; missing data or downloadUrl counts
                        // as a failure and is retried like any other error.
                        val result = fromJson<ApiResponse<UploadResultModel>>(code,
                                                                              object : TypeToken<ApiResponse<UploadResultModel>>() {})
                        if (result?.data?.downloadUrl == null) {
                            it.tryOnError(RuntimeException(msg))
                        } else {
                            it.onNext(result.data!!)
                            it.onComplete()
                        }
                    }
                })
        })
            .retryUntil(BooleanSupplier {
                // On each error, times is incremented and the predicate is asked; true passes the
                // last error to the subscriber, false resubscribes and calls upload again.
                times++
                retryUntil.invoke(startTime, times)
            })
            .subscribeOn(Schedulers.trampoline())
            .observeOn(Schedulers.trampoline())
            .doOnSubscribe { }
            .doOnComplete { }
            .subscribe({
                           // completion gets either the parsed model or the error message, never
                           // both.
                           completion.invoke(it, null)
                       }, {
                           completion.invoke(null, it.message)
                       })
    }

    /**
     * Public single-file entry with the default retry and no timeout; it delegates unchanged and
     * drops the Disposable.
     */
    fun uploadMedia(file: File,
                    retryUntil: (startTime: Long, times: Int) -> Boolean = defaultRetryUntil,
                    timeout: Long? = null,
                    progress: ((progress: Int) -> Unit)?,
                    completion: (result: UploadResultModel?, errMsg: String?) -> Unit) {
        uploadMediaRetry(file,
                         timeout,
                         retryUntil,
                         progress,
                         completion)
    }


    fun uploadMessage(message: MessageModel,
                      retryUntil: (startTime: Long, times: Int) -> Boolean = defaultRetryUntil,
                      timeout: Long? = null,
                      completion: (done: Boolean) -> Unit) {


        // IMAGE_GROUP messages upload every local image; all other types upload one origin file
        // plus an optional video cover.
        if (message.type == MessageType.IMAGE_GROUP) {
            //图片组
            uploadImageGroupMessage(message, retryUntil, timeout, completion)

        } else {
            uploadNormalMessage(message, retryUntil, timeout, completion)
        }

    }

    private fun uploadImageGroupMessage(message: MessageModel,
                                        retryUntil: (startTime: Long, times: Int) -> Boolean,
                                        timeout: Long?,
                                        completion: (isUploaded: Boolean) -> Unit) {

        // A group with no localImages list fails at once, on the caller's thread.
        val localMedias =
            message.media.imageGroup.localImages ?: return completion(false)
        // total sums the stored fileSize values and is the denominator for the group's progress.
        val total = localMedias.fold(0L) { acc, v -> acc + v.fileSize }
        // One latch count per image; the queue thread awaits the latch after the loop.
        val countDown = CountDownLatch(localMedias.size)

        uploadQueue.postRunnable {
            var medias = arrayListOf<NetMediaModel>()
            var sum = 0L
            var res = false

            for (media in localMedias) {

                // text is replaced by the local path, so the note copied by the constructor is not
                // kept.
                val temp = NetMediaModel(media)
                temp.text = media.filePath
                val file = File(media.filePath)
                // Progress example: images of 400 and 600 bytes give total 1000; at 50% of the
                // second, 50*600/100 + 400 = 700, and 700*100/1000 = 70.
                uploadMediaRetry(file, timeout, retryUntil, {
                    // 已上传的字节数换算成整组的百分比
                    message.uploadProgress = ((it * file.length() / 100 + sum) * 100 / total).toInt()
                }) { model, _ ->

                    if (model == null || model.downloadUrl.isNullOrEmpty()) {
                        // res = false makes the loop below break, leaving later images
                        // unattempted.
                        res = false
                        //让循环不再阻塞了
                        while (countDown.count > 0) {
                            countDown.countDown()
                        }
                    } else {
                        // sum grows only after a success, so the next image's progress starts from
                        // the bytes already done.
                        sum += file.length()
                        res = true
                        medias.add(temp)
                        // temp was just added for this path, so it is the entry that gets the
                        // URL.
                        temp.image = model.downloadUrl
                        countDown.countDown()
                    }
                }

                // res is read right after uploadMediaRetry returns and is true only if the
                // callback has already run with a success.
                if (!res) {
                    break
                }

            }

            countDown.await()
            // Success is judged by count, not by res: with an empty localImages list the latch
            // starts at zero and the group reports true with no uploads.
            res = medias.size == localMedias.size

            if (res) {
                // fillMedias gets the models in upload order, each with image set to its URL and
                // text set to its local path.
                message.media.imageGroup.fillMedias(medias, message)
            }

            // completion runs on the uploadQueue thread.
            completion.invoke(res)

        }

    }

    private fun uploadNormalMessage(message: MessageModel,
                                    retryUntil: (startTime: Long, times: Int) -> Boolean,
                                    timeout: Long?,
                                    completion: (isUploaded: Boolean) -> Unit) {

        uploadQueue.postRunnable({

            // done starts true, so a non-video, or a video without a cover, is judged only by the
            // origin upload.
            var cover: String? = null
            var url: String? = null
            var done = true

            // A video without an existing cover file is sent without a cover; describe4 then stays
            // null.
            if ((message.type == MessageType.VIDEO) && message.coverPath.hasFile()) {
                //如果是视频并且有封面，则上传封面
                uploadMedia(File(message.coverPath), retryUntil, timeout, null) { model, _ ->
                    if (model != null) {
                        cover = model.downloadUrl
                    } else {
                        done = false
                    }
                }


            }

            // A missing origin file leaves url null, so the message fails below.
            if (message.originPath.hasFile()) {
                uploadMedia(File(message.originPath),
                            retryUntil,
                            timeout,
                            {
                                // Origin progress is written straight to the message; the cover
                                // upload reports none.
                                message.uploadProgress = it
                            }) { model, _ ->
                    if (model != null) {
                        url = model.downloadUrl
                    }
                }
            }

            // cover and url are read after both upload calls return, which relies on their
            // callbacks having already run.
            if (done && !url.isNullOrEmpty()) {
                //都上传成功
                message.url = url
                // describe4 holds the cover URL, or null when no cover was uploaded.
                message.describe4 = cover
                message.uploadProgress = 100
                completion.invoke(true)
            } else {
                //也是异步线程回调，不用加主线程
                message.uploadProgress = 0
                // A failure resets the progress to zero instead of leaving the partial value.
                completion.invoke(false)
            }

        })

    }

    /**
     * 多张图片依次上传，任一失败即停止
     * @param paths 本地图片路径
     * @param completion 是否全部上传成功，以及已上传的结果
     */
    fun uploadMedias(paths: List<String>,
                     retryUntil: (startTime: Long, times: Int) -> Boolean = defaultRetryUntil,
                     timeout: Long? = null,
                     completion: (done: Boolean, urls: List<MediaUploadResult>) -> Unit) {
        // One count per path; each success counts down once and a failure drains the rest.
        val countDown = CountDownLatch(paths.size)
        val urls = arrayListOf<MediaUploadResult>()

        //等待全部上传结束后在主线程回调
        uploadQueue.postRunnable({
                                     //阻塞线程，等待上传结束
                                     countDown.await()
                                     // urls is read only after the latch opens; every add happens
                                     // before its countDown, so all results are visible here.
                                     DispatchQueue.Companion.main.post {
                                         // done is true only when every path produced a result;
                                         // with three paths and a failure on the second,
                                         // completion gets false and one result. An empty list
                                         // gives true and no results.
                                         completion.invoke(urls.size == paths.size, urls)
                                     }
                                 })

        //内容上传的异步线程
        uploadQueue.postRunnable({
                                     if (paths.isNotEmpty()) {
                                         for (path in paths) {
                                             // Each path becomes an image MediaModel and is
                                             // uploaded on this thread through uploadMediaSync.
                                             val model = MediaFactory.createForImage(path)
                                             val uploadResult = uploadMediaSync(model, retryUntil, timeout)
                                             if (uploadResult.success && uploadResult.origin.isNotEmpty()) {
                                                 urls.add(uploadResult)
                                                 countDown.countDown()
                                             } else {
                                                 //让循环不再阻塞了
                                                 while (countDown.count != 0L) {
                                                     countDown.countDown()
                                                 }
                                                 // Returning skips the remaining paths; earlier
                                                 // successes stay in urls.
                                                 return@postRunnable
                                             }
                                         }
                                     }
                                 })
    }

    /**
     * 一帧视频的上传，包括封面、视频源、音频源
     * @param media MediaModel
     * @param completion 回调 是否上传成功，源url，封面url，音频url，以及传入的model
     */
    fun uploadMedia(media: MediaModel,
                    retryUntil: (startTime: Long, times: Int) -> Boolean = defaultRetryUntil,
                    timeout: Long? = null,
                    completion: (done: Boolean, originUrl: String, coverUrl: String?, voiceUrl: String?, media: MediaModel) -> Unit) {

        uploadQueue.postRunnable({
                                     val uploadResult = uploadMediaSync(media, retryUntil, timeout)
                                     // coverUrl and voiceUrl arrive as empty strings, not null,
                                     // when absent, because MediaUploadResult replaces nulls.
                                     DispatchQueue.Companion.main.post {
                                         completion.invoke(uploadResult.success,
                                                           uploadResult.origin,
                                                           uploadResult.thumbnail,
                                                           uploadResult.audio,
                                                           uploadResult.currentMedia)
                                     }
                                 })
    }

    /**
     * Uploads the cover, the audio and the main file in that order and stops at the first cover or
     * audio failure; each check reads the flags its callback has just set.
     */
    internal fun uploadMediaSync(media: MediaModel,
                                 retryUntil: (startTime: Long, times: Int) -> Boolean,
                                 timeout: Long?): MediaUploadResult {

        var coverSuccess = true
        var audioSuccess = true
        var cover: String? = null
        var audio: String? = null
        var url: String? = null

        // Only VIDEO items upload coverPath.
        if (media.type == MediaType.VIDEO) {
            //视频
            uploadMedia(File(media.coverPath), retryUntil, timeout, null) { target, s ->
                if (target != null) {
                    cover = target.downloadUrl
                } else {
                    coverSuccess = false
                }
            }
        }

        if (!coverSuccess) {
            return MediaUploadResult(false, "", null, null, media)
        }

        // For an AUDIO item without audioPath, filePath is uploaded here as audio and again below
        // as the origin.
        if (media.type == MediaType.AUDIO || media.audioPath.isNotEmpty()) {
            //语音
            uploadMedia(File(if (media.audioPath.isNotEmpty()) media.audioPath else media.filePath),
                        retryUntil, timeout, null) { target, s ->
                if (target != null) {
                    audio = target.downloadUrl
                } else {
                    audioSuccess = false
                }
            }
        }

        if (!audioSuccess) {
            return MediaUploadResult(false, "", null, null, media)
        }

        // The main file is uploaded for every type; if it fails, url stays null and the result
        // fails.
        uploadMedia(File(media.filePath), retryUntil, timeout, null) { target, s ->
            if (target != null) {
                url = target.downloadUrl
            }
        }


        if (coverSuccess && audioSuccess && !url.isNullOrEmpty()) {
            //都上传成功
            return MediaUploadResult(true, url!!, cover, audio, media)
        } else {
            return MediaUploadResult(false, "", null, null, media)
        }
    }

    /**
     * INSTANCE is built through this object's initializer, which JVM class initialization runs
     * once.
     */
    private object Singleton {
        val value = MediaUploader()
    }

    companion object {
        val INSTANCE: MediaUploader = Singleton.value
    }


}
