package com.velrito.witty.view.moment

import com.velrito.witty.common.ext.runMain

class DownloadProgressListener(private val outer: DownloadMomentVideoLambda) : (Int) -> Unit {

    override fun invoke(progress: Int) {
        // Android views must be updated on the main thread, so the update goes through runMain.
        runMain(outer.activity) {
            outer.downloadDialog.setProgress(progress)
        }
    }

}
