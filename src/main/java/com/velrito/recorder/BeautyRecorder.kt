/*
 * Runs a CameraX camera through a beauty filter that draws both to an on-screen surface and to an
 * AVRecorder target, while small analysis frames feed a face detector and microphone samples feed
 * the recorder. Camera frames only reach the filter after onSurfaceRequested has stored the crop
 * size and rotation and the camera reports OPEN; the filter's input surface is then handed to
 * CameraX. The filter draws the display on one handler thread and the encoder target on another.
 * startRecord waits until both the camera size and the audio-format callback have filled their
 * fields. Lifecycle ON_STOP and ON_DESTROY end recording and release the threads.
 */
package com.velrito.recorder

import android.content.Context
import android.media.AudioFormat
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import android.util.Size
import android.view.Surface
import android.view.WindowManager
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.SurfaceRequest
import androidx.camera.core.impl.CameraInternal
import androidx.camera.core.impl.Observable
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.core.util.Consumer
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent
import com.velrito.face_detector.FaceDetector
import com.velrito.glfly.FlyParam
import com.velrito.glfly.FlySurfaceFilter
import com.velrito.lib.publisher.AVRecorder
import com.velrito.lib.publisher.EventCallback
import com.velrito.lib.publisher.PixelFormat
import com.velrito.lib.publisher.ResolutionComputer
import com.velrito.lib.publisher.SampleFormat
import com.velrito.lib.publisher.provider.FrameProvider
import com.velrito.lib.publisher.provider.IProvider
import com.velrito.lib.publisher.provider.SurfaceProvider
import com.velrito.witty.common.util.L
import com.velrito.yuv_convert.YUVConvert
import java.nio.ByteBuffer
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.abs

/**
 * One instance serves as preview surface provider, analyzer, camera-state observer, surface-result
 * consumer, audio callback, recorder event callback and ImageReader listener, so every camera,
 * audio and encoder callback lands in this object.
 */
