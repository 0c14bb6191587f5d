/*
 * Downloads a moment's video, gives the downloaded file an .mp4 suffix and saves it to the
 * gallery, reporting each outcome with a toast. invoke passes the URL, a progress object built
 * from this task and a completion lambda to MediaDownloader. The lambda moves onto the main thread
 * with runMain before touching the dialog or the activity, and every exit path dismisses
 * downloadDialog.
 */
package com.velrito.witty.view.moment

import com.velrito.witty.common.ext.runMain
import com.velrito.witty.common.ext.savePhoto
import com.velrito.witty.common.ext.toast
import com.velrito.witty.manager.media.MediaDownloader
import com.velrito.witty.view.dialog.DownloadProgressBarDialog
import java.io.File

internal class DownloadMomentVideoTask(
        private val videoUrl: String,
        val downloadDialog: DownloadProgressBarDialog,
        val activity: MomentDetailsActivity
) : () -> Unit {

    override fun invoke() {
        MediaDownloader.INSTANCE.downloadMedia(videoUrl, DownloadMomentVideoProgress(this), { file, error ->
            activity.runMain {
                // A null file or a non-empty error both end the download here; the error text is
                // shown if present, otherwise the fallback message.
                if (file == null || (error != null && !error.isEmpty())) {
                    downloadDialog.dismiss()
                    activity.toast(error ?: "下载失败")
                    return@runMain
                }

                // The downloaded file gets an .mp4 extension before it is saved to the gallery
                val newFile = File("${file.absolutePath}.mp4")
                // renameTo reports failure by returning false rather than throwing.
                val renameSuccess = file.renameTo(newFile)
                if (!renameSuccess) {
                    downloadDialog.dismiss()
                    activity.toast("下载失败")
                    return@runMain
                }
                val videoPath = newFile.absolutePath
                videoPath.savePhoto { success, msg ->
                    downloadDialog.dismiss()
                    if (success) {
                        activity.toast("已保存至相册，快去分享吧！")
                        // The renamed file is deleted only after a successful save; on failure it
                        // stays on disk.
                        newFile.delete()
                    } else {
                        activity.toast(msg ?: "下载失败")
                    }
                }
            }
        })
    }
}
