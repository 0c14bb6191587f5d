/*
 * Ends the album save step by always dismissing the progress dialog. On success it confirms with a
 * toast and deletes the renamed video file. On failure the file is kept and the message is shown.
 */
package com.velrito.witty.view.moment.fragment

import com.velrito.witty.common.ext.toast
import java.io.File

internal class DownloadMomentVideoSaveResult(
    private val parent: DownloadMomentVideoAction,
    private val newFile: File,
) : (Boolean, String?) -> Unit {
    override fun invoke(isSuccess: Boolean, msg: String?) {
        parent.downloadDialog.dismiss()
        if (isSuccess) {
            parent.fragment.context?.toast("已保存至相册，快去分享吧！")
            newFile.delete()
        } else {
            parent.fragment.context?.toast(msg ?: "下载失败")
        }
    }
}
