/*
 * Uploads a file in blocks of at most 10 MiB over multipart POST requests, then asks the server to
 * merge them and hands the merge response body to every waiting caller. upload finds the saved
 * task by absolute path and either reports a saved URL at once or resumes after currentBlock,
 * while doUpload registers each caller's completion and progress callbacks under the task digest.
 * A later caller for a digest already being uploaded blocks on a latch until notifyCompletion
 * calls every registered callback and clears both maps. Block requests and the merge run
 * synchronously on the calling thread, and the task is written back to the database after each
 * step.
 */
package com.velrito.witty.net.upload

import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.velrito.witty.common.ext.fromJson
import com.velrito.witty.common.ext.toJsonTree
import com.velrito.witty.common.util.L
import com.velrito.witty.db.CommonDatabase
import com.velrito.witty.db.Database
import com.velrito.witty.manager.account.urlProvider
import com.velrito.witty.model.media.UploadModel
import com.velrito.witty.net.OkHttpFactory
import com.velrito.witty.net.http.response.ApiResponse
import com.velrito.witty.net.http.response.BlockUploadModel
import com.velrito.witty.net.http.response.UploadResultModel
import com.velrito.witty.net.timeout
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.CountDownLatch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.ResponseBody

/**
 * 分块上传文件，每块最大10M，上传完成后请求服务器合并分块
 *          1、上传任务保存在数据库中，已上传成功的直接返回结果，未完成的从当前块继续上传；
 *          2、同一文件（以digest区分）正在上传时，后来的调用阻塞等待，上传完成后一并回调结果；
 */
class FileUploader {
    private val db: CommonDatabase = Database.INSTANCE.common

    //文件路径hash，对应回调
    private val taskCompletionCallbackMap: MutableMap<String, MutableList<CompletionCallbackWrapper>> = mutableMapOf()

    //文件路径hash，对应进度回调
    private val taskProgressCallbackMap: MutableMap<String, MutableList<((Int) -> Unit)>> = mutableMapOf()

    /**
     * 上传文件
     *
     * @param file 文件
     */
    fun upload(
        file: File,
        timeout: Long?,
        progress: ((Int) -> Unit)?,
        completion: ((String?, String?) -> Unit)
    ) {
        // The saved task is found by absolute path, while concurrent callers are grouped below by
        // the task's digest.
        val task = db.getUploadTask(file.absolutePath)
        if (task != null) {
            // 已上传成功
            if (task.url.isNotEmpty()) {
                val result = UploadResultModel.createResultFromUrl(task.url)
                completion(result, null)
            } else {
                // 未上传成功，尝试继续上传
                doUpload(task, timeout, progress, completion)
            }
        } else {
            // A new task uses 10485760-byte blocks, or the file length if that is smaller; e.g. a
            // 3000000-byte file gets a single 3000000-byte block.
            val blockSize = minOf(BLOCK_SIZE.toDouble(), file.length().toDouble()).toInt()
            val task = UploadModel(file, blockSize)
            db.newUploadTask(task)
            doUpload(task, timeout, progress, completion)
        }
    }

