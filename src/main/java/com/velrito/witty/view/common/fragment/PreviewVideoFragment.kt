/*
 * Plays one video from a path or URI string in a player view, with an optional controller bar that
 * holds a seek bar, time labels and a play button. onCreate reads the arguments set by
 * newInstance, and onViewCreated then sets up the views and listeners and starts playback. Once
 * the first frame renders, a Timer polls the player about every 33 ms to move the seek bar, except
 * while the user is dragging it. Pause, restart and seek are reported through
 * onStateChangeCallBack, and operate applies the same flags to this player. onDestroyView stops
 * the timer and releases the player.
 */
package com.velrito.witty.view.common.fragment

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.SeekBar
import com.velrito.witty.R
import com.velrito.witty.common.ext.gone
import com.velrito.witty.common.ext.runMain
import com.velrito.witty.common.ext.toDuration
import com.velrito.witty.common.ext.visible
import com.velrito.witty.view.base.BaseFragment
import com.velrito.witty.widget.video.MediaPlayListenerAdapter
import kotlinx.android.synthetic.main.fragment_preview_video.*
import java.util.Timer
import java.util.TimerTask

class PreviewVideoFragment : BaseFragment(R.layout.fragment_preview_video) {
    interface PlayerListener {
        fun onSeekProcessed(position: Long)
        fun onPause()
        fun onStart()
    }

    private var videoPath: String? = null
    private var showController = true
    private var isRepeat = true //默认循环播放
    private var operable = true
    private var isCompletion = false

    /**
     * The flag is "seek", "pause" or "restart", and position is the player's currentPosition at
     * that moment.
     */
    var onStateChangeCallBack: ((flag: String, position: Long) -> Unit)? = null

    companion object {
        const val TAG = "PreviewVideoFragment"
        private const val EXTRA_VIDEO_PATH = "extra_video_path"
        private const val EXTRA_SHOW_CONTROLLER = "extra_show_controller"
        private const val EXTRA_REPEAT = "extra_repeat"
        private const val EXTRA_OPERABLE = "extra_operable" //能否弹出控制面板

        fun newInstance(videoPath: String, showController: Boolean = true, isRepeat: Boolean = true, operable: Boolean = true): PreviewVideoFragment {
            return PreviewVideoFragment().apply {
                arguments = Bundle().apply {
                    putString(EXTRA_VIDEO_PATH, videoPath)
                    putBoolean(EXTRA_SHOW_CONTROLLER, showController)
                    putBoolean(EXTRA_REPEAT, isRepeat)
                    putBoolean(EXTRA_OPERABLE, operable)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        videoPath = arguments?.getString(EXTRA_VIDEO_PATH)
        // The ?: true default applies only when arguments is null, because getBoolean returns
        // false for a missing key.
        showController = arguments?.getBoolean(EXTRA_SHOW_CONTROLLER) ?: true
        isRepeat = arguments?.getBoolean(EXTRA_REPEAT) ?: true
        operable = arguments?.getBoolean(EXTRA_OPERABLE) ?: true
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        initListener()
        startVideo()
    }

    /**
     * The seek always runs first. Any flag other than "restart" or "pause", such as "seek", only
     * moves the position.
     */
    fun operate(operate: String, position: Long) {
        player.seekTo(position)
        when (operate) {
            "restart" -> player.start()
            "pause" -> player.pause()
        }
    }

    private fun initView() {
        if (!showController) {
            controller.gone()
        }
        // The seek bar stays disabled until the first rendered frame gives it a max.
        seekBar.isEnabled = false
    }

    private fun initListener() {
        player.listener = object : MediaPlayListenerAdapter() {
            override fun onRenderedFirstFrame() {
                val currentPosition = player.currentPosition
                val duration = player.duration

                av_loading.hide()
                if (showController) {
                    seekBar.isEnabled = true
                    // The seek bar's max and its progress in refreshSeekBar both come from the
                    // player's own position values, so the two use the same units.
                    seekBar.max = duration.toInt()
                    tv_current.text = currentPosition.toDuration()
                    tv_duration.text = duration.toDuration()

                    // Any earlier timer is cancelled so that only one polls if this callback fires
                    // again.
                    timer?.cancel()
                    timer = Timer().apply {
                        schedule(object : TimerTask() {
                            override fun run() {
                                // TimerTask runs off the UI thread, so the view update is passed
                                // to runMain.
                                runMain {
                                    if (player != null && player.isPlaying && !trackingSeek) {
                                        refreshSeekBar()
                                    }
                                }
                            }
                        }, 0, 33)
                    }
                }
                // isCompletion is set in onCompletion. With repeat off, the next first frame calls
                // handleVideo, which pauses a playing player. The flag is then cleared so this
                // happens once per completion.
                if (!isRepeat && isCompletion) {
                    handleVideo()
                    isCompletion = false
                }
            }

            override fun onPrepared() {
            }

            override fun onCompletion() {
                isCompletion = true
                // The player is rewound to the start after each completion.
                player.seekTo(0)
            }

            override fun onSeekProcessed() {
                onStateChangeCallBack?.invoke("seek", player.currentPosition)
            }
        }
        if (operable) {
            player.setOnClickListener { onClickPlayer() }
            if (showController) {
                // This empty listener lets the controller take its own taps.
                controller.setOnClickListener { /*do nothing*/ }
                seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {}

                    override fun onStartTrackingTouch(seekBar: SeekBar?) {
                        // Timer refreshes are skipped while this is true, so the thumb does not
                        // jump under the user's finger.
                        trackingSeek = true
                    }

                    override fun onStopTrackingTouch(sb: SeekBar?) {
                        // The seek is applied only on release, and it reads the progress from the
                        // layout's seekBar.
                        player.seekTo(seekBar.progress.toLong())
                        trackingSeek = false
                    }
                })
                iv_play.setOnClickListener {
                    handleVideo()
                }
                iv_previous.setOnClickListener {

                }
                iv_next.setOnClickListener {

                }
            }
        }
    }

    /**
     * When the controller is shown, a tap toggles the controller's visibility. Otherwise a tap
     * toggles playback.
     */
    private fun onClickPlayer() {
        if (showController) {
            if (controller.visibility == View.GONE) {
                controller.visible()
            } else {
                controller.gone()
            }
        } else {
            handleVideo()
        }
    }

    private var trackingSeek = false
    private var timer: Timer? = null

    /**
     * If the player is neither playing nor pausing, startVideo sets the data source again, and no
     * callback fires.
     */
    fun handleVideo() {
        if (player.isPlaying) {
            player.pause()
            changePlayIcon(false)
            onStateChangeCallBack?.invoke("pause", player.currentPosition)
        } else if (player.isPausing) {
            player.start()
            changePlayIcon(true)
            onStateChangeCallBack?.invoke("restart", player.currentPosition)
        } else {
            startVideo()
        }
    }

    private fun changePlayIcon(isPlay: Boolean) {
        if (isPlay) {
            iv_play.setImageResource(R.drawable.svg_video_pause)
        } else {
            iv_play.setImageResource(R.drawable.svg_video_play)
        }
    }

    private fun startVideo() {
        // With a null path, nothing is loaded and the play icon is left unchanged.
        videoPath?.let {
            player.dataSource = Uri.parse(it)
            player.start()
            changePlayIcon(true)
        }
    }

    private fun refreshSeekBar() {
        tv_current.text = player.currentPosition.toDuration()
        seekBar.progress = player.currentPosition.toInt()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The timer is cancelled first so that no queued refresh reads the player after it is
        // released.
        timer?.cancel()
        timer = null
        if (player.isPlaying) {
            player.stop()
        }
        player.release()
    }
}
