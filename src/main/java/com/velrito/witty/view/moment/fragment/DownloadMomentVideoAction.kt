package com.velrito.witty.view.moment.fragment

import android.view.View
import com.velrito.witty.model.moment.MomentModel

class DownloadMomentVideoAction(
    private val fragment: ChildMomentFragment,
    private val momentModel: MomentModel,
    private val view: View,
) : () -> Unit {
    override fun invoke() {
        // The download is handed to checkPermissions as its callback, not run directly.
        fragment.checkPermissions { fragment.downloadMomentVideo(momentModel) }
    }
}
