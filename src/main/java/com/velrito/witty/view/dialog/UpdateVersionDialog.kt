/*
 * Shows an update notice in a dialog that the back key and outside touches cannot dismiss. The
 * update button downloads the linked package on a background task and reports progress on its own
 * label. When the download succeeds, the same button opens the system package installer on the
 * saved file. The `downloading` flag and `downloadFile` decide what each click does, and only
 * main-thread callbacks change them.
 */
package com.velrito.witty.view.dialog

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.velrito.witty.R
import com.velrito.witty.common.ext.appContext
import com.velrito.witty.common.ext.getCompatUri
import com.velrito.witty.common.ext.isUrl
import com.velrito.witty.common.ext.runGlobalIO
import com.velrito.witty.common.ext.runGlobalMain
import com.velrito.witty.common.ext.toast
import com.velrito.witty.net.download.FileDownloader
import com.velrito.witty.net.hasNetwork
import com.velrito.witty.net.http.response.UpdateNotice
import java.io.File

class UpdateVersionDialog(context: Context, notice: UpdateNotice) : AlertDialog(context, R.style.CustomDialog), View.OnClickListener {
    private val title: TextView
    private val content: TextView
    private val btnUpdate: TextView
    private val btnCancel: View
    /**
     * Built lazily, so it is only created on the first download.
     */
    private val downloader by lazy { FileDownloader() }
    /**
     * Set while a download runs, so repeated clicks cannot start a second one.
     */
    private var downloading = false
    /**
     * Set only when a download succeeds. After that, every update click installs this file instead
     * of downloading again.
     */
    private var downloadFile: File? = null

    init {
        val contentView = LayoutInflater.from(context).inflate(R.layout.dialog_update_version, null)
        title = contentView.findViewById(com.velrito.push.R.id.title)
        content = contentView.findViewById(R.id.content)
        btnUpdate = contentView.findViewById(R.id.btn_update)
        btnCancel = contentView.findViewById(R.id.btn_cancel)
        setView(contentView)
        setCancelable(false)
        content.text = notice.content
        // The link is kept on the view and read back in onClick.
        btnUpdate.tag = notice.link
        btnUpdate.setOnClickListener(this)
        // A forced notice hides cancel, so the only way on is to update.
        if (notice.force) {
            btnCancel.visibility = View.GONE
        } else {
            btnCancel.visibility = View.VISIBLE
        }
        btnCancel.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_cancel -> {
                // Clears the app-level uploadShowing flag before dismissing.
                appContext.uploadShowing = false
                dismiss()
            }
            R.id.btn_update -> {
                // The checks run in order: install a finished file, ignore clicks during a
                // download, require network, then validate the URL.
                if (downloadFile != null) {
                    install(downloadFile!!)
                    return
                }
                if (downloading) return
                if (!hasNetwork) {
                    context.toast("网络不可用")
                    return
                }
                val url = v?.tag as? String
                if (!url.isNullOrEmpty() && url.isUrl()) {
                    download(url)
                } else {
                    context.toast("无效的下载地址")
                }
            }
        }
    }

    private fun download(url: String) {
        downloading = true
        btnUpdate.text = "开始下载…"
        // Both callbacks post to the main thread, so the label and both fields only change there.
        // A failure leaves downloadFile null, so the next click retries.
        runGlobalIO { downloader.download(url, { progress -> runGlobalMain { btnUpdate.text = "正在下载: $progress%" } }, { file, error -> runGlobalMain { downloading = false; if (file != null && error == null) { btnUpdate.text = "点击安装"; downloadFile = file } else { btnUpdate.text = "重新下载"; context.toast(error ?: "下载失败") } } }) }
    }

    private fun install(file: File) {
        val uri = file.getCompatUri()
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // Needed when the dialog's context is not an activity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Lets the installer read the file's URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            context.toast("没有发现可安装程序")
        }
    }
}
