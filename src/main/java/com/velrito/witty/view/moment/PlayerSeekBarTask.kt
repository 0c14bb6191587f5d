/*
 * Timer task that refreshes the activity's seek bar on the main thread while the video plays,
 * reaching the activity through VideoPlayerListener.
 */
package com.velrito.witty.view.moment

import com.velrito.witty.R
import com.velrito.witty.common.ext.runMain
import com.velrito.witty.widget.video.ExoVideoPlayer
import java.util.TimerTask

internal class PlayerSeekBarTask(private val listener: VideoPlayerListener) : TimerTask() {

    override fun run() {
        val activity = listener.activity
        activity.runMain {
            val player = activity.findViewById<ExoVideoPlayer>(R.id.video_player)
            // The tick is skipped while activity.trackingSeek is set.
            if (player != null && player.isPlaying && !activity.trackingSeek) {
                activity.refreshSeekBar()
            }
        }
    }

}