class BeautyRecorder(
    private val context: Context,
    private val lifecycleOwner: LifecycleOwner,
    private val filterFactory: BeautyFilterFactory,
    private val profile: Float,
    private val audioCollectorFactory: AudioCollectorFactory?,
    internal val resolutionComputer: RecordResolutionComputer? = null
) :
    Preview.SurfaceProvider,
    CollectorCallback,
    EventCallback,
    Consumer<SurfaceRequest.Result>,
    ImageAnalysis.Analyzer,
    Observable.Observer<CameraInternal.State>,
    LifecycleObserver,
    ImageReader.OnImageAvailableListener {

    /**
     * Created on first access, so it stays null-free but is only built when startRecord or
     * onDestroy touches it. Without a factory it uses a microphone collector with 44100 Hz and
     * CHANNEL_IN_STEREO. Passing this as the callback is how onAudioCollectorInit fills
     * sampleFormat, sampleRate and channels.
     */
    val audioCollector by lazy {
        val factory = if (audioCollectorFactory == null) {
            MicAudioCollectorFactory(2, 44100, AudioFormat.CHANNEL_IN_STEREO)
        } else {
            audioCollectorFactory
        }
        factory.createAudioCollector(this)
    }
    /**
     * Written on the main executor from the crop rect of each transformation update; zero means
     * not yet known, and setup resets all three so startRecord waits for fresh values.
     */
    var cameraOutputWidth = 0
        private set
    var cameraOutputHeight = 0
        private set
    var cameraOutputRotation = 0
        private set
    /**
     * Set in setup and applied to the filter as mirroring when the camera opens.
     */
    private var isFrontCamera = false
    /**
     * Display rendering and encoder rendering each get their own looper, started here and quit
     * only in onDestroy.
     */
    private val filterDisplayThread: HandlerThread
    private var filterDisplayHandler: Handler
    private val filterEncoderThread: HandlerThread
    private var filterEncoderHandler: Handler
    private var filter: FlySurfaceFilter? = null
    private var inputSurface: Surface? = null
    private var displaySurface: Surface? = null
    private var displayWidth: Int = 0
    private var displayHeight: Int = 0
    private var surfaceRequest: SurfaceRequest? = null
    private var recordUseCase: Preview? = null
    private var imageAnalysis: ImageAnalysis? = null
    /**
     * Counts analysis frames since setup; only the frame seen at zero runs the aspect-ratio check.
     */
    private var rationCheckFlag: Int = 0
    private var executor: ExecutorService? = null
    private var recorder: AVRecorder? = null
    private var audioProvider: IProvider? = null
    private var videoProvider: IProvider? = null
    var callback: RecorderCallback? = null
    private var sampleFormat: SampleFormat = SampleFormat.SAMPLE_FORMAT_NONE
    private var sampleRate: Int = 0
    private var channels: Int = 0
    /**
     * Plane buffers reused across encoder frames; the NV12 path uses two slots and the planar path
     * three, and a slot is replaced only when it is too small.
     */
    private val buffers: Array<ByteBuffer?>
    private var imageReader: ImageReader? = null
    private var readerThread: HandlerThread? = null

    /**
     * The threads must exist before addObserver, because registering replays lifecycle events up
     * to the current state and can call onCreate right away.
     */
    init {
        filterDisplayThread = HandlerThread("filter_display_thread")
        filterDisplayThread.start()
        filterDisplayHandler = Handler(filterDisplayThread.looper)
        filterEncoderThread = HandlerThread("filter_encode_thread")
        filterEncoderThread.start()
        filterEncoderHandler = Handler(filterEncoderThread.looper)
        lifecycleOwner.lifecycle.addObserver(this)
        buffers = Array<ByteBuffer?>(3) {
            null
        }
    }


    companion object {
        private const val TAG = "BeautyRecorder"
    }

    /**
     * Polls up to three times with a 100 ms sleep after each failed check, so it gives up after
     * about 300 ms. It is called from startRecord, which already holds the same monitor. A
     * sampleFormat of SAMPLE_FORMAT_NONE, from an unknown audio encoding, keeps it false.
     */
    private fun isInitSuccess(): Boolean {
        synchronized(this) {
            for (i in 0..2) {
                if (cameraOutputWidth != 0
                    && cameraOutputHeight != 0
                    && sampleFormat != SampleFormat.SAMPLE_FORMAT_NONE
                    && sampleRate != 0
                    && channels != 0
                )
                    return true
                Thread.sleep(100)
            }
        }
        return false
    }

    /**
     * Return current rotation;
     * Rotation values are 0, 90, 180, 270.
     * @return Rotation.
     */
    private val deviceOrientation: Int
        get() {
            // Maps the display's Surface.ROTATION constant to degrees; any other value counts as
            // 0.
            val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val orientation: Int = when (wm.defaultDisplay.rotation) {
                Surface.ROTATION_90 -> 90
                Surface.ROTATION_180 -> 180
                Surface.ROTATION_270 -> 270
                else -> 0
            }
            return orientation
        }

    /**
     * Each call rebinds from scratch: it clears the camera size fields and the ratio check, builds
     * a preview at the requested size and an analysis use case at one eighth of each side
     * (1280x720 gives 160x90 before rotation), then binds both. KEEP_ONLY_LATEST drops frames when
     * face detection is slower than the camera.
     */
    fun setup(cameraSelector: CameraSelector, cameraProvider: ProcessCameraProvider, width: Int, height: Int) {
        try {
            // A selector with no lens filter has a null lensFacing and is treated as a back
            // camera.
            isFrontCamera = cameraSelector.lensFacing != null && (cameraSelector.lensFacing == CameraSelector.LENS_FACING_FRONT)
            cameraOutputWidth = 0
            cameraOutputHeight = 0
            cameraOutputRotation = 0
            rationCheckFlag = 0
            recordUseCase = Preview.Builder().setTargetResolution(getRotatedResolution(width, height)).build()
            imageAnalysis = ImageAnalysis.Builder().setTargetResolution(getRotatedResolution(width / 8, height / 8))
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build()
            cameraProvider.unbindAll()
            // The analyzer and surface provider are attached before bindToLifecycle, so the first
            // surface request and analysis frames have a receiver.
            onAttach()
            cameraProvider.bindToLifecycle(lifecycleOwner, cameraSelector, recordUseCase!!, imageAnalysis!!)
        } catch (exc: Exception) {
            L.e(
                TAG,
                "Use case binding failed",
                exc
            )
            // Any failure while building or binding use cases goes to onCameraError instead of
            // propagating to the caller.
            callback?.onCameraError(exc)
        }
    }


    @OnLifecycleEvent(value = Lifecycle.Event.ON_CREATE)
    private fun onCreate() {
        // Builds the filter and its input surface. A null filter is reported but not fatal; every
        // later filter call is then a no-op.
        filter = filterFactory.createFilter()
        if (filter == null) {
            L.e(TAG, "fail to create filter")
            callback?.onCameraError(RuntimeException("fail to create FlySurfaceFilter"))
        }
        inputSurface = filter?.createInputSurface()
        // Covers a display surface that arrived before the filter existed: it is registered now,
        // using the size stored by onSurfaceChanged.
        displaySurface?.let { dSurface ->
            inputSurface?.let { iSurface ->
                filter?.registerSurface(dSurface, filterDisplayHandler, null)
                filter?.onSurfaceChanged(dSurface, displayWidth, displayHeight)
            }
        }
    }

    /**
     * When the display is at 0 or 180 degrees the sides are swapped. For example, 720x1280 becomes
     * Size(1280, 720); at 90 or 270 it is passed through unchanged.
     */
    private fun getRotatedResolution(width: Int, height: Int): Size {
        val rotatedSize: Size = if (deviceOrientation == 0 || deviceOrientation == 180) {
            Size(height, width)
        } else {
            Size(width, height)
        }
        return rotatedSize
    }

    override fun onSurfaceRequested(request: SurfaceRequest) {
        // A new request may come from a different camera, so the state observer on the previous
        // one is removed first.
        if (surfaceRequest != null) {
            surfaceRequest!!.camera?.cameraState?.removeObserver(this)
        }
        surfaceRequest = request
        // The camera-state observer is attached only after transformation info is known, so
        // onNewData sees a real crop size when the camera opens.
        surfaceRequest!!.setTransformationInfoListener(ContextCompat.getMainExecutor(context),
            object : SurfaceRequest.TransformationInfoListener {
                override fun onTransformationInfoUpdate(transformationInfo: SurfaceRequest.TransformationInfo) {
                    cameraOutputRotation = transformationInfo.rotationDegrees
                    cameraOutputWidth = transformationInfo.cropRect.width()
                    cameraOutputHeight = transformationInfo.cropRect.height()
                    L.d(TAG, "preview info:width=$cameraOutputWidth,height=$cameraOutputHeight,rotationDegrees=$cameraOutputRotation")
                    val camera = request.camera
                    camera.cameraState.addObserver(ContextCompat.getMainExecutor(context), this@BeautyRecorder)
                }
            })
    }

    override fun onNewData(value: CameraInternal.State?) {
        L.d(TAG, "camera state change : $value")
        // On OPEN the filter gets the crop size, rotation and front-camera mirroring before the
        // input surface is provided, so the first frames render correctly. If onCreate produced no
        // input surface, no surface is ever provided. The outcome arrives in accept.
        if (value == CameraInternal.State.OPEN) {
            callback?.onCameraOpened()
            filter?.setTransformationInfo(cameraOutputWidth, cameraOutputHeight, cameraOutputRotation)
            filter?.enableTurnover(isFrontCamera)
            inputSurface?.let { iSurface ->
                surfaceRequest?.provideSurface(iSurface, ContextCompat.getMainExecutor(context), this)
            }
        }
        if (value == CameraInternal.State.CLOSED) {
            callback?.onCameraClosed()
        }
    }

    override fun onError(t: Throwable) {
        callback?.onCameraError(t)
    }

    private fun onAttach() {
        // Each setup replaces the analyzer executor; the previous single-thread executor is shut
        // down so its thread ends.
        if (executor != null && !executor!!.isShutdown) {
            executor?.shutdown()
        }
        executor = Executors.newSingleThreadExecutor()
        imageAnalysis?.setAnalyzer(executor!!, this)
        recordUseCase?.setSurfaceProvider(this)
    }

    private fun onDetach() {
        executor?.shutdown()
    }

    /**
     * Recording means a recorder object exists; it is set in startRecord and cleared in stopRecord
     * or when startup fails.
     */
    val isRecording: Boolean
        get() {
            synchronized(this) {
                return recorder != null
            }
        }

    /**
     * Requires camera and audio parameters (see isInitSuccess) and no active recorder. It then
     * builds the recorder, attaches the filter to the encoder target and starts audio. Returns
     * false on missing parameters, on a second start, or on any exception.
     */
    fun startRecord(url: String): Boolean {
        synchronized(this) {
            audioCollector?.initialize()
            if (!isInitSuccess()) {
                L.e(TAG, "media data is not enough ,can not init recorder to record video")
                return false
            }
            if (recorder != null) {
                L.w(TAG, "recording ,can not start Record again")
                return false
            }
            try {
                var videoWidth =
                    cameraOutputWidth
                var videoHeight =
                    cameraOutputHeight
                // Crop sizes are in sensor orientation, so a 90 or 270 rotation swaps them. For
                // example, a 1280x720 crop at 90 degrees records as 720x1280.
                if (abs(cameraOutputRotation) == 90 || abs(cameraOutputRotation) == 270) {
                    val element = videoWidth
                    videoWidth = videoHeight
                    videoHeight = element
                }

                recorder = AVRecorder(
                    true, 0, false, url, 30, 0, profile,
                    channels, sampleFormat, sampleRate,
                    object : ResolutionComputer {
                        // An optional resolutionComputer can replace the size, though it receives
                        // the unswapped camera size; non-positive results are logged and ignored.
                        // The result is written back into videoWidth and videoHeight, the same
                        // variables used below to size the encoder surface or ImageReader.
                        override fun computeResolution(codec: ResolutionComputer.Codec): Size {
                            resolutionComputer?.let {
                                val size = it.compute(cameraOutputWidth, cameraOutputHeight)
                                if (size.width > 0 && size.height > 0) {
                                    videoWidth = size.width
                                    videoHeight = size.height
                                } else {
                                    L.w(TAG, "resolutionComputer return a wrong size :$size")
                                }
                            }
                            val size: Size
                            // A surface codec takes the size as is. Any other codec caps the
                            // longer side at 1280 and keeps the ratio: 1080x1920 has factor 1.5
                            // and gives 720x1280. onLowQuality is reported for every non-surface
                            // codec, even when no scaling happened.
                            if (codec == ResolutionComputer.Codec.MEDIA_CODEC_SURFACE) {
                                size = Size(videoWidth, videoHeight)
                            } else {
                                if (videoHeight > videoWidth && videoHeight > 1280) {
                                    val factor = videoHeight.toFloat() / 1280.0f
                                    videoWidth = (videoWidth.toFloat() / factor).toInt()
                                    videoHeight = 1280
                                } else if (videoWidth > videoHeight && videoWidth > 1280) {
                                    val factor = videoWidth.toFloat() / 1280.0f
                                    videoHeight = (videoHeight.toFloat() / factor).toInt()
                                    videoWidth = 1280
                                }
                                size = Size(videoWidth, videoHeight)
                                callback?.onLowQuality(Size(videoWidth, videoHeight))
                            }
                            return size
                        }
                    }, this
                )

                audioProvider = recorder!!.audioProvider
                videoProvider = recorder?.videoProvider
                // With a SurfaceProvider the filter draws straight into the encoder's surface.
                // Otherwise it draws into an RGBA ImageReader holding three images, and
                // onImageAvailable converts each frame to YUV for the frame provider.
                when (videoProvider) {
                    is SurfaceProvider -> {
                        val surface = (videoProvider as SurfaceProvider?)?.surface
                        if (surface != null) {
                            filter?.registerSurface(surface, filterEncoderHandler)
                            filter?.onSurfaceChanged(surface, videoWidth, videoHeight)
                        }
                    }
                    else -> {
                        synchronized(this) {
                            // The reader thread is created once and reused across recordings; any
                            // previous ImageReader is closed before a new one is sized to the
                            // current video.
                            if (readerThread == null) {
                                readerThread = HandlerThread("reader_thread")
                                readerThread!!.start()
                            }
                            if (imageReader != null) {
                                imageReader?.close()
                            }
                            imageReader = ImageReader.newInstance(videoWidth, videoHeight, android.graphics.PixelFormat.RGBA_8888, 3)
                            imageReader?.setOnImageAvailableListener(this, Handler(readerThread!!.looper))
                        }
                        filter?.registerSurface(imageReader!!.surface, filterEncoderHandler)
                        filter?.onSurfaceChanged(imageReader!!.surface, videoWidth, videoHeight)
                    }
                }
                // Audio capture starts only after the video target is wired, so samples reach a
                // recorder that is ready.
                audioCollector?.start()
                return true
            } catch (e: Exception) {
                e.printStackTrace()
                // Partial startup is undone in the same order as stopRecord (audio, then
                // recorder), and recorder is cleared so isRecording is false and a retry is
                // possible.
                callback?.onRecordError(RuntimeException("fail to init recorder:${e.message}"))
                audioCollector?.stop()
                recorder?.finish()
                recorder = null
            }
            return false
        }
    }


    /**
     * Returns the URL of the recording it finished, or null when there was no recorder; audio is
     * stopped either way. The encoder surface or ImageReader is unregistered from the filter
     * before finish, so the filter stops drawing into the target that finish ends.
     */
    fun stopRecord(): String? {
        synchronized(this) {
            val url = recorder?.url
            audioCollector?.stop()
            if (videoProvider != null) {
                when (videoProvider) {
                    is SurfaceProvider -> {
                        val surface = (videoProvider as SurfaceProvider?)?.surface
                        if (surface != null) {
                            filter?.unregisterSurface(surface)
                        }
                    }
                    else -> {
                        synchronized(this) {
                            imageReader?.let {
                                filter?.unregisterSurface(it.surface)
                                it.close()
                                imageReader = null
                            }
                        }
                    }
                }
            }
            recorder?.finish()
            recorder = null
            return url
        }

    }

    /**
     * 音频采集初始化回调
     * 关于以下变量的解释参考 ffmpeg 中的解释
     * @param audioFormat Int
     * @param sampleRate Int
     * @param channel Int
     */
    override fun onAudioCollectorInit(audioFormat: Int, sampleRate: Int, channel: Int) {
        // Only 8-bit, float and 16-bit PCM map to a sample format; anything else leaves
        // SAMPLE_FORMAT_NONE, which keeps startRecord from succeeding.
        this.sampleFormat = when (audioFormat) {
            AudioFormat.ENCODING_PCM_8BIT -> SampleFormat.SAMPLE_FMT_U8
            AudioFormat.ENCODING_PCM_FLOAT -> SampleFormat.SAMPLE_FMT_FLT
            AudioFormat.ENCODING_PCM_16BIT -> SampleFormat.SAMPLE_FMT_S16
            else -> SampleFormat.SAMPLE_FORMAT_NONE
        }
        this.sampleRate = sampleRate
        channels = channel
    }

    override fun onAudioCollectorError(e: Exception) {
        L.e(TAG, "onAudioCollectorError", e)
        callback?.onAudioInitializeError(e)
    }

    /**
     * Each callback hands one buffer of len bytes as a single plane. Before startRecord, or with a
     * provider that is not a FrameProvider, samples are dropped.
     */
    override fun onSamplesReady(data: ByteBuffer, len: Int) {
        (audioProvider as? FrameProvider)?.provideAudioData(arrayOf(data), intArrayOf(len), 1)
    }

    override fun onEvent(type: Int, level: Int, code: Int, desc: String?, param: Any?) {
        // Level 6 events become a record error carrying desc; level 4 with code -30002 reports
        // success with the current URL. All events are logged.
        if (level == 6) {
            callback?.onRecordError(RuntimeException(desc))
        }
        if (level == 4 && code == -30002) {
            callback?.onRecordSuccess(recorder?.url)
        }
        L.d(TAG, "onEvent----code=$code,desc=$desc")
    }

    override fun accept(t: SurfaceRequest.Result?) {
        var error: Exception? = null
        // Only cancelled, invalid and already-provided results become camera errors; any other
        // result code, or a null result, is ignored.
        when (t?.resultCode) {
            SurfaceRequest.Result.RESULT_REQUEST_CANCELLED -> {
                error = RuntimeException("REQUEST_CANCELLED")
            }
            SurfaceRequest.Result.RESULT_INVALID_SURFACE -> {
                error = RuntimeException("INVALID_SURFACE")
            }
            SurfaceRequest.Result.RESULT_SURFACE_ALREADY_PROVIDED -> {
                error = RuntimeException("SURFACE_ALREADY_PROVIDED")
            }
        }
        if (error != null) {
            callback?.onCameraError(error)
        }
    }

    override fun analyze(image: ImageProxy) {
        // The first frame after setup compares the analysis aspect ratio with the preview crop.
        // For example, 160x90 gives 1.78 and 1280x960 gives 1.33, so the 0.45 gap is over 0.1 and
        // is logged. A zero preview height gives a float infinity or NaN instead of an exception.
        if (rationCheckFlag == 0) {
            //检查比例
            val disLevel = image.width.toFloat() / image.height.toFloat()
            val prevLevel = cameraOutputWidth.toFloat() / cameraOutputHeight.toFloat()
            if (abs(disLevel - prevLevel) > 0.1) {
                L.w(TAG, "face detector src resolution is ${image.width}x${image.height},but preview resolution is $cameraOutputWidth" +
                        "x$cameraOutputHeight")
            }
        }
        rationCheckFlag++
        val yData = image.planes[0]
        // Only the Y plane is passed to detection, with the frame's rotation. The points are then
        // scaled from analysis size to display size, so the display size must be set through
        // onSurfaceChanged for the overlay to line up.
        val face = FaceDetector.detect(yData.buffer, image.width, image.height, image.imageInfo.rotationDegrees)
        FaceDetector.scale(face, image.width, image.height, displayWidth, displayHeight)
        filter?.setFacePoint(face)
        // Closing the proxy lets CameraX deliver the next frame; with KEEP_ONLY_LATEST an unclosed
        // image stalls analysis.
        image.close()
    }

    ///// =================== api =======================
    fun onSurfaceCreated(surface: Surface) {
        // Stored even when the filter is null, so onCreate can register it later.
        displaySurface = surface
        filter?.registerSurface(displaySurface!!, filterDisplayHandler, null)
    }

    fun onSurfaceChanged(surface: Surface, width: Int, height: Int) {
        filter?.onSurfaceChanged(surface, width, height)
        // The display size is kept for face-point scaling and for a later registration in
        // onCreate.
        displayWidth = width
        displayHeight = height
    }

    fun onSurfaceDestroy(surface: Surface) {
        // Clearing the field stops onCreate from registering a surface that no longer exists.
        displaySurface = null
        filter?.unregisterSurface(surface)
    }

    /**
     * Each setter is a no-op while no filter exists.
     */
    fun setWhiteningLevel(level: Float) { filter?.setFlyLevel(FlyParam.FLY_WHITENING, level) }
    fun setFaceLiftLevel(level: Float) { filter?.setFlyLevel(FlyParam.FLY_FACE_LIFT, level) }
    fun setEyeEnlargeLevel(level: Float) { filter?.setFlyLevel(FlyParam.FLY_EYE_ENLARGE, level) }
    fun setBufferingLevel(level: Float) { filter?.setFlyLevel(FlyParam.FLY_BUFFERING, level) }

    fun getWhiteningLevel(): Float {
        // -1 signals that no filter exists, not a level.
        return filter?.getFlyLevel(FlyParam.FLY_WHITENING) ?: -1f
    }

    fun getFaceLiftLevel(): Float {
        return filter?.getFlyLevel(FlyParam.FLY_FACE_LIFT) ?: -1f
    }

    fun getEyeEnlargeLevel(): Float {
        return filter?.getFlyLevel(FlyParam.FLY_EYE_ENLARGE) ?: -1f
    }

    fun getBufferingLevel(): Float {
        return filter?.getFlyLevel(FlyParam.FLY_BUFFERING) ?: -1f
    }

    @OnLifecycleEvent(value = Lifecycle.Event.ON_STOP)
    private fun onStop() {
        // Recording ends whenever the owner stops, so it does not continue in the background.
        stopRecord()
    }

    @OnLifecycleEvent(value = Lifecycle.Event.ON_DESTROY)
    private fun onDestroy() {
        // The camera observer is detached first so state changes cannot call back during teardown.
        // Recording is stopped while the filter and threads are still alive. Reading
        // audioCollector here creates it if it was never used.
        if (surfaceRequest != null) {
            surfaceRequest?.camera?.cameraState?.removeObserver(this)
        }
        stopRecord()
        onDetach()
        audioCollector?.release()
        filter?.release()
        filterEncoderThread.quit()
        filterDisplayThread.quit()
        readerThread?.quit()
    }

    override fun onImageAvailable(reader: ImageReader?) {
        // Runs on reader_thread for each frame the filter rendered. The RGBA row stride is passed
        // because rows can be padded past width times 4.
        reader?.let { r ->
            val image = r.acquireNextImage()
            // NV12 uses a luma buffer and a second buffer of width*height, with strides width and
            // width. The planar path uses luma plus two buffers of width*height/2, with strides
            // width and width/2. For 720x1280 that is 921600 bytes for luma and 460800 for each
            // chroma buffer.
            if (videoProvider != null && videoProvider!!.supportedFormat == PixelFormat.PIX_FMT_NV12.code) {
                if (buffers[0] == null) {
                    buffers[0] = ByteBuffer.allocateDirect(image.width * image.height)
                } else if (buffers[0]!!.capacity() < image.width * image.height) {
                    buffers[0] = ByteBuffer.allocateDirect(image.width * image.height)
                }
                if (buffers[1] == null) {
                    buffers[1] = ByteBuffer.allocateDirect(image.width * image.height)
                } else if (buffers[1]!!.capacity() < image.width * image.height) {
                    buffers[1] = ByteBuffer.allocateDirect(image.width * image.height)
                }
                YUVConvert.RGBAToNV12Planar(
                    image.width,
                    image.height,
                    image.planes[0].rowStride,
                    image.planes[0].buffer,
                    buffers[0],
                    buffers[1]
                )
                (videoProvider as FrameProvider).provideVideoData(buffers, intArrayOf(image.width, image.width), 2)
            } else {
                if (buffers[0] == null) {
                    buffers[0] = ByteBuffer.allocateDirect(image.width * image.height)
                } else if (buffers[0]!!.capacity() < image.width * image.height) {
                    buffers[0] = ByteBuffer.allocateDirect(image.width * image.height)
                }
                if (buffers[1] == null) {
                    buffers[1] = ByteBuffer.allocateDirect(image.width * image.height / 2)
                } else if (buffers[1]!!.capacity() < image.width * image.height / 2) {
                    buffers[1] = ByteBuffer.allocateDirect(image.width * image.height / 2)
                }
                if (buffers[2] == null) {
                    buffers[2] = ByteBuffer.allocateDirect(image.width * image.height / 2)
                } else if (buffers[2]!!.capacity() < image.width * image.height / 2) {
                    buffers[2] = ByteBuffer.allocateDirect(image.width * image.height / 2)
                }
                YUVConvert.RGBAToYUV420Planar(
                    image.width,
                    image.height,
                    image.planes[0].rowStride,
                    image.planes[0].buffer,
                    buffers[0],
                    buffers[1],
                    buffers[2]
                )
                (videoProvider as FrameProvider).provideVideoData(buffers, intArrayOf(image.width, image.width / 2, image.width / 2), 3)
            }
            // The reader holds at most three images, so each one must be closed or
            // acquireNextImage fails once three are outstanding.
            image.close()
        }

    }

}