    private fun doUpload(
        task: UploadModel,
        timeout: Long?,
        progress: ((Int) -> Unit)?,
        completion: ((String?, String?) -> Unit)
    ) {
        // 其他线程正在上传，把自己的callback加入到回调列表，然后阻塞这个线程，等其他线程上传完成后，再一并回调结果
        val countDownLatch = CountDownLatch(1)
        // The check and both registrations happen under one lock, so two callers for the same
        // digest can't both find no list and both upload. waiting is true only when a list already
        // exists for the digest and holds no wrapper with an equal completion; a first caller, or
        // a repeat of a completion already listed, gets no latch and uploads itself.
        if (synchronized(this) {
                (this.taskCompletionCallbackMap.containsKey(task.digest) &&
                        this.taskCompletionCallbackMap[task.digest]?.contains(
                            CompletionCallbackWrapper(
                                completion,
                                null
                            )
                        ) != true).also { waiting ->
                    newCompletionCallback(
                        task.digest, CompletionCallbackWrapper(
                            completion,
                            if (waiting) countDownLatch else null
                        )
                    )
                    newProgressCallback(task.digest, progress)
                }
            }) {
            L.i(TAG, "该文件正在上传，阻塞这个线程，直到上传完成后，一并回调结果")
            // The waiter resumes when notifyCompletion counts its latch down, which happens after
            // its callback has already been called, so it returns without uploading.
            countDownLatch.await()
            return
        }

        // A file that can't be opened fails every caller registered for this digest, which also
        // releases their latches.
        val rf = try {
            RandomAccessFile(task.path, "r")
        } catch (e: Exception) {
            notifyCompletion(task.digest, null, e.message)
            return
        }
        L.i(TAG, "doUpload--------task=$task")
        // Blocks remain while currentBlock is below the last index; e.g. with blockCount 3 and
        // currentBlock 0, indexes 1 and 2 are sent. Otherwise one placeholder item goes straight
        // on towards the merge.
        if (task.currentBlock < task.blockCount - 1) {
            Observable.fromIterable(task.currentBlock + 1 until task.blockCount).flatMap { index ->
                getUploadObservable(task, timeout, index, rf)
            }
        } else {
            Observable.just("success")
        }.filter {
            // This is checked for each item a block emits, and passes it on to mergeBlocks only
            // when no entry of successBlocks is still an empty string.
            task.successBlocks.contains("") == false
        }.flatMap {
            mergeBlocks(task)
        }.subscribeOn(Schedulers.trampoline())
            .observeOn(Schedulers.trampoline())
            .doFinally {
                // Runs whether the chain succeeds or fails, saving the task state and closing the
                // file.
                db.updateUploadTask(task)
                rf.close()
            }.subscribe(object : Observer<String> {
                override fun onSubscribe(d: Disposable) {}

                override fun onNext(result: String) {
                    L.i(TAG, "文件上传完成")
                    notifyCompletion(task.digest, result, null)
                }

                override fun onError(e: Throwable) {
                    notifyCompletion(task.digest, null, e.message)
                }

                override fun onComplete() {}
            })
    }

