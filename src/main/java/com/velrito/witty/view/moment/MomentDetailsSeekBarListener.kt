/*
 * Links a SeekBar drag to the activity's video player. The activity's trackingSeek flag is raised
 * while the thumb is held. On release, the player seeks to the bar's progress, and only then is
 * the flag cleared.
 */
package com.velrito.witty.view.moment

import android.widget.SeekBar

import com.velrito.witty.R
import com.velrito.witty.widget.video.ExoVideoPlayer

internal class MomentDetailsSeekBarListener(
    private val activity: MomentDetailsActivity
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {

    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
        activity.trackingSeek = true
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        // Reads the bar through the activity rather than the seekBar parameter, and passes its
        // progress unchanged as the seek position.
        activity.findViewById<ExoVideoPlayer>(R.id.video_player)
            .seekTo(activity.findViewById<SeekBar>(R.id.seek_bar).progress.toLong())
        activity.trackingSeek = false
    }

}
