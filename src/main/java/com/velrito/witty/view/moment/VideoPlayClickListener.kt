/*
 * Play button handler that ignores taps while the loading indicator is shown and otherwise passes
 * them to activity.handleVideo.
 */
package com.velrito.witty.view.moment

import android.view.View
import com.velrito.witty.R
import com.wang.avi.AVLoadingIndicatorView

internal class VideoPlayClickListener(val activity: MomentDetailsActivity) : View.OnClickListener {

    override fun onClick(source: View) {
        // isShown is false if this view or any ancestor is not visible.
        if (activity.findViewById<AVLoadingIndicatorView>(R.id.av_loading).isShown) {
            return
        }
        activity.handleVideo()
    }
}
