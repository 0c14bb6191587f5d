/*
 * Timer task that refreshes the activity's seek bar on the main thread while the video plays,
 * reaching the activity through VideoPlayClickListener.
 */
package com.velrito.witty.view.moment

import com.velrito.witty.R
import com.velrito.witty.common.ext.runMain
import com.velrito.witty.widget.video.ExoVideoPlayer
import java.util.TimerTask

internal class PlayClickSeekBarTask(private val listener: VideoPlayClickListener) : TimerTask() {

    override fun run() {
        val activity = listener.activity
        activity.runMain {
            // run executes on the timer thread, so the view lookup and the refresh stay inside
            // runMain.
            val player = activity.findViewById<ExoVideoPlayer>(R.id.video_player)
            if (player != null && player.isPlaying && !activity.trackingSeek) {
                activity.refreshSeekBar()
            }
        }
    }
}
