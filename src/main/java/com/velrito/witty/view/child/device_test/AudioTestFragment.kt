/*
 * Runs a press-and-hold microphone check. While the button is held, a coroutine on the IO
 * dispatcher reads 8 kHz 16-bit PCM, turns each buffer into a level and passes it to checkVolume
 * on the main thread. The shared flag isGetVoiceRun links the two sides. Lifting the finger,
 * hiding the fragment or a loud enough reading clears the flag, and the loop then stops and
 * releases the recorder. After a level above 60 the button becomes a click target that moves on to
 * the next test.
 */
package com.velrito.witty.view.child.device_test

import android.Manifest
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.velrito.witty.R
import com.velrito.witty.common.ext.launchAppSettings
import com.velrito.witty.common.ext.scale
import com.velrito.witty.common.util.L
import com.velrito.witty.view.base.BaseFragment
import com.velrito.witty.view.dialog.ChildDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AudioTestFragment : BaseFragment(R.layout.fragment_audio_test), View.OnClickListener {
    /**
     * Built on first use, so requireContext runs only once the fragment is attached; showToast
     * swaps the text inside this custom full-screen layout.
     */
    private val toast by lazy {
        val t = Toast(requireContext())
        t.setView(LayoutInflater.from(requireContext()).inflate(R.layout.toast, null))
        // 吐司显示位置
        t.setGravity(Gravity.FILL, 0, 0)
        // 持续时间
        t.duration = Toast.LENGTH_SHORT
        return@lazy t
    }
    var audioRecord: AudioRecord? = null
    /**
     * Time of the last accepted press, used to ignore presses that come within 500 ms of it.
     */
    var downTime = 0L
    /**
     * Written on the main thread and polled by the recording loop on the IO dispatcher; setting it
     * false is the only way that loop ends.
     */
    var isGetVoiceRun = false
    private var isVolumeSupported = false
    private val SAMPLE_RATE_IN_HZ = 8000
    /**
     * Minimum byte size for 8 kHz 16-bit input, reused both as the recorder's buffer size and as
     * the sample array length.
     */
    val BUFFER_SIZE = AudioRecord.getMinBufferSize(
        SAMPLE_RATE_IN_HZ, AudioFormat.CHANNEL_IN_DEFAULT,
        AudioFormat.ENCODING_PCM_16BIT
    )

    private var beforeText = ""

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        view!!.findViewById<Button>(R.id.btn_nice).setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    // Debounce: with downTime 1000, a press at 1300 returns false and is ignored,
                    // while a press at 1600 starts recording.
                    if (System.currentTimeMillis() - downTime > 500) {
                        view!!.findViewById<Button>(R.id.btn_nice).alpha = 0.7f
                        view!!.findViewById<Button>(R.id.btn_nice).scale(0.95f)
                        startRecord()
                        downTime = System.currentTimeMillis()
                    } else {
                        return@setOnTouchListener false
                    }
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    view!!.findViewById<Button>(R.id.btn_nice).alpha = 1f
                    view!!.findViewById<Button>(R.id.btn_nice).scale(1f)
                    // If the loop is still running on release, no reading passed the threshold, so
                    // the user is asked to try again.
                    if (!isVolumeSupported && isGetVoiceRun) {
                        showToast("我没有听到你的声音，重新按住发生按钮大声读一读")
                    }
                    isGetVoiceRun = false
                }
                else -> return@setOnTouchListener false
            }
            return@setOnTouchListener true
        }

        // Asks up front with an empty callback, so nothing waits on the grant.
        checkPermissions {}
        view!!.findViewById<ImageView>(R.id.back).setOnClickListener {
            activity?.onBackPressed()
        }
    }

    /**
     * On a plain denial, the dialog's confirm asks again with the same callback, repeating until
     * permission is granted or permanently refused.
     */
    fun checkPermissions(callBack: (() -> Unit)? = null) {
        requestPermissions(arrayOf(
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
        )) { permissionsGranted, neverAgain ->
            if (permissionsGranted) {
                callBack?.invoke()
            } else {
                ChildDialog().apply {
                    titleStr = "提示"
                    contentStr = "进入教室需要拍照、录音和存储权限"
                    confirmStr = "确定"
                    // After a never-ask-again denial a new request would show no prompt, so the
                    // user is sent to app settings and the activity closes.
                    onConfirm = {
                        if (neverAgain) {
                            requireContext().launchAppSettings()
                            activity?.finish()
                        } else {
                            checkPermissions(callBack)
                        }
                    }
                }.show(childFragmentManager, "no_book")
            }
        }
    }


    override fun onDestroyView() {
        super.onDestroyView()
        // Handles a recorder still held when the view goes away; the loop releases and nulls it
        // itself when it ends normally.
        audioRecord?.release()
    }

    /**
     * Called on the main thread for each buffer. On success it clears isGetVoiceRun so the loop
     * exits, and swaps touch handling for onClick so the next tap navigates.
     */
    fun checkVolume(volume: Double) {
        if (volume > 60) {
            isVolumeSupported = true
            isGetVoiceRun = false
            view!!.findViewById<Button>(R.id.btn_nice).alpha = 1f
            view!!.findViewById<Button>(R.id.btn_nice).scale(1f)
            beforeText = view!!.findViewById<Button>(R.id.btn_nice).text.toString()
            showToast("我听到你的声音了，点击【下一步】把~")
            view!!.findViewById<Button>(R.id.btn_nice).setOnTouchListener(null)
            view!!.findViewById<Button>(R.id.btn_nice).setOnClickListener(this@AudioTestFragment)
            view!!.findViewById<Button>(R.id.btn_nice).text = "下一步"
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Hiding the fragment stops the recording loop, just as lifting the finger does.
        if (hidden) {
            isGetVoiceRun = false
        }
    }

    private fun startRecord() {
        isVolumeSupported = false
        // Created per session, because the loop releases and nulls it on exit.
        if (audioRecord == null) {
            audioRecord =
                AudioRecord(
                    MediaRecorder.AudioSource.MIC,
                    SAMPLE_RATE_IN_HZ,
                    AudioFormat.CHANNEL_IN_DEFAULT, AudioFormat.ENCODING_PCM_16BIT, BUFFER_SIZE
                )
        }
        this@AudioTestFragment.audioRecord?.let {
            // Set here, not in the coroutine, so a finger lifted before it starts ends the loop.
            isGetVoiceRun = true
            lifecycleScope.launch(Dispatchers.IO) {
                try {
                    audioRecord?.startRecording()
                    val buffer = ShortArray(BUFFER_SIZE)
                    var r = 0
                    while (isGetVoiceRun) {
                        //r是实际读取的数据长度，一般而言r会小于buffer的长度
                        r = audioRecord?.read(buffer, 0, buffer.size) ?: 0
                        var v = 0L
                        // 全是0  不录  不转换
                        var allZero = 0
                        // Only the first five samples are checked; if all five are zero, the
                        // buffer is skipped as silence.
                        for (i in 0..4) {
                            if (buffer[i].toInt() == 0) {
                                allZero++
                            }
                        }
                        if (allZero >= 5) continue
                        for (i in buffer.indices) {
                            v += (buffer[i] * buffer[i]).toLong()
                        }
                        // 平方和除以数据总长度，得到音量大小。
                        val mean = v / r
                        // Mean of squares goes to a 10·log10 level. Samples near amplitude 1000
                        // give a mean of 1000000 and a level of 60, which fails the strict check;
                        // amplitude 1100 gives about 60.8 and passes.
                        val volume = 10 * Math.log10(mean.toDouble())
                        withContext(Dispatchers.Main) {
                            checkVolume(volume)
                        }
                    }
                    // Reached once isGetVoiceRun is false; an exception skips this and leaves the
                    // recorder for onDestroyView.
                    audioRecord?.stop()
                    audioRecord?.release()
                    audioRecord = null
                } catch (e: Exception) {
                    L.e(AudioTestFragment::class.java.simpleName, e.message ?: "录制报错")
                    e.printStackTrace()
                }
            }
        }

    }

    override fun onClick(v: View?) {
        // This listener is attached only in checkVolume after a passing reading.
        findNavController().navigate(R.id.action_audioTestFragment_to_beautyTestFragment)
    }

    private fun showToast(text: String) {
        toast.view.findViewById<TextView>(com.velrito.push.R.id.message).text = text
        toast.show()
    }
}
