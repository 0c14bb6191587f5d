/*
 * Acts as a WebRTC video capturer backed by a CameraX-driven BeautyRecorder. WebRTC's initialize,
 * startCapture, stopCapture and dispose calls each post their work to the main DispatchQueue,
 * where the class moves its own LifecycleRegistry through created, resumed, stopped and destroyed;
 * the recorder is built with this object. When the recorder reports the camera opened, the class
 * hands it a Surface over the SurfaceTextureHelper's texture and registers itself as the sink, so
 * drawn frames return through onFrame to the CapturerObserver. The class also takes WebRTC audio
 * samples and the recorder's callbacks, relaying recording events to an optional RecorderCallback.
 * initialize must run before startCapture, which reads the provider future that initialize sets.
 */
package com.velrito.webrtc_extension

import android.content.Context
import android.content.Context.CAMERA_SERVICE
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.util.Size
import android.view.Surface
import androidx.camera.core.CameraSelector
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.google.common.util.concurrent.ListenableFuture
import com.velrito.recorder.BeautyRecorder
import com.velrito.recorder.RecorderCallback
import com.velrito.recorder.defaultFilterFactory
import com.velrito.witty.common.util.DispatchQueue
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import org.webrtc.CameraVideoCapturer
import org.webrtc.CameraVideoCapturer.CameraEventsHandler
import org.webrtc.CameraVideoCapturer.CameraSwitchHandler
import org.webrtc.CapturerObserver
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoFrame
import org.webrtc.VideoSink
import org.webrtc.audio.JavaAudioDeviceModule.AudioSamples
import org.webrtc.audio.JavaAudioDeviceModule.SamplesReadyCallback

/**
 * 使用CameraX代替RTC的默认视频采集器
 */
