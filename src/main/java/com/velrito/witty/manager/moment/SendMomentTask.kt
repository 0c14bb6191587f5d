/*
 * Runnable that uploads a video with its cover, appends the uploaded media to the moment, and then
 * publishes the moment. run blocks its thread on a latch until the uploader's callback fires. It
 * publishes only if the moment's contents end up non-empty. Otherwise it sends an upload-failure
 * error to the completion on the main dispatcher.
 */
package com.velrito.witty.manager.moment

import com.velrito.witty.manager.media.MediaModel
import com.velrito.witty.manager.media.MediaType
import com.velrito.witty.manager.media.MediaUploader
import com.velrito.witty.manager.media.NetMediaModel
import com.velrito.witty.model.moment.MomentModel
import com.velrito.witty.net.http.ApiError
import com.velrito.witty.net.http.ApiHelper
import com.velrito.witty.net.http.publish
import com.velrito.witty.net.http.response.BehaviorReward
import java.io.File
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class SendMomentTask(private val video: MediaModel,
                     private val cover: MediaModel,
                     private val send: MomentModel,
                     private val scope: CoroutineScope,
                     private val completion: (MomentModel?, BehaviorReward?, ApiError?) -> Unit): Runnable {

    override fun run() {
        //上传视频
        video.coverPath = cover.filePath
        // If the video file is missing, nothing is uploaded, and the check below decides from
        // whatever contents the moment already held.
        if (File(video.filePath).exists()) {
            val lock = CountDownLatch(1);
            MediaUploader.INSTANCE.uploadMedia(video, sendMomentCountCheck, 5, { ret, netUrl, netCoverUrl, _, media ->
                if (ret && netUrl.isNotEmpty()) {
                    val netMedia = NetMediaModel(media)
                    // type 3 is video
                    if (media.type == MediaType.VIDEO) {
                        netMedia.video = netUrl
                        netMedia.image = netCoverUrl
                    } else {
                        netMedia.image = netUrl
                    }
                    if (send.contents == null) {
                        send.contents = ArrayList()
                    }
                    send.contents?.add(netMedia)
                }
                // Counted down on every outcome so the await below always returns once the
                // callback runs.
                lock.countDown()
            })
            try {
                lock.await()
            } catch (ie: Exception) {

            }
        }
        // True when contents is null (null != false) or empty. For example, a failed upload that
        // leaves contents null sends the error instead of publishing.
        if (send.contents?.isEmpty() != false) {
            scope.launch(Dispatchers.Main) {
                completion(null, null, ApiError.other("文件上传失败"))
            }
        } else {
            //发布
            ApiHelper.INSTANCE.publish(scope, send) { result -> publishMomentResult(result, completion) }
        }
    }
}
