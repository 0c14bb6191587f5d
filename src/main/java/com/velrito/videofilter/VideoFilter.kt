/*
 * Re-encodes the first AVC video track of the source file through a surface filter into an MP4 at
 * dst, and copies the first audio track's samples into the same file unchanged. Extractor samples
 * go into a decoder whose output surface is the filter's input, the filter draws into the
 * encoder's input surface, and encoded buffers go to the muxer. Callers use initialize(), then
 * start(), then close(): initialize runs a one-frame probe pass to learn the encoder's output
 * format and add muxer tracks, then rebuilds the codecs for the real pass. Codec callbacks and
 * filter rendering run on three HandlerThreads and share the extractor, muxer, latches,
 * throwException and the isFilterBusy handshake.
 */
package com.velrito.videofilter

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.media.MediaMuxer
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.util.Size
import android.view.Surface
import com.velrito.glfly.FlySurfaceFilter
import com.velrito.witty.common.util.L
import java.io.Closeable
import java.io.File
import java.nio.ByteBuffer
import java.util.Comparator
import java.util.concurrent.CountDownLatch

/**
 * The muxer is built as a field initializer, so dst is opened when the object is constructed; the
 * object is also passed to filter.registerSurface as the Runnable whose run() ends each frame
 * handshake.
 */
