/*
 * Passes WebRTC's recorded microphone samples to the recorder's collector callback. The first
 * batch that arrives reports its format, sample rate and channel count through
 * onAudioCollectorInit, whether or not start has been called. Between start and stop, each batch
 * is copied into a reused direct buffer and handed on. Every state change locks on the instance,
 * so start and stop can run on a different thread from sample delivery.
 */
package com.velrito.webrtc_extension

import com.velrito.recorder.AudioCollector
import com.velrito.recorder.CollectorCallback

import java.nio.Buffer
import java.nio.ByteBuffer

import org.webrtc.audio.JavaAudioDeviceModule

class RtcAudioCollector(callback: CollectorCallback) : AudioCollector(callback),
        JavaAudioDeviceModule.SamplesReadyCallback {

    private var isStart = false

    private var buffer: ByteBuffer? = null

    private var isFirstTime = true

    override fun initialize() {

    }

    override fun start() {
        synchronized(this) {
            isStart = true
        }
    }

    override fun stop() {
        synchronized(this) {
            isStart = false
        }
    }

    override fun release() {

    }

    override fun onWebRtcAudioRecordSamplesReady(samples: JavaAudioDeviceModule.AudioSamples?) {
        synchronized(this) {
            samples ?: return
            if (isFirstTime) {
                callback.onAudioCollectorInit(samples.audioFormat, samples.sampleRate, samples.channelCount)
                isFirstTime = false
            }
            if (isStart) {
                buffer.let {
                    if (it == null || it.capacity() < samples.data?.size ?: 0) {
                        // The buffer is reallocated only when a batch is larger than its capacity,
                        // so it keeps the largest size seen so far.
                        buffer = ByteBuffer.allocateDirect(samples.data.size)
                    }
                }
                (buffer!! as Buffer).position(0)
                buffer!!.put(samples.data)
                callback?.onSamplesReady(buffer, samples.data.size)
            }
        }
    }

}
