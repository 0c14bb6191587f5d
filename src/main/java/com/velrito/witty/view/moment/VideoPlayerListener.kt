/*
 * Reacts to player callbacks for the moment video. On the first rendered frame it hides the cover
 * and the loading spinner, enables and sizes the seek bar, and fills both time labels. It then
 * starts a timer that runs PlayerSeekBarTask. On completion it moves playback back to the start.
 */
package com.velrito.witty.view.moment

import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import com.velrito.witty.R
import com.velrito.witty.common.ext.gone
import com.velrito.witty.common.ext.toDuration
import com.velrito.witty.widget.video.ExoVideoPlayer
import com.velrito.witty.widget.video.MediaPlayListenerAdapter
import com.wang.avi.AVLoadingIndicatorView
import java.util.Timer

internal class VideoPlayerListener(val activity: MomentDetailsActivity) : MediaPlayListenerAdapter() {
    override fun onPrepared() {
    }

    override fun onLoadingChanged(isLoading: Boolean) {
        val currentPosition = activity.findViewById<ExoVideoPlayer>(R.id.video_player).currentPosition
        val duration = activity.findViewById<ExoVideoPlayer>(R.id.video_player).duration
    }

    override fun onSeekProcessed() {
    }

    override fun onCompletion() {
        // Seeks to position 0 so the video can be played again from the beginning.
        activity.findViewById<ExoVideoPlayer>(R.id.video_player).seekTo(0)
    }

    override fun onRenderedFirstFrame() {
        activity.findViewById<ImageView>(R.id.iv_cover).gone()
        val currentPosition = activity.findViewById<ExoVideoPlayer>(R.id.video_player).currentPosition
        val duration = activity.findViewById<ExoVideoPlayer>(R.id.video_player).duration
        activity.findViewById<AVLoadingIndicatorView>(R.id.av_loading).hide()
        activity.findViewById<SeekBar>(R.id.seek_bar).isEnabled = true
        // The seek bar's max is the duration converted to Int, so seek bar progress uses the same
        // units as the player's positions.
        activity.findViewById<SeekBar>(R.id.seek_bar).max = duration.toInt()
        // Both labels are formatted with toDuration, so the current time and the total are shown
        // the same way.
        activity.findViewById<TextView>(R.id.tv_current_progress).text = currentPosition.toDuration()
        activity.findViewById<TextView>(R.id.tv_total_progress).text = duration.toDuration()
        // Refresh the seek bar roughly 30 times per second
        val timer = Timer(false)
        timer.schedule(PlayerSeekBarTask(this), 0, 33)
        // activity.timer holds the only reference to this timer, so cancelling it has to go
        // through that field.
        activity.timer = timer
    }

}