class VideoFilter(private val src: String, private val filter: FlySurfaceFilter, dst: String) :
    Comparator<MediaCodecInfo.CodecProfileLevel>, Runnable, Closeable {
    companion object {
        private val TAG = VideoFilter::class.java.simpleName
    }

    private val extractor = MediaExtractor()
    private var srcVideoTrack = -1
    private var srcAudioTrack = -1

    private var outputVideoTrack = -1
    private var outputAudioTrack = -1

    /**
     * Both decoder callbacks read each extractor sample, video or audio, into this 2 MiB direct
     * buffer before copying or writing it.
     */
    private val buffer = ByteBuffer.allocateDirect(1024 * 1024 * 2)

    private var muxer =
        MediaMuxer(dst, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)

    /**
     * Each codec and the filter get their own looper, so initMuxer and start can block on latches
     * while callbacks keep running.
     */
    private val decoderThread = HandlerThread("decode_thread").apply { start() }
    private val decodeHandler = Handler(decoderThread.looper)

    private val encoderThread = HandlerThread("encode_thread").apply { start() }
    private val encodeHandler = Handler(encoderThread.looper)

    private val renderThread = HandlerThread("render_thread").apply { start() }
    private val renderHandler = Handler(renderThread.looper)

    private var decoder: MediaCodec? = null
    private var encoder: MediaCodec? = null

    /**
     * Counted down by the real-pass encoder's end of stream or by any real-pass codec error;
     * start() waits on it.
     */
    private var countDownLatch = CountDownLatch(1)

    private var srcVideoFormat: MediaFormat? = null
    private var srcAudioFormat: MediaFormat? = null

    private var rotation: Int = 0
    /**
     * Stored here because EncoderCallback derives every output timestamp from it.
     */
    private var fps = 0

    private val audioInfo = MediaCodec.BufferInfo()

    private var encodeSurface: Surface? = null
    private var filterSurface: Surface? = null
    private var encodeFormat: MediaFormat? = null

    /**
     * Released by the probe encoder's end of stream or by an error in either probe callback.
     */
    private val initLock = CountDownLatch(1)
    /**
     * Written on codec threads, then rethrown by initMuxer or start after their latch wait.
     */
    private var throwException: Exception? = null

    fun initialize() {
        initExtractor()
        // initExtractor accepts only video/avc tracks, so a file whose video uses another codec
        // fails here.
        if (srcVideoTrack < 0 || srcVideoFormat == null)
            throw IllegalArgumentException("input video has no any video track")
        initEncodeFormat()
        initMuxer()
        finalInit()
    }

    private fun initExtractor() {
        extractor.setDataSource(src)
        // The srcXTrack < 0 checks keep the first matching track of each kind; both are selected,
        // so readSampleData returns their samples interleaved.
        repeat(extractor.trackCount) { index ->
            val mediaFormat = extractor.getTrackFormat(index)
            if (mediaFormat.getString(MediaFormat.KEY_MIME)
                    ?.startsWith("video/avc") == true && srcVideoTrack < 0
            ) {
                srcVideoTrack = index
                extractor.selectTrack(index)
                srcVideoFormat = extractor.getTrackFormat(srcVideoTrack)
            }
            if (mediaFormat.getString(MediaFormat.KEY_MIME)?.startsWith("audio") == true && srcAudioTrack < 0) {
                srcAudioTrack = index
                extractor.selectTrack(index)
                srcAudioFormat = extractor.getTrackFormat(srcAudioTrack)
            }
        }
        rotation = if (srcVideoFormat != null &&
            srcVideoFormat!!.containsKey(MediaFormat.KEY_ROTATION)
        ) srcVideoFormat!!.getInteger(MediaFormat.KEY_ROTATION) else 0
    }

    private fun getEncodeSize(): Size {
        var width = srcVideoFormat!!.getInteger(MediaFormat.KEY_WIDTH)
        var height = srcVideoFormat!!.getInteger(MediaFormat.KEY_HEIGHT)
        // A 1920x1080 track with rotation 90 gives Size(1080, 1920), so encoded frames have the
        // displayed orientation.
        if (rotation == 90 || rotation == 270) {
            height = width.also { width = height }
        }
        return Size(width, height)
    }

    private fun initEncodeFormat() {
        val size = getEncodeSize()
        encodeFormat = MediaFormat.createVideoFormat(
            srcVideoFormat!!.getString(MediaFormat.KEY_MIME)!!,
            size.width,
            size.height
        )

        fps = srcVideoFormat!!.getInteger(MediaFormat.KEY_FRAME_RATE)
        encodeFormat!!.setInteger(MediaFormat.KEY_FRAME_RATE, fps)

        // The source track's bitrate is reused when present, otherwise it is estimated from file
        // metadata.
        val bitrate =
            if (srcVideoFormat!!.containsKey(MediaFormat.KEY_BIT_RATE))
                srcVideoFormat!!.getInteger(MediaFormat.KEY_BIT_RATE)
            else
                computeBitrate()
        L.d(TAG, "bitrate=$bitrate")
        encodeFormat!!.setInteger(MediaFormat.KEY_BIT_RATE, bitrate)

        encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)

        val codecProfileLevels =
            encoder?.codecInfo?.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC)?.profileLevels
                ?: emptyArray()

        // compare orders by descending profile, then descending level, so the loop takes the
        // highest level listed for High profile; without a High entry no profile or level is set.
        codecProfileLevels.sortWith(this)

        for (profileLevel in codecProfileLevels) {
            if (profileLevel.profile == MediaCodecInfo.CodecProfileLevel.AVCProfileHigh) {
                encodeFormat!!.setInteger(
                    MediaFormat.KEY_PROFILE,
                    profileLevel.profile
                )
                encodeFormat!!.setInteger(
                    MediaFormat.KEY_LEVEL,
                    profileLevel.level
                )
                break
            }
        }

        val encoderCapabilities =
            encoder?.codecInfo?.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC)?.encoderCapabilities
        // VBR is tried before CBR; CBR stays when capabilities are null or neither mode is
        // reported.
        val bitrateModes = intArrayOf(
            MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR,
            MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR
        )
        var bitRateMode = MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR
        for (mode in bitrateModes) {
            if (encoderCapabilities != null && encoderCapabilities.isBitrateModeSupported(mode)) {
                bitRateMode = mode
                break
            }
        }
        encodeFormat!!.setInteger(MediaFormat.KEY_BITRATE_MODE, bitRateMode)
        // KEY_I_FRAME_INTERVAL is in seconds, so a sync frame is requested every 4 seconds.
        encodeFormat!!.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 4)
        // The encoder takes its input from createInputSurface, which needs the surface color
        // format.
        encodeFormat!!.setInteger(
            MediaFormat.KEY_COLOR_FORMAT,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
        )
    }

    // Runs one frame through decoder and encoder so the encoder's output format is known and the muxer tracks can be added.
    private fun initMuxer() {
        // This callback adds the muxer tracks once the encoder reports its output format.
        encoder?.setCallback(InitEncoderCallback(), encodeHandler)
        encoder?.configure(encodeFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        encodeSurface = encoder?.createInputSurface()
        filterSurface = filter.createInputSurface()

        filter.setTransformationInfo(
            srcVideoFormat!!.getInteger(MediaFormat.KEY_WIDTH),
            srcVideoFormat!!.getInteger(MediaFormat.KEY_HEIGHT),
            rotation
        )
        val size = getEncodeSize()
        // Registering with renderHandler and this lets the filter render on render_thread and hand
        // run() back when a frame is drawn.
        filter.registerSurface(encodeSurface!!, renderHandler, this)
        filter.onSurfaceChanged(encodeSurface!!, size.width, size.height)

        decoder = MediaCodec.createDecoderByType(srcVideoFormat!!.getString(MediaFormat.KEY_MIME)!!)
        decoder?.setCallback(InitDecoderCallback(), decodeHandler)
        decoder?.configure(srcVideoFormat, filterSurface, null, 0)

        decoder?.start()
        encoder?.start()

        // Ends when the probe encoder outputs end of stream, which InitEncoderCallback requests as
        // soon as the format is known.
        initLock.await()
        throwException?.let { throw it }

        // The probe pass's surfaces are dropped here; finalInit creates new ones for the
        // reconfigured codecs.
        filterSurface?.release()
        filter.unregisterSurface(encodeSurface!!)
        encodeSurface?.release()
        // The probe pass consumed samples, so the real pass restarts from the first sync sample.
        extractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
    }

    private fun finalInit() {
        // reset returns both codecs to the uninitialized state so they can take new callbacks;
        // setCallback has to precede configure.
        decoder?.reset()
        encoder?.reset()

        encoder?.setCallback(EncoderCallback(), encodeHandler)
        encoder?.configure(encodeFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        encodeSurface = encoder?.createInputSurface()
        filterSurface = filter.createInputSurface()
        filter.setTransformationInfo(
            srcVideoFormat!!.getInteger(MediaFormat.KEY_WIDTH),
            srcVideoFormat!!.getInteger(MediaFormat.KEY_HEIGHT),
            rotation
        )

        filter.registerSurface(encodeSurface!!, renderHandler, this)
        val size = getEncodeSize()
        filter.onSurfaceChanged(encodeSurface!!, size.width, size.height)

        decoder?.setCallback(DecoderCallback(), decodeHandler)
        decoder?.configure(srcVideoFormat, filterSurface, null, 0)
    }

    fun start() {
        // Tracks were added during the probe pass, so the muxer can start before any real sample
        // arrives.
        muxer.start()
        decoder?.start()
        encoder?.start()
        // Blocks until encoder end of stream or a codec error.
        countDownLatch.await()
        // The stop result is kept so the codecs are still stopped; a codec error is then thrown
        // ahead of any muxer stop failure.
        val muxerStop = muxer.runCatching {
            stop()
        }
        decoder?.runCatching { stop() }
        encoder?.runCatching { stop() }
        throwException?.let { throw it }
        muxerStop.getOrThrow()
    }

    /**
     * Each release is wrapped in runCatching so one failure does not skip the remaining resources
     * and threads.
     */
    override fun close() {
        muxer.runCatching {
            release()
        }
        extractor.runCatching { release() }
        decoder?.runCatching { release() }
        encoder?.runCatching { release() }
        encodeSurface?.runCatching { release() }
        filterSurface?.runCatching { release() }
        decoderThread.runCatching { quit() }
        encoderThread.runCatching { quit() }
        renderThread.runCatching { quit() }
    }

    override fun compare(o1: MediaCodecInfo.CodecProfileLevel, o2: MediaCodecInfo.CodecProfileLevel): Int {
        return if (o1.profile != o2.profile) {
            // Descending order: profiles 1 and 8 give 8 - 1 = 7, putting the profile-8 entry
            // first; equal profiles compare levels the same way.
            o2.profile - o1.profile
        } else {
            o2.level - o1.level
        }
    }

    /**
     * Falls back from the container bitrate, to file size over duration, to a fixed 40960 bit/s.
     */
    private fun computeBitrate(): Int {
        val file = File(src)
        val retriever = MediaMetadataRetriever()
        retriever.setDataSource(src)
        var bitRate =
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE)?.toIntOrNull()
                ?: 0
        if (bitRate == 0) {
            val duration =
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toFloat()
            val fileSize = file.length()
            if (duration != null)
                // Duration is in milliseconds: a 10,000,000-byte file lasting 20,000 ms gives
                // 10,000,000 * 8 * 1000 / 20,000 = 4,000,000 bit/s.
                bitRate = (fileSize * 8 * 1000 / (duration)).toInt()
        }
        if (bitRate == 0) {
            bitRate = 1024 * 40
            Log.w(TAG, "can not got bitrate,set bitrate to 40960 bit/s")
        }
        retriever.release()
        return bitRate
    }

    /**
     * Set by the decoder's output callback before it releases a frame to the filter, cleared by
     * run(), so at most one frame is with the filter at a time.
     */
    private var isFilterBusy = false
    private val lock = Object()

    /**
     * Clears the busy flag and wakes a decode thread waiting in onOutputBufferAvailable.
     */
    override fun run() {
        synchronized(lock) {
            isFilterBusy = false
            lock.notify()
        }
    }


    inner class DecoderCallback : MediaCodec.Callback() {
        override fun onInputBufferAvailable(codec: MediaCodec, index: Int) {
            // Audio samples are written straight to the muxer and skipped until a video sample
            // fills this one input buffer, or end of stream is queued when the extractor runs dry.
            while (true) {
                buffer.clear()
                val size = extractor.readSampleData(buffer, 0)
                if (size < 0) {
                    codec.queueInputBuffer(
                        index,
                        0,
                        0,
                        0,
                        MediaCodec.BUFFER_FLAG_END_OF_STREAM
                    )
                    Log.d(TAG, "no more samples")
                    break
                }
                if (extractor.sampleTrackIndex == srcAudioTrack) {
                    // outputAudioTrack is set only if the probe pass added an audio track; audio
                    // keeps its source timestamps and flags.
                    if (outputAudioTrack >= 0) {
                        audioInfo.set(0, size, extractor.sampleTime, extractor.sampleFlags)
                        muxer.writeSampleData(outputAudioTrack, buffer, audioInfo)
                    }
                    extractor.advance()
                } else {
                    // buffer is limited to the sample size so only that many bytes are copied into
                    // the codec buffer.
                    codec.getInputBuffer(index)?.let { inputBuffer ->
                        buffer.position(0)
                        buffer.limit(size)
                        inputBuffer.position(0)
                        inputBuffer.put(buffer)
                    }
                    // The timestamp is queued as 0; EncoderCallback replaces output timestamps
                    // with ones built from a frame counter.
                    codec.queueInputBuffer(index, 0, size, 0, 0)
                    extractor.advance()
                    break
                }
            }
        }

        override fun onOutputBufferAvailable(
            codec: MediaCodec, index: Int,
            info: MediaCodec.BufferInfo
        ) {
            // Wait until the filter has rendered the previous frame.
            synchronized(lock) {
                if (isFilterBusy) {
                    lock.wait()
                }
                isFilterBusy = true
            }
            if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                Log.d(TAG, "decoder-----------BUFFER_FLAG_END_OF_STREAM")
                // The encoder reads from a surface, so end of input has to be signalled explicitly
                // instead of queued.
                encoder?.signalEndOfInputStream()
            }
            // Rendering sends the decoded frame to filterSurface, which the filter draws into the
            // encoder surface.
            codec.releaseOutputBuffer(index, true)
        }

        override fun onError(codec: MediaCodec, e: MediaCodec.CodecException) {
            // Counting down lets start() return and rethrow the error.
            throwException = e
            countDownLatch.countDown()
        }

        override fun onOutputFormatChanged(codec: MediaCodec, format: MediaFormat) {
        }
    }

    inner class EncoderCallback : MediaCodec.Callback() {
        private var count = 0
        override fun onInputBufferAvailable(codec: MediaCodec, index: Int) {
        }

        override fun onOutputBufferAvailable(
            codec: MediaCodec,
            index: Int,
            info: MediaCodec.BufferInfo
        ) {
            // Samples are written only after the probe pass has added the video track.
            if (info.size > 0 && outputVideoTrack>=0) {
                // Timestamps are evenly spaced from the frame count, not taken from the source: at
                // 30 fps the fourth frame (count 3) gets 3 * 33.33 * 1000 = 100,000 µs.
                info.presentationTimeUs = ((count++ * (1000f / fps)) * 1000).toLong()
                var outputBuffer = codec.getOutputBuffer(index)!!
                muxer.writeSampleData(outputVideoTrack, outputBuffer, info)
            }
            codec.releaseOutputBuffer(index, false)
            // The encoder's end of stream is what lets start() stop the muxer.
            if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
                countDownLatch.countDown()
        }

        override fun onError(
            codec: MediaCodec, e: MediaCodec.CodecException) {
            throwException = e
            countDownLatch.countDown()
        }

        override fun onOutputFormatChanged(codec: MediaCodec, format: MediaFormat) {
        }
    }

    inner class InitEncoderCallback : MediaCodec.Callback() {
        override fun onInputBufferAvailable(codec: MediaCodec, index: Int) {
        }

        override fun onOutputBufferAvailable(
            codec: MediaCodec,
            index: Int,
            info: MediaCodec.BufferInfo
        ) {
            // Probe output is discarded; only its format matters.
            codec.releaseOutputBuffer(index, false)
            if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                initLock.countDown()
            }
        }

        override fun onError(
            codec: MediaCodec, e: MediaCodec.CodecException) {
            throwException = e
            initLock.countDown()
            L.e(TAG, "InitEncoderCallback--------onError", e)
        }

        override fun onOutputFormatChanged(codec: MediaCodec, format: MediaFormat) {

            // The audio track is added with its source format because its samples are copied
            // without re-encoding.
            outputVideoTrack = muxer.addTrack(format)

            if (srcAudioTrack >= 0) {
                outputAudioTrack=muxer.addTrack(extractor.getTrackFormat(srcAudioTrack))
            }

            // Once the format is known the probe ends; the resulting end-of-stream buffer releases
            // initLock.
            encoder?.signalEndOfInputStream()
        }
    }

    inner class InitDecoderCallback : MediaCodec.Callback() {
        /**
         * Set on the first decoded frame so the probe stops feeding input after that.
         */
        private var isOutputAvailable = false
        override fun onInputBufferAvailable(codec: MediaCodec, index: Int) {
            while (!isOutputAvailable) {
                buffer.clear()
                val size = extractor.readSampleData(buffer, 0)
                if (size < 0) {
                    codec.queueInputBuffer(
                        index, 0, 0, 0,
                        MediaCodec.BUFFER_FLAG_END_OF_STREAM
                    )
                    Log.d(TAG, "no more samples")
                    break
                }
                // Audio is skipped during the probe; the extractor is rewound afterwards anyway.
                if (extractor.sampleTrackIndex == srcAudioTrack) {
                    extractor.advance()
                } else {
                    codec.getInputBuffer(index)?.let { inputBuffer ->
                        buffer.position(0)
                        buffer.limit(size)
                        inputBuffer.position(0)
                        inputBuffer.put(buffer)
                    }
                    codec.queueInputBuffer(index, 0, size, 0, 0)
                    extractor.advance()
                    break
                }
            }
        }

        override fun onOutputBufferAvailable(
            codec: MediaCodec, index: Int, info: MediaCodec.BufferInfo
        ) {
            isOutputAvailable = true
            // Rendering this one frame makes the filter draw into the encoder surface, so the
            // encoder produces output and reports its format.
            codec.releaseOutputBuffer(index, true)
        }

        override fun onError(
            codec: MediaCodec, e: MediaCodec.CodecException) {
            // Counting down initLock lets initMuxer rethrow the error instead of waiting forever.
            throwException = e
            initLock.countDown()
            L.e(TAG, "InitDecoderCallback--------onError", e)
        }

        override fun onOutputFormatChanged(codec: MediaCodec, format: MediaFormat) {
        }
    }
}
