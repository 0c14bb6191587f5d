/*
 * Builds one StreamPublish from the constructor settings and exposes its video and audio
 * providers. Construction tries a hardware publisher when hardwareFirst is set and falls back to
 * software when that yields nothing or a nonzero status; it throws StreamPublishException if
 * neither reaches status 0. Both builders take size from resolutionComputer, derive bitrates, GOP
 * and format here, and register this recorder, which relays each event to callback. After finish
 * both providers read null.
 */
package com.velrito.lib.publisher

import android.util.Size
import com.velrito.lib.publisher.StreamPublish.BaseBuilder
import com.velrito.lib.publisher.exception.PublishError
import com.velrito.lib.publisher.exception.StreamPublishException
import com.velrito.lib.publisher.provider.IProvider

/**
 * recorder mixed with video and audio source.
 */
class AVRecorder(
    private val hardwareFirst: Boolean,
    private val hardwareMode: Int,
    private val hwHighProfile: Boolean,
    val url: String,
    private val fps: Int,
    private val rotate: Int,
    private var profile: Float,
    private val channels: Int,
    private val sampleFormat: SampleFormat,
    private val sampleRate: Int,
    private val resolutionComputer: ResolutionComputer,
    private val callback: EventCallback
) : EventCallback {

    /**
     * Null until createPublisher succeeds and again after finish; status 0 marks a usable
     * publisher.
     */
    private var publish: StreamPublish? = null

    init {
        createPublisher(hardwareMode = hardwareMode, highProfile = hwHighProfile)
    }

    @Throws(StreamPublishException::class)
    private fun createPublisher(hardwareMode: Int, highProfile: Boolean) {
        // A hardwareMode other than 0 or 1 skips the hardware attempt, leaving publish null so the
        // software path runs.
        if (hardwareFirst) {
            // 0: surface input, 1: image input
            if (hardwareMode == 1 || hardwareMode == 0) {
                publish = buildHardware(hardwareMode, highProfile)
            }
            // fail to use hardware mode, fall back to software encoding
            if (publish == null || publish!!.status != 0) {
                // The failed hardware publisher is released before being replaced.
                publish?.release()
                publish = buildSoft()
            }
        } else {
            publish = buildSoft()
        }

        // Any nonzero final status aborts construction, so a built AVRecorder holds a publisher
        // with status 0.
        if (publish == null || publish!!.status != 0) {
            throw StreamPublishException(publish?.status
                    ?: Int.MIN_VALUE,
                    "fail to init publisher----desc=${PublishError.errorCodeDesc(publish!!.status)}")
        }
    }

    private fun buildHardware(mode: Int, highProfile: Boolean): StreamPublish {
        val builder = StreamPublish.hardware()
        builder.also { bd ->
            val size: Size
            // The codec kind chosen here sets the resolution, which also feeds the video bitrate.
            val baseBuilder: BaseBuilder = if (mode == 0) {
                size = resolutionComputer.computeResolution(ResolutionComputer.Codec.MEDIA_CODEC_SURFACE)
                bd.surface().highProfile(highProfile).width(size.width).height(size.height)
            } else {
                size = resolutionComputer.computeResolution(ResolutionComputer.Codec.MEDIA_CODEC_IMAGE)
                bd.image().highProfile(highProfile).width(size.width).height(size.height)
            }
            // GOP is four times fps, e.g. 120 at 30 fps.
            return baseBuilder
                    .url(url).format(parseFormat()).fps(fps).gop(fps * 4).rotate(rotate)
                    .videoBitrate(computeVideoBitrate(size.width, size.height))
                    .channels(channels)
                    .sampleFormat(sampleFormat)
                    .sampleRate(sampleRate)
                    .audioBitrate(computeAudioBitrate())
                    .eventCallback(this).build()
        }
    }

    private fun buildSoft(): StreamPublish {
        val builder = StreamPublish.soft().also {
            it.pixelFormat(PixelFormat.PIX_FMT_NV12)
        }
        val size = resolutionComputer.computeResolution(ResolutionComputer.Codec.SOFTWARE)
        builder.also {
            it.width(size.width)
            it.height(size.height)
        }

        return builder.url(url)
                .format(parseFormat())
                .fps(fps)
                .gop(fps * 4)
                .rotate(rotate)
                .videoBitrate(computeVideoBitrate(size.width, size.height))
                .channels(channels)
                .sampleFormat(sampleFormat)
                .sampleRate(sampleRate)
                .audioBitrate(computeAudioBitrate())
                .eventCallback(this).build()
    }

    /**
     * Scales with pixels, fps and profile: 1280x720 at 30 fps, profile 1.0 gives
     * 1280*720*30*1.0*0.1 = 2,764,800.
     */
    private fun computeVideoBitrate(width: Int, height: Int): Int {
        return (width * height * fps * profile * 0.1).toInt()
    }

    private fun computeAudioBitrate(): Int {
        // Fixed at 64,000 whatever the channels or sample rate.
        return 64 * 1000
    }

    private fun parseFormat(): String {
        // Text after the last dot becomes the format, e.g. "out.mp4" gives "mp4"; no dot or a
        // trailing dot gives an empty string.
        val pos = url.lastIndexOf('.')
        if (pos >= 0 && pos < url.length - 1) {
            return url.substring(pos + 1)
        }
        return ""
    }

    override fun onEvent(module: Int, level: Int, code: Int, desc: String?, event_data: Any?) {
        callback.onEvent(module, level, code, desc, event_data)
    }

    val videoProvider: IProvider?
        get() = publish?.videoProvider

    val audioProvider: IProvider?
        get() = publish?.audioProvider

    /**
     * A second call does nothing because publish is already null.
     */
    fun finish() {
        publish?.complete()
        publish?.release()
        publish = null
    }

}