    /**
     * Builds an observable that, when subscribed, sends one block and emits one item for it; an
     * HTTP failure, a rejected response or a missing server address becomes an error instead.
     */
    private fun getUploadObservable(
        task: UploadModel,
        timeout: Long?,
        index: Int,
        rf: RandomAccessFile
    ): Observable<String> {
        return Observable.create<String> {
            if (task.successBlocks.size < task.blockCount) {
                task.reset()
            }
            // The index is multiplied by a Long, so large offsets don't overflow Int; e.g. index 2
            // with 10485760-byte blocks starts at byte 20971520.
            val offset = index * task.blockSize.toLong()
            // The same requestId is sent with every block and with the merge request, tying the
            // blocks of one task together.
            val requestId = "${task.userId}${task.uuid}".uppercase()
            L.i(TAG, "requestId=$requestId")
            val newFileName = "$requestId".let { fileName ->
                if (task.ext.isEmpty()) {
                    fileName
                } else {
                    "$fileName.${task.ext}"
                }
            }.uppercase()
            L.i(TAG, "idx=${index},offset=$offset")
            val mRequestBody = MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("userId", task.userId)
                    .addFormDataPart("idx", index.toString())
                    .addFormDataPart("requestId", requestId)
                    .addFormDataPart("file", newFileName,
                            ProgressRequestBody(rf, offset, task.blockSize) { progress, contentLength ->
                                val totalProgress = (offset + progress).toFloat() / task.fileLength * 100
                                L.i(TAG, "total_progress=${totalProgress}")
                                notifyProgress(task.digest, totalProgress.toInt())
                            })
                    .build()
            // The server address is fetched once and stored on the task, so later blocks and the
            // merge use the same one; a null lookup leaves it empty and fails this block.
            if(task.uploadServer.isEmpty()){
                task.uploadServer = urlProvider.uploadUri ?: ""
            }
            val uploadUrl: String? = task.uploadServer
            if (!uploadUrl.isNullOrEmpty()) {
                val request = Request.Builder()
                        .url("$uploadUrl/filesystem-new/upload")
                        .post(mRequestBody)
                        .build()
                // 注意：上传和下载建议不要公用一份OkHttpClient实例
                val client = if (timeout != null) {
                    OkHttpFactory.uploadClient.newBuilder()
                            .timeout(timeout,timeout,timeout)
                            .build()
                } else {
                    OkHttpFactory.uploadClient
                }
                var response: Response? = null
                try {
                    response = client.newCall(request).execute()
                    if (response.isSuccessful && response.body != null) {
                        val responseBody: ResponseBody = response.body!!
                        val responseData: String = responseBody.string()
                        L.i(TAG, "result=$responseData")
                        val result: ApiResponse<BlockUploadModel>? =
                            responseData.fromJson(object : TypeToken<ApiResponse<BlockUploadModel>>() {})
                        val data = result?.data
                        // A block counts only when the envelope reports success and data.isSuccess
                        // accepts it for this task; its idx then becomes currentBlock and its
                        // blockName fills that slot for the merge.
                        if (result != null && result.success && data != null && data.isSuccess(task)) {
                            task.currentBlock = data.idx
                            task.successBlocks[data.idx] = data.blockName
                            // The item is success only for the last index with every block done,
                            // otherwise empty; the filter downstream looks at successBlocks, not
                            // at this value.
                            it.onNext(if (task.currentBlock == task.blockCount - 1 && task.isAllBlockSuccess) "success" else "")
                            it.onComplete()
                        } else {
                            it.onError(RuntimeException("服务器错误，请稍后重试"))
                        }
                    } else {
                        L.e(TAG, "upload: $response")
                        it.onError(RuntimeException("服务器错误，请稍后重试"))
                    }
                } catch (e: Exception) {
                    L.e(TAG, e.localizedMessage ?: "")
                    val errorModel =
                        RuntimeException("网络错误，请检查你的网络设置")
                    it.onError(errorModel)
                } finally {
                    response?.close()
                }
            } else {
                L.e(TAG, "can not get upload server url")
                it.onError(RuntimeException("服务器地址获取失败"))
            }
        }.doFinally {
            // Every block attempt, successful or not, saves the task, so a later upload call
            // resumes from the last recorded block.
            db.updateUploadTask(task)
        }
    }

