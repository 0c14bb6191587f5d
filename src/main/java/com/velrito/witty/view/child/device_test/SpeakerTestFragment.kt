/*
 * Plays a bundled audio clip on a loop so the user can confirm the speaker works, then moves on to
 * the audio test or shows a hint. A single lazily created player is prepared when the view is set
 * up, started in onResume, and paused in onPause or while hidden. onDestroyView resets it so a
 * recreated view can prepare it again, and onDestroy releases it for good.
 */
package com.velrito.witty.view.child.device_test

import android.content.res.AssetFileDescriptor
import android.media.MediaPlayer
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import androidx.navigation.fragment.findNavController
import com.velrito.witty.R
import com.velrito.witty.common.ext.toast
import com.velrito.witty.common.util.L
import com.velrito.witty.view.base.BaseFragment
import com.velrito.witty.view.child.click

/**
 * id: SpeakerTestFragment
 * 描述: 用来做设备测试的，检查设备是否兼容软件
 */
class SpeakerTestFragment : BaseFragment(R.layout.fragment_speaker_test),
    MediaPlayer.OnCompletionListener {


    /**
     * 播放器
     */
    private val mediaPlayer by lazy { MediaPlayer() }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val negative = requireView().findViewById<Button>(R.id.btn_negative)
        negative.click {
            // The negative answer shows a hint to raise the volume or wear headphones, and the
            // user stays on this screen.
            requireContext().toast("请调大声音音量或佩戴耳机")
        }
        val positive = requireView().findViewById<Button>(R.id.btn_positive)
        positive.click {
            findNavController().navigate(R.id.action_speakerTestFragment_to_audioTestFragment)
        }
        playerMedia()
        requireView().findViewById<ImageView>(R.id.back).setOnClickListener {
            activity?.onBackPressed()
        }
    }

    private fun playerMedia() {
        var fd: AssetFileDescriptor? = null
        try {
            //循环播放三字经
            fd = context?.assets?.openFd("sanzijing.mp3")
            mediaPlayer.setOnCompletionListener(this)
            // Resetting returns the player to the idle state that setDataSource requires, so this
            // also works on a player that was already used.
            mediaPlayer.reset()
            mediaPlayer.setDataSource(fd?.fileDescriptor, fd?.startOffset ?: 0L, fd?.length ?: 0L)
            mediaPlayer.prepare()
        } catch (e: Exception) {
            e.printStackTrace()
            L.d(SpeakerTestFragment::class.java.simpleName, e.message.toString())
            context?.toast("播放失败")
        } finally {
            // The player does not need the descriptor kept open once setDataSource returns, so it
            // is closed here whether or not preparation succeeded.
            fd?.close()
        }
    }

    override fun onResume() {
        super.onResume()
        mediaPlayer.start()
    }


    override fun onPause() {
        super.onPause()
        mediaPlayer.pause()
    }

    override fun onDestroyView() {
        mediaPlayer.reset()
        super.onDestroyView()
    }

    override fun onDestroy() {
        mediaPlayer.release()
        super.onDestroy()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        try {
            if (hidden) {
                mediaPlayer.pause()
            } else {
                mediaPlayer.start()
            }
        } catch (e: Exception) {
            L.d(SpeakerTestFragment::class.java.simpleName, e.message.toString())
            e.printStackTrace()
        }
    }


    override fun onCompletion(mp: MediaPlayer?) {
        // Rewinding and restarting on each completion is what makes the clip loop; a null player
        // is ignored.
        mp?.seekTo(0)
        mp?.start()
    }

}
