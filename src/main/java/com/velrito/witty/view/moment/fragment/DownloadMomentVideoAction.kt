/*
 * Downloads a moment's video, sends progress through DownloadMomentVideoProgress, then renames the
 * finished file and hands it to the album save, whose result DownloadMomentVideoSaveResult
 * handles. The fragment and downloadDialog fields stay non-private so both helpers can reach them
 * through their parent reference.
 */
package com.velrito.witty.view.moment.fragment

import com.velrito.witty.common.ext.runMain
import com.velrito.witty.common.ext.savePhoto
import com.velrito.witty.common.ext.toast
import com.velrito.witty.manager.media.MediaDownloader
import com.velrito.witty.view.dialog.DownloadProgressBarDialog
import java.io.File

/**
 * 职责：只处理视频下载主流程。
 *
 * 不直接处理进度条更新细节。
 */
internal class DownloadMomentVideoAction(
    val fragment: ChildMomentFragment,
    private val videoUrl: String,
    val downloadDialog: DownloadProgressBarDialog
) : () -> Unit {
    /** 启动视频下载，并把文件保存到相册。 */
    override fun invoke() {
        // 下载入口只保留主流程，进度更新交给 DownloadMomentVideoProgress。
        MediaDownloader.INSTANCE.downloadMedia(videoUrl, DownloadMomentVideoProgress(this)) { file, error ->
            // 回到主线程，准备重命名文件并写入相册。
            fragment.runMain {
                // Success needs both a file and a null or empty error; any other pairing dismisses
                // the dialog and shows a toast.
                if (file != null && error.isNullOrEmpty()) {
                    // The suffix is appended to the downloaded path, so a file at cache/abc
                    // becomes cache/abc.mp4 before it is saved.
                    val targetFile = File(file.absolutePath + ".mp4")
                    // On this path the dialog stays open, because DownloadMomentVideoSaveResult
                    // dismisses it once saving ends.
                    if (file.renameTo(targetFile)) {
                        // 成功改完后缀后，再把真实视频文件交给系统相册保存。
                        targetFile.absolutePath.savePhoto(DownloadMomentVideoSaveResult(this@DownloadMomentVideoAction, targetFile))
                    } else {
                        // 重命名失败：收回进度条并提示。
                        downloadDialog.dismiss()
                        fragment.context?.toast("下载失败")
                    }
                } else {
                    downloadDialog.dismiss()
                    fragment.context?.toast(error ?: "下载失败")
                }
            }
        }
    }
}