class CameraXCapture(
    private val context: Context,
    private var currentCameraId: String,
    private val handler: CameraEventsHandler?,
    private val recordProfile: Float = 0.4f,
) : CameraVideoCapturer, LifecycleOwner, SamplesReadyCallback, RecorderCallback, VideoSink {

    companion object {
        private val TAG = CameraXCapture::class.java.simpleName
    }

    private var cameraManager: CameraManager = context.getSystemService(CAMERA_SERVICE) as CameraManager
    /**
     * Kept as a Lazy so the audio callback can test isInitialized without forcing construction;
     * the recorder reports its events back to this object.
     */
    private val recorderLazy = lazy {
        BeautyRecorder(context, this, defaultFilterFactory, recordProfile, RtcAudioCollectorFactory()).apply {
            callback = this@CameraXCapture
        }
    }
    private val recorder by recorderLazy
    /**
     * A snapshot of camera IDs taken at construction; switchCamera validates names against it and
     * cycles through it in this order.
     */
    private val cameraList = cameraManager.cameraIdList
    /**
     * Set on main by initialize. If startCapture runs first, reading it throws, and startCapture's
     * catch reports that as a camera error.
     */
    private lateinit var cameraProviderFuture: ListenableFuture<ProcessCameraProvider>
    private lateinit var selector: CameraSelector
    private val lifecycleRegistry = LifecycleRegistry(this)
    private var textureHelper: SurfaceTextureHelper? = null
    private var observer: CapturerObserver? = null
    private var surface: Surface? = null

    private var width = 0
    private var height = 0
    private var fps = 0
    /**
     * Set by onRecordError and cleared by startRecord, so stopRecord can drop the path of a failed
     * recording.
     */
    private var isErrorOccur = false

    private var recordCallback: RecorderCallback? = null

    /**
     * The recorder stores all four beauty levels, so reading or writing any of them builds the
     * recorder if it does not exist yet.
     */
    var whiteningLevel: Float
        get() = recorder.getWhiteningLevel()
        set(level) {
            recorder.setWhiteningLevel(level)
        }

    var faceLiftLevel: Float
        get() = recorder.getFaceLiftLevel()
        set(level) {
            recorder.setFaceLiftLevel(level)
        }
    var eyeEnlargeLevel: Float
        get() = recorder.getEyeEnlargeLevel()
        set(level) {
            recorder.setEyeEnlargeLevel(level)
        }
    var bufferingLevel: Float
        get() = recorder.getBufferingLevel()
        set(level) {
            recorder.setBufferingLevel(level)
        }

    /**
     * Throws if the camera reports no LENS_FACING; any facing other than front is treated as back.
     */
    private fun isFrontCamera(cameraId: String): Boolean {
        val cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId)
        return cameraCharacteristics[CameraCharacteristics.LENS_FACING]!! == CameraCharacteristics.LENS_FACING_FRONT
    }

    override fun initialize(textureHelper: SurfaceTextureHelper?, context: Context, observer: CapturerObserver?) {
        DispatchQueue.main.post(object : Runnable {
            override fun run() {
                this@CameraXCapture.textureHelper = textureHelper
                this@CameraXCapture.observer = observer

                // A repeated initialize only replaces the helper and observer; the provider future
                // is requested once.
                if (lifecycle.currentState >= Lifecycle.State.CREATED)
                    return

                lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
                cameraProviderFuture = ProcessCameraProvider.getInstance(
                    context
                )
            }
        })
    }

    override fun startCapture(width: Int, height: Int, fps: Int) {


        DispatchQueue.main.post(object : Runnable {
            override fun run() {
                // From CREATED this moves to RESUMED. A repeat while already resumed leaves the
                // state alone, but the camera is still set up again below.
                lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
                // Re-armed on every start or switch so the next frame fires onFirstFrameAvailable
                // again.
                firstFrameFlag = true
                try {
                    selector = buildCameraSelector()
                    this@CameraXCapture.width = width
                    this@CameraXCapture.height = height
                    this@CameraXCapture.fps = fps

                    // Blocks the main thread for up to one second waiting for the provider. A
                    // timeout or failure goes to the catch, so onCameraOpening is sent only after
                    // setup returns.
                    recorder.setup(
                        selector,
                        cameraProviderFuture.get(1000, TimeUnit.MILLISECONDS),
                        width,
                        height
                    )
                    handler?.onCameraOpening(currentCameraId)
                } catch (e: Exception) {
                    handler?.onCameraError("fail to open camera")
                }
            }
        })
    }

    /**
     * Only the facing of currentCameraId is kept, so two cameras with the same facing select the
     * same lens.
     */
    private fun buildCameraSelector(): CameraSelector {
        return CameraSelector.Builder()
            .requireLensFacing(
                if (isFrontCamera(currentCameraId)) CameraSelector.LENS_FACING_FRONT else CameraSelector.LENS_FACING_BACK
            ).build()
    }

    override fun stopCapture() {

        // Only a resumed capture is stopped; the state is read and ON_STOP is applied on main.
        DispatchQueue.main.post(object : Runnable {
            override fun run() {
                if (lifecycleRegistry.currentState != Lifecycle.State.RESUMED)
                    return

                lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)

                handler?.onCameraDisconnected()
                handler?.onCameraClosed()
                observer?.onCapturerStopped()
            }
        })
        // Called directly on the caller's thread rather than in the posted block, so it runs
        // whatever the lifecycle state is.
        textureHelper?.stopListening()
    }

    override fun changeCaptureFormat(width: Int, height: Int, fps: Int) {
        // Restarts only when a value differs. For example, 1280x720 at 30 after 1280x720 at 30
        // does nothing, while 1280x720 at 15 restarts. startCapture only posts, so the catch
        // covers just the post.
        if (this.width != width || this.height != height || this.fps != fps) {
            try {
                startCapture(width, height, fps)
            } catch (e: Exception) {
                handler?.onCameraError("fail to open camera")
            }
        }
    }

    override fun dispose() {
        // stopCapture's block is posted first, so on main the stop and its callbacks run before
        // ON_DESTROY and the surface release.
        stopCapture()
        DispatchQueue.main.post(object : Runnable {
            override fun run() {
                lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
                surface?.release()
                surface = null
            }
        })
    }

    override fun isScreencast(): Boolean = false

    override fun switchCamera(handler: CameraSwitchHandler?) {
        // With IDs ["0", "1"] and current "1", idx becomes 2 and 2 % 2 picks "0". A current ID
        // missing from the list makes this a silent no-op.
        var idx = cameraList.indexOf(currentCameraId)
        if (idx >= 0) {
            switchCamera(handler, cameraList[++idx % cameraList.size])
        }

    }

    override fun switchCamera(handler: CameraSwitchHandler?, cameraName: String?) {

        // A null name, the current camera, or an unknown ID is reported as a switch error and
        // changes nothing.
        if (cameraName == null || cameraName == currentCameraId || !cameraList.contains(cameraName)) {
            handler?.onCameraSwitchError("Camera switch ignored")
            return
        }

        currentCameraId = cameraName!!

        // startCapture only posts the restart, so onCameraSwitchDone fires before the new camera
        // has actually opened.
        startCapture(width, height, fps)
        handler?.onCameraSwitchDone(isFrontCamera(cameraName))
    }

    override val lifecycle: Lifecycle
        get() = lifecycleRegistry

    fun startRecord(url: String) {
        isErrorOccur = false
        recorder.startRecord(url)
    }

    fun stopRecord(): String? {
        // The recorder is stopped either way; the path is returned only if no onRecordError
        // arrived since startRecord.
        val path = recorder.stopRecord()
        if (isErrorOccur)
            return null
        return path
    }

    override fun onWebRtcAudioRecordSamplesReady(sample: AudioSamples?) {
        // Samples arrive on the audio thread; only a recorder already built (on main) takes them.
        if (!recorderLazy.isInitialized()) return
        // Samples are forwarded only when the recorder's audio collector is a
        // SamplesReadyCallback; otherwise they are dropped.
        sample?.let {
            (recorder.audioCollector as? SamplesReadyCallback)?.onWebRtcAudioRecordSamplesReady(it)
        }
    }

    fun setRecorderCallback(callback: RecorderCallback) {
        recordCallback = callback
    }

    /**
     * A camera failure goes to three listeners: the record callback, the observer as a failed
     * start, and the events handler.
     */
    override fun onCameraError(e: Throwable) {
        recordCallback?.onCameraError(e)
        observer?.onCapturerStarted(false)
        handler?.onCameraError(e.message)
    }

    override fun onCameraOpened() {
        recordCallback?.onCameraOpened()
        this.observer?.onCapturerStarted(true)
        // Without a texture helper, the observer is told capture started, but no surface is made
        // and no frames are delivered.
        textureHelper?.let { helper ->
            var cameraWidth = this.width;
            var cameraHeight = this.height
            // A 90 or 270 degree output rotation swaps the sides, so a 1280x720 request gives a
            // 720x1280 texture.
            if (abs(recorder.cameraOutputRotation) == 90 || abs(recorder.cameraOutputRotation) == 270) {
                cameraWidth = this.height
                cameraHeight = this.width
            }
            helper.setTextureSize(cameraWidth, cameraHeight)
            // The surface is created once and reused across reopenings until dispose releases it;
            // only the first opening calls onSurfaceCreated.
            if (surface == null) {
                surface = Surface(helper.surfaceTexture)
                surface!!.let {
                    recorder.onSurfaceCreated(it)
                }
            }
            recorder.onSurfaceChanged(surface!!, cameraWidth, cameraHeight)
            // Any earlier listener is removed before this object registers as the sink for the
            // texture's frames.
            helper.stopListening()
            helper.startListening(this)
        }
    }

    override fun onCameraClosed() {
        handler?.onCameraClosed()
    }

    override fun onAudioInitializeError(e: Throwable) {
        recordCallback?.onAudioInitializeError(e)
    }

    override fun onRecordSuccess(path: String?) {
        recordCallback?.onRecordSuccess(path)
    }

    override fun onRecordError(e: Throwable) {
        // Marks the recording as failed so that stopRecord returns null.
        isErrorOccur = true
        recordCallback?.onRecordError(e)
    }

    override fun onLowQuality(size: Size) {
        recordCallback?.onLowQuality(size)
    }

    /**
     * Read and cleared only in onFrame, and re-armed by startCapture.
     */
    private var firstFrameFlag = true
    override fun onFrame(frame: VideoFrame?) {
        if (firstFrameFlag) {
            firstFrameFlag = false
            handler?.onFirstFrameAvailable()
        }
        // Every frame, including the first, goes to the observer, which stays null until
        // initialize's posted block runs.
        observer?.onFrameCaptured(frame)

    }
}