    /**
     * Sends userId, ext, the shared requestId and the block name list as JSON for the server to
     * join; on success it stores the returned downloadUrl on the task and emits the raw response
     * body.
     */
    private fun mergeBlocks(task: UploadModel): Observable<String> {
        L.i(TAG, "task.successBlocks=${task.successBlocks}")
        return Observable.create<String> {
            if (!task.isAllBlockSuccess) {
                task.reset()
                it.onError(RuntimeException("合并文件失败"))
                return@create
            }
            val json = JsonObject()
            json.addProperty("userId", task.userId)

            json.addProperty("ext", task.ext)
            val requestId = "${task.userId}${task.uuid}".uppercase()
            json.addProperty("requestId", requestId)
            json.add("blockList", task.successBlocks.toJsonTree())

            val mediaType = "application/json".toMediaTypeOrNull()
            val jsonString = json.toString()
            L.i(TAG, "json=$jsonString")
            val requestBody = jsonString.toRequestBody(mediaType)
            // png, jpg and jpeg, in any letter case, send 1 for both isThumb and isOriginal; every
            // other extension sends 0 for both.
            val isImage = task.ext.let {
                it.equals("png", true) || it.equals("jpg", true) || it.equals("jpeg", true)
            }
            val request = Request.Builder()
                    .url("${task.uploadServer}/filesystem-new/resolve?isThumb=${if (isImage) 1 else 0}&isOriginal=${if (isImage) 1 else 0}")
                    .post(requestBody)
                    .build()
            var response: Response? = null
            try {
                // 注意：上传和下载建议不要公用一份OkHttpClient实例
                response = OkHttpFactory.uploadClient.newCall(request).execute()
                if (response == null || !response.isSuccessful) {
                    it.onError(RuntimeException("合并文件失败"))
                } else {
                    val responseBody: ResponseBody = response.body!!
                    val responseData: String = responseBody.string()
                    val result: ApiResponse<UploadResultModel>? =
                        responseData.fromJson(object : TypeToken<ApiResponse<UploadResultModel>>() {})
                    if (result == null) {
                        it.onError(RuntimeException("合并文件失败"))
                        return@create
                    } else if (result.success && result.data != null) {
                        // A missing downloadUrl stores an empty url, which upload later treats as
                        // unfinished.
                        task.url = result.data!!.downloadUrl ?: ""
                        L.i(TAG, "task.url =${task.url}")
                        it.onNext(responseData)
                    } else if (result.status == 500) {
                        task.reset()
                        it.onError(RuntimeException("合并文件失败"))
                        return@create
                    } else {
                        it.onError(RuntimeException("合并文件失败"))
                        return@create
                    }

                    it.onComplete()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                it.onError(RuntimeException(e.message))
            } finally {
                response?.close()
            }
        }.doFinally {
            db.updateUploadTask(task)
        }
    }

    /**
     * Adds the wrapper unless an equal one, by completion alone, is already listed; a null wrapper
     * only makes sure an empty list exists for the digest.
     */
    @Synchronized
    private fun newCompletionCallback(digest: String, calback: CompletionCallbackWrapper?) {
        if (calback != null) {
            val list = taskCompletionCallbackMap[digest]
            if (list != null) {
                if (!list.contains(calback)) {
                    list.add(calback)
                }
            } else {
                val calbackList = mutableListOf(calback)
                taskCompletionCallbackMap[digest] = calbackList
            }
        } else if (!taskCompletionCallbackMap.containsKey(digest)) {
            taskCompletionCallbackMap[digest] = mutableListOf()
        }

    }

    @Synchronized
    private fun notifyCompletion(digest: String, result: String?, error: String?) {
        taskCompletionCallbackMap.forEach { (key, value) ->
            if (key == digest) {
                value.forEach {
                    it.calback?.invoke(result, error)
                    it.threadLock?.countDown()
                }
            }
        }
        taskCompletionCallbackMap.remove(digest)
        taskProgressCallbackMap.remove(digest)
    }

    @Synchronized
    fun notifyProgress(digest: String, progress: Int) {
        taskProgressCallbackMap.forEach { (key, value) ->
            if (key == digest) {
                value.forEach { it.invoke(progress) }
            }
        }
    }

    @Synchronized
    private fun newProgressCallback(digest: String, callback: ((Int) -> Unit)?) {
        if (callback != null) {
            val list = taskProgressCallbackMap[digest]
            if (list != null) {
                if (!list.contains(callback)) {
                    list.add(callback)
                }
            } else {
                val calbackList = mutableListOf(callback)
                taskProgressCallbackMap[digest] = calbackList
            }
        } else if (!taskProgressCallbackMap.containsKey(digest)) {
            taskProgressCallbackMap[digest] = mutableListOf()
        }

    }

    private fun printArray(array: ByteArray?): String {
        return array!!.take(50).toString()
    }

    companion object {
        private const val TAG = "FileUploader"
        private const val BLOCK_SIZE = 1024 * 1024 * 10
    }

}

/**
 * Returns true when the first byte is 0xFF or 0x89; files of zero or one byte return false.
 * readBytes loads the whole file to look at that byte.
 */
fun File.isImage(): Boolean {
    if (length() <= 1) {
        return false
    }
    val firstByte = readBytes()[0]
    return firstByte == 0xFF.toByte() || firstByte == 0x89.toByte()
}
