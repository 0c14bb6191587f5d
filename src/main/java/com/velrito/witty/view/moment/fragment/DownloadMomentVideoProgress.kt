/*
 * Moves each download progress value onto the main thread and into the parent's progress dialog,
 * widened to Long.
 */
package com.velrito.witty.view.moment.fragment

import com.velrito.witty.common.ext.runMain

internal class DownloadMomentVideoProgress(private val parent: DownloadMomentVideoAction) : (Int) -> Unit {
    override fun invoke(progress: Int) {
        parent.fragment.runMain {
            parent.downloadDialog.setProgress(progress.toLong())
        }
    }
}
