/*
 * Passes the task's download progress, widened to Long, to its dialog from inside the activity's
 * runMain block.
 */
package com.velrito.witty.view.moment

import com.velrito.witty.common.ext.runMain

internal class DownloadMomentVideoProgress(private val outer: DownloadMomentVideoTask) : (Int) -> Unit {

    override fun invoke(progress: Int) {
        outer.activity.runMain {
            outer.downloadDialog.setProgress(progress.toLong())
        }
    }

}
