package com.velrito.witty.manager.janus.plugin.videoroom

import android.content.Context
import android.media.AudioManager

/**
 * Routes a call's sound to the loudspeaker or the earpiece. init() puts the device in
 * communication mode, close() gives back the mode and speaker state found at init().
 */
class AppRTCAudioManager private constructor(context: Context) {

    enum class AudioDevice { SPEAKER_PHONE, EARPIECE }

    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private var savedMode = AudioManager.MODE_INVALID
    private var savedSpeakerphoneOn = false

    var selectedAudioDevice: AudioDevice? = null
        private set

    fun init() {
        savedMode = audioManager.mode
        savedSpeakerphoneOn = audioManager.isSpeakerphoneOn
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
    }

    fun setAudioDevice(device: AudioDevice) {
        audioManager.isSpeakerphoneOn = device == AudioDevice.SPEAKER_PHONE
        selectedAudioDevice = device
    }

    fun close() {
        // Nothing to give back when init() never ran.
        if (savedMode == AudioManager.MODE_INVALID) return
        audioManager.isSpeakerphoneOn = savedSpeakerphoneOn
        audioManager.mode = savedMode
        savedMode = AudioManager.MODE_INVALID
    }

    companion object {
        fun create(context: Context) = AppRTCAudioManager(context)
    }
}
