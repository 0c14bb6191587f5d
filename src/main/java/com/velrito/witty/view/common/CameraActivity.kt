/*
 * Records short videos with a camera preview and beauty controls, or picks one from the gallery,
 * then plays it back for confirmation before passing its path on. Callers start it through the
 * companion launchers. Their extras (durations, lens, gallery option and, for moments, a Type) are
 * read in onCreate and written back in onSaveInstanceState under the same keys. After permissions
 * are granted, startCamera binds the lazily built BeautyRecorder to CameraX, and the video button
 * drives startRecording and stopRecording. The recorder reports back through RecorderCallback,
 * which either opens the looping preview or resets the capture UI. The isRecoding and
 * isPreviewVideo flags and the duration counter are the shared state that decides what each button
 * and lifecycle step does.
 */
package com.velrito.witty.view.common

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Size
import android.view.Gravity
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.camera.core.CameraSelector
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.listener.OnResultCallbackListener
import com.velrito.recorder.BeautyRecorder
import com.velrito.recorder.RecorderCallback
import com.velrito.recorder.defaultFilterFactory
import com.velrito.witty.R
import com.velrito.witty.common.Event
import com.velrito.witty.common.GlideEngine
import com.velrito.witty.common.ext.getStatusBarHeight
import com.velrito.witty.common.ext.gone
import com.velrito.witty.common.ext.invisible
import com.velrito.witty.common.ext.launchAppSettings
import com.velrito.witty.common.ext.padding
import com.velrito.witty.common.ext.runMain
import com.velrito.witty.common.ext.statusBarHeight
import com.velrito.witty.common.ext.tempPathForExt
import com.velrito.witty.common.ext.toast
import com.velrito.witty.common.ext.visible
import com.velrito.witty.view.base.BaseActivity
import com.velrito.witty.view.dialog.Beauty2Picker
import com.velrito.witty.view.dialog.CustomDialog
import com.velrito.witty.widget.TitleBar
import com.velrito.witty.widget.WittyButton
import com.velrito.witty.widget.video.ExoVideoPlayer
import com.velrito.witty.widget.video.MediaPlayListenerAdapter

import java.io.File
import java.util.Timer
import java.util.TimerTask

import kotlin.math.ceil
import kotlin.properties.Delegates

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class CameraActivity : BaseActivity(), SurfaceHolder.Callback, RecorderCallback {
    companion object {
        /**
         * Capture heights in pixels; startCamera turns each one into a width with
         * VIDEO_RESOLUTION_RATIO.
         */
        const val RESOLUTION__1080P = 1080
        const val RESOLUTION_720P = 720
        /**
         * Width over height, about 1.778; after ceil, 720 gives 1280 and 1080 gives 1920.
         */
        const val VIDEO_RESOLUTION_RATIO = 16 / 9.0
        /**
         * Key of the recorded or chosen file path in the result intent that onClickOk returns.
         */
        const val RESULT_EXTRA_PATH = "result_extra_path"
        /**
         * These keys serve both the launch intent and the saved instance state bundle, so a
         * restored activity reads its settings the same way a new one does.
         */
        private const val EXTRA_MIN_DURATION = "extra_min_duration"
        private const val EXTRA_MAX_DURATION = "extra_max_duration"
        private const val EXTRA_TYPE = "extra_type"
        private const val EXTRA_DEFAULT_FRONT_CAMERA = "extra_default_front_camera"
        private const val EXTRA_ALLOW_CHOOSE_FROM_GALLERY = "extra_allow_choose_from_gallery"

        /**
         * Durations are in milliseconds: 10 seconds minimum and 5 minutes maximum by default.
         */
        private const val DEFAULT_MIN_DURATION = 10 * 1000
        private const val DEFAULT_MAX_DURATION = 5 * 60 * 1000
        private const val DEFAULT_ALLOW_CHOOSE_FROM_GALLERY = true

        private const val TAG = "CameraActivity"

        /**
         * Starts capture for a result delivered to the activity with requestCode. No EXTRA_TYPE is
         * put, so type stays null and onClickOk returns the path through setResult.
         */
        fun launch(
            activity: Activity,
            requestCode: Int,
            minDuration: Int = DEFAULT_MIN_DURATION,
            maxDuration: Int = DEFAULT_MAX_DURATION,
            defaultFrontCamera: Boolean = false,
            allowChooseFromGallery: Boolean = DEFAULT_ALLOW_CHOOSE_FROM_GALLERY
        ) {
            val intent = Intent(activity, CameraActivity::class.java)
            intent.putExtra(EXTRA_MAX_DURATION, maxDuration)
            intent.putExtra(EXTRA_MIN_DURATION, minDuration)
            intent.putExtra(EXTRA_DEFAULT_FRONT_CAMERA, defaultFrontCamera)
            intent.putExtra(EXTRA_ALLOW_CHOOSE_FROM_GALLERY, allowChooseFromGallery)
            activity.startActivityForResult(intent, requestCode)
        }

        /**
         * Uses the same extras as the activity variant, but the result goes to the fragment's
         * onActivityResult. requireContext throws if the fragment is not attached.
         */
        fun launch(
            fragment: Fragment,
            requestCode: Int,
            minDuration: Int = DEFAULT_MIN_DURATION,
            maxDuration: Int = DEFAULT_MAX_DURATION,
            defaultFrontCamera: Boolean = false,
            allowChooseFromGallery: Boolean = DEFAULT_ALLOW_CHOOSE_FROM_GALLERY
        ) {
            val intent = Intent(fragment.requireContext(), CameraActivity::class.java)
            intent.putExtra(EXTRA_MAX_DURATION, maxDuration)
            intent.putExtra(EXTRA_MIN_DURATION, minDuration)
            intent.putExtra(EXTRA_DEFAULT_FRONT_CAMERA, defaultFrontCamera)
            intent.putExtra(EXTRA_ALLOW_CHOOSE_FROM_GALLERY, allowChooseFromGallery)
            fragment.startActivityForResult(intent, requestCode)
        }

        /**
         * Starts without a request code, so no result comes back. The PUBLISH_MOMENT type makes
         * onClickOk forward to ThumbnailActivity, and this screen then closes only when the
         * publish success event arrives in onEventBus.
         */
        fun launchForPublishMoment(
            context: Context,
            minDuration: Int = DEFAULT_MIN_DURATION,
            maxDuration: Int = DEFAULT_MAX_DURATION,
            defaultFrontCamera: Boolean = false,
            allowChooseFromGallery: Boolean = DEFAULT_ALLOW_CHOOSE_FROM_GALLERY
        ) {
            val intent = Intent(context, CameraActivity::class.java)
            intent.putExtra(EXTRA_TYPE, Type.PUBLISH_MOMENT)
            intent.putExtra(EXTRA_MAX_DURATION, maxDuration)
            intent.putExtra(EXTRA_MIN_DURATION, minDuration)
            intent.putExtra(EXTRA_DEFAULT_FRONT_CAMERA, defaultFrontCamera)
            intent.putExtra(EXTRA_ALLOW_CHOOSE_FROM_GALLERY, allowChooseFromGallery)
            context.startActivity(intent)
        }
    }

    /**
     * Built on the first call to showBeautyPicker and reused afterwards, so its slider listener is
     * attached only once.
     */
    lateinit var beauty2Picker: Beauty2Picker

    /**
     * Recorded time in milliseconds, counted by the timer in 100 ms steps rather than read from
     * the recorder; onRecordSuccess compares it with minDuration.
     */
    var duration: Long = 0
    private var isPreviewVideo = false
    private var isRecoding = false
    private var timer: Timer? = null
    private var type: Type? = null
    private var videoPath: String? = null
    /**
     * Holds the future from getInstance. startCamera adds a listener to it each time it runs, and
     * a listener added to an already completed future runs at once on the given executor.
     */
    private val cameraProvider by lazy {
        ProcessCameraProvider.getInstance(
            this
        )
    }
    /**
     * Created on first access, which may come from a surface callback before permissions are
     * granted. Setting callback to this routes record and camera events back into this activity.
     */
    private val videoCapture by lazy {
        val videoCapture = BeautyRecorder(this, this, defaultFilterFactory, 0.5f, null)
        videoCapture.callback = this
        videoCapture
    }

    var lensFacing = CameraSelector.LENS_FACING_BACK
    private var minDuration = DEFAULT_MIN_DURATION
    var maxDuration = DEFAULT_MAX_DURATION
    private var allowChooseFromGallery = DEFAULT_ALLOW_CHOOSE_FROM_GALLERY
    /**
     * Every assignment, including false, rewrites lensFacing, so the value read in onCreate picks
     * the lens before startCamera runs.
     */
    private var defaultFrontCamera by Delegates.observable(false) { _, _, value ->
        lensFacing = if (value) CameraSelector.LENS_FACING_FRONT else CameraSelector.LENS_FACING_BACK
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camera)
        // A saved state takes precedence over the intent. getInt and getBoolean return a value
        // even for a missing key, so the intent and default fallbacks apply only when
        // savedInstanceState is null. Only type can still fall back with a saved state present,
        // since its cast can yield null.
        type = savedInstanceState?.run { getSerializable(EXTRA_TYPE) as? Type }
            ?: intent?.run { getSerializableExtra(EXTRA_TYPE) as? Type }
        minDuration = savedInstanceState?.run { getInt(EXTRA_MIN_DURATION) }
            ?: intent?.run { getIntExtra(EXTRA_MIN_DURATION, DEFAULT_MIN_DURATION) }
                ?: DEFAULT_MIN_DURATION
        maxDuration = savedInstanceState?.run { getInt(EXTRA_MAX_DURATION) }
            ?: intent?.run { getIntExtra(EXTRA_MAX_DURATION, DEFAULT_MAX_DURATION) }
                ?: DEFAULT_MAX_DURATION
        defaultFrontCamera = savedInstanceState?.run { getBoolean(EXTRA_DEFAULT_FRONT_CAMERA) }
            ?: intent?.run { getBooleanExtra(EXTRA_DEFAULT_FRONT_CAMERA, false) }
                ?: false
        allowChooseFromGallery =
            savedInstanceState?.run { getBoolean(EXTRA_ALLOW_CHOOSE_FROM_GALLERY) }
                ?: intent?.run {
                    getBooleanExtra(
                        EXTRA_ALLOW_CHOOSE_FROM_GALLERY, DEFAULT_ALLOW_CHOOSE_FROM_GALLERY
                    )
                }
                ?: DEFAULT_ALLOW_CHOOSE_FROM_GALLERY

        val previewView = findViewById<SurfaceView>(R.id.previewView)
        // Registered before the permission check, so surface events reach the recorder whether or
        // not the camera has been bound yet.
        previewView.holder.addCallback(this)

        initView()
        // Listeners, camera binding and the EventBus subscription all wait for granted
        // permissions; if the user cancels the dialog, the activity finishes without any of them.
        checkPermissions(callBack = {
            initListener()
            startCamera()
            EventBus.getDefault().register(this)
        })
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable(EXTRA_TYPE, type)
        outState.putInt(EXTRA_MIN_DURATION, minDuration)
        outState.putInt(EXTRA_MAX_DURATION, maxDuration)
        outState.putBoolean(EXTRA_DEFAULT_FRONT_CAMERA, defaultFrontCamera)
        outState.putBoolean(EXTRA_ALLOW_CHOOSE_FROM_GALLERY, allowChooseFromGallery)
    }

    /**
     * Requests camera, storage and audio permission in one call and runs callBack only when
     * granted is true. On denial a dialog offers two paths. With the never-ask-again flag set, it
     * opens app settings and finishes. Otherwise it requests again with the same callBack, which
     * can repeat for as long as the user keeps denying.
     */
    internal fun checkPermissions(callBack: (() -> Unit)? = null) {
        requestPermissions(
            arrayOf(
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO
            )
        ) { granted, neverAgainChecked ->
            if (granted) {
                callBack?.invoke()
            } else {
                CustomDialog(this, false)
                    .setMessage(
                        """
                    当前状态无法拍摄，请尝试以下方案解决：
                    1、未开启拍摄所需权限：在设置应用权限中允许使用相机、录音和存储权限
                    2、摄像头被其他应用占用，请关闭其他应用程序或重启手机
                    """.trimIndent(), Gravity.START
                    )
                    .setConfirmListener("设置权限") {
                        if (neverAgainChecked) {
                            launchAppSettings()
                            finish()
                        } else {
                            checkPermissions(callBack)
                        }
                    }
                    .setCancelListener("取消") {
                        finish()
                    }
                    .show()
            }
        }
    }

    private fun initView() {
        fullscreen(false)
        val titleBar = findViewById<TitleBar>(R.id.title_bar)
        titleBar.padding(top = statusBarHeight)

        val chooseLayout = findViewById<LinearLayout>(R.id.chose_layout)
        // GONE rather than invisible, so the gallery entry takes no space when choosing from the
        // gallery is disabled; the record callbacks reapply the same rule after each recording.
        chooseLayout.visibility = if (allowChooseFromGallery) View.VISIBLE else View.GONE
    }

    private fun initListener() {
        findViewById<TitleBar>(R.id.title_bar)
            .setLeftClickListener {
                finish()
            }

        val videoPlayer = findViewById<ExoVideoPlayer>(R.id.video_player)
        videoPlayer.setOnClickListener {
        }

        val videoBtn = findViewById<WittyButton>(R.id.btn_video)
        videoBtn.setOnClickListener {
            // Taps are ignored during playback preview; otherwise each tap toggles between
            // starting and stopping, based on isRecoding.
            if (!isPreviewVideo) {
                if (isRecoding) {
                    stopRecording()
                } else {
                    startRecording()
                }
            }
        }

        findViewById<ImageView>(R.id.iv_close)
            .setOnClickListener {
                // Leaves preview and returns to capture mode; videoPath keeps its old value until
                // the next preview replaces it.
                if (isPreviewVideo) {
                    if (findViewById<ExoVideoPlayer>(R.id.video_player).isPlaying) {
                        findViewById<ExoVideoPlayer>(R.id.video_player).stop()
                    }
                    findViewById<ExoVideoPlayer>(R.id.video_player).gone()
                    findViewById<ImageView>(R.id.iv_ok).gone()
                    findViewById<ImageView>(R.id.iv_close).gone()
                    findViewById<WittyButton>(R.id.btn_video).visible()
                    isPreviewVideo = false
                    findViewById<WittyButton>(R.id.btn_video).text = "拍摄"
                }
            }

        findViewById<ImageView>(R.id.iv_ok)
            .setOnClickListener {
                onClickOk()
            }

        findViewById<LinearLayout>(R.id.chose_layout)
            .setOnClickListener {
                chooseVideo()
            }

        findViewById<TextView>(R.id.tv_camera_switch)
            .setOnClickListener {
                // Flips the lens and binds the camera again through startCamera; the capture
                // resolution follows the new lens.
                lensFacing = if (lensFacing == CameraSelector.LENS_FACING_BACK) CameraSelector.LENS_FACING_FRONT else CameraSelector.LENS_FACING_BACK
                startCamera()
            }
        findViewById<TextView>(R.id.tv_camera_filter)
            .setOnClickListener {
                // The filter, beautify and thin buttons open the same picker on tabs 0, 1 and 2.
                showBeautyPicker(0)
            }
        findViewById<TextView>(R.id.tv_camera_beautify)
            .setOnClickListener {
                showBeautyPicker(1)
            }
        findViewById<TextView>(R.id.tv_camera_thin)
            .setOnClickListener {
                showBeautyPicker(2)
            }
    }

    /**
     * Selects tab index and shows the picker, creating it on the first call. The slider listener
     * reads the selected tab each time the slider moves, so switching tabs inside the picker
     * redirects later changes.
     */
    private fun showBeautyPicker(index: Int) {
        if (this::beauty2Picker.isInitialized) {
            beauty2Picker.textAdapter.selectedIndex = index
            beauty2Picker.textAdapter.notifyDataSetChanged()
            beauty2Picker.show()
        } else {
            beauty2Picker = Beauty2Picker(this)
            beauty2Picker.seekPositionChangeListener = { position ->
                val progress = position.toFloat() / 100
                when (beauty2Picker.textAdapter.selectedIndex) {
                    0 -> videoCapture.setBufferingLevel(progress)
                    1 -> videoCapture.setWhiteningLevel(progress)
                    2 -> videoCapture.setFaceLiftLevel(progress)
                    3 -> videoCapture.setEyeEnlargeLevel(progress)
                }
            }
            beauty2Picker.textAdapter.selectedIndex = index
            beauty2Picker.textAdapter.notifyDataSetChanged()
            beauty2Picker.show()
        }
    }

    private fun startCamera() {
        val cameraProviderFuture = cameraProvider
        val executor = ContextCompat.getMainExecutor(this)
        cameraProviderFuture.addListener({
            val provider = this.cameraProvider.get()
            val selector = CameraSelector.Builder().requireLensFacing(lensFacing).build()
            // The front lens records at 1280x720 and the back lens at 1920x1080; setup receives
            // the width first, then the height.
            val resolution = if (lensFacing == CameraSelector.LENS_FACING_FRONT) {
                RESOLUTION_720P
            } else {
                RESOLUTION__1080P
            }
            videoCapture.setup(
                selector,
                provider,
                ceil(resolution * VIDEO_RESOLUTION_RATIO).toInt(),
                resolution
            )
        }, executor)
    }

    private fun startRecording() {
        duration = 0
        // Each recording gets a fresh temporary mp4 path. If startRecord returns false, nothing in
        // the UI or state changes.
        val file = File(tempPathForExt("mp4"))
        if (videoCapture.startRecord(file.absolutePath)) {
            findViewById<WittyButton>(R.id.btn_video).text = "停止"
            isRecoding = true
            findViewById<TitleBar>(R.id.title_bar).gone()
            findViewById<TextView>(R.id.tv_duration).visible()
            findViewById<LinearLayout>(R.id.chose_layout).gone()
            // Ticks every 100 ms from time zero on a timer thread. runMain moves each tick to the
            // main thread, so duration and the views change there. Each tick shows the current
            // value and then adds 100, so the first tick shows 0.0 and leaves duration at 100.
            timer = Timer().apply {
                schedule(object : TimerTask() {
                    override fun run() {
                        runMain {
                            // With the 5 minute default, the stop comes on the tick that finds
                            // duration at 300000, about 3000 ticks after the start.
                            if (duration >= maxDuration) {
                                stopRecording()
                            } else {
                                findViewById<TextView>(R.id.tv_duration).text = "${duration / 1000f}秒"
                                duration += 100
                            }
                        }
                    }
                }, 0, 100)
            }
        }
    }

    internal fun stopRecording() {
        // Safe to reach with no timer running; onStop calls this whether or not a recording is in
        // progress. isRecoding is reset by the recorder callback, not here. The timer stops before
        // the recorder, so no tick counts while the recorder finishes its file.
        timer?.cancel()
        timer = null
        videoCapture.stopRecord()
        findViewById<TitleBar>(R.id.title_bar).visible()
        findViewById<TextView>(R.id.tv_duration).gone()
    }

    /**
     * Switches to preview mode. isPreviewVideo makes the video button ignore taps and lets the
     * pause and resume hooks act on the player; the ok and close buttons appear.
     */
    private fun previewVideo(file: File) {
        videoPath = file.absolutePath
        findViewById<WittyButton>(R.id.btn_video).text = "完成"
        isRecoding = false
        isPreviewVideo = true
        findViewById<WittyButton>(R.id.btn_video).invisible()
        findViewById<ExoVideoPlayer>(R.id.video_player).visible()
        findViewById<ImageView>(R.id.iv_close).visible()
        findViewById<ImageView>(R.id.iv_ok).visible()

        findViewById<ExoVideoPlayer>(R.id.video_player).dataSource = Uri.parse(file.path)
        findViewById<ExoVideoPlayer>(R.id.video_player).start()
        // On completion the same source is set and started again, so the preview loops until it is
        // closed.
        findViewById<ExoVideoPlayer>(R.id.video_player).listener = object :
            MediaPlayListenerAdapter() {
            override fun onCompletion() {
                findViewById<ExoVideoPlayer>(R.id.video_player).dataSource = Uri.parse(file.path)
                findViewById<ExoVideoPlayer>(R.id.video_player).start()
            }
        }
    }

    /**
     * Opens the gallery for a single video within the duration bounds, converted to whole seconds
     * (10 and 300 with the defaults); integer division drops any fraction.
     */
    private fun chooseVideo() {
        PictureSelector.create(this)
            .openGallery(PictureMimeType.ofVideo())
            .imageEngine(GlideEngine.createGlideEngine())
            .selectionMode(PictureConfig.SINGLE)
            .isCamera(false)
            .videoMaxSecond(maxDuration / 1000)
            .videoMinSecond(minDuration / 1000)
            .queryMaxFileSize(10 * 1000f)
            .forResult(object : OnResultCallbackListener<LocalMedia> {
                override fun onResult(result: MutableList<LocalMedia>?) {
                    // Each returned item goes to previewVideo, so the last one decides videoPath;
                    // cancelling changes nothing.
                    result?.forEach {
                        previewVideo(File(it.realPath))
                    }
                }

                override fun onCancel() {
                }

            })
    }

    private fun onClickOk() {
        // For moments, the path goes to ThumbnailActivity and this activity stays open. For every
        // other type, including null, the path is returned as the result and the activity closes.
        if (type == Type.PUBLISH_MOMENT) {
            videoPath?.let {
                ThumbnailActivity.launchForPublishMoment(this, it)
            }
        } else {
            val intent = Intent()
            intent.putExtra(RESULT_EXTRA_PATH, videoPath)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        // Resume and pause touch the player only in preview mode; during capture these hooks do
        // nothing beyond the base class.
        if (isPreviewVideo) {
            if (findViewById<ExoVideoPlayer>(R.id.video_player).isPausing) {
                findViewById<ExoVideoPlayer>(R.id.video_player).start()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        if (isPreviewVideo) {
            if (findViewById<ExoVideoPlayer>(R.id.video_player).isPlaying) {
                findViewById<ExoVideoPlayer>(R.id.video_player).pause()
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // Ends any recording and its timer when the activity is no longer visible; see
        // stopRecording for the case with none running.
        stopRecording()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops and releases the player whether or not a preview was ever shown, then drops the
        // EventBus subscription.
        if (findViewById<ExoVideoPlayer>(R.id.video_player).isPlaying) {
            findViewById<ExoVideoPlayer>(R.id.video_player).stop()
        }
        findViewById<ExoVideoPlayer>(R.id.video_player).release()
        EventBus.getDefault().unregister(this)
    }

    override fun onRecordSuccess(path: String?) {
        // Runs the whole handling through runMain, so view and state changes happen on the main
        // thread.
        runMain {
            if (path != null) {
                // A path is accepted only when duration is strictly above minDuration. With the 10
                // s default, stopping right after the counter shows 10.0 leaves duration at 10100
                // and passes, while a duration of exactly 10000 fails.
                if (duration > minDuration) {
                    previewVideo(File(path))
                } else {
                    // Too short: the preview controls stay hidden, capture state resets, and the
                    // toast gives the minimum in whole seconds.
                    findViewById<ExoVideoPlayer>(R.id.video_player).gone()
                    findViewById<ImageView>(R.id.iv_ok).gone()
                    findViewById<ImageView>(R.id.iv_close).gone()
                    isPreviewVideo = false
                    findViewById<WittyButton>(R.id.btn_video).text = "拍摄"
                    isRecoding = false
                    duration = 0
                    toast("录制视频不得少于${minDuration / 1000}秒")
                }
            } else {
                // A null path is treated as a failed recording.
                isRecoding = false
                findViewById<WittyButton>(R.id.btn_video).text = "拍摄"
                toast("录制失败")
            }
            // Restores the gallery entry that startRecording hid, whatever the outcome.
            findViewById<LinearLayout>(R.id.chose_layout).visibility = if (allowChooseFromGallery) View.VISIBLE else View.GONE
        }
    }

    override fun onRecordError(e: Throwable) {
        runMain {
            // Also closes the recorder that the error left open: startRecord refuses while one
            // exists.
            stopRecording()
            isRecoding = false
            findViewById<WittyButton>(R.id.btn_video).text = "拍摄"
            findViewById<LinearLayout>(R.id.chose_layout).visibility = if (allowChooseFromGallery) View.VISIBLE else View.GONE
            toast("录制失败")
        }
    }

    /**
     * These recorder callbacks are left empty, so camera errors, low-quality reports and audio
     * setup errors produce no feedback here.
     */
    override fun onCameraOpened() {
    }

    override fun onCameraError(e: Throwable) {
    }

    override fun onCameraClosed() {
    }

    override fun onLowQuality(size: Size) {
    }

    override fun onAudioInitializeError(e: Throwable) {
    }

    /**
     * The three surface callbacks pass the preview surface, and its size on change, to the
     * recorder so it follows the surface's lifecycle.
     */
    override fun surfaceCreated(holder: SurfaceHolder) {
        videoCapture.onSurfaceCreated(holder.surface)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        videoCapture.onSurfaceChanged(holder.surface, width, height)
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        videoCapture.onSurfaceDestroy(holder.surface)
    }

    /**
     * Runs on the main thread; the publish-moment success action finishes this activity, and any
     * other action is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(event: Event) {
        when (event.action) {
            "event_publish_moment_success" -> finish()
        }
    }

    /**
     * Stored in the intent and saved state as a Serializable; only PUBLISH_MOMENT changes
     * behaviour, in onClickOk.
     */
    enum class Type {
        PUBLISH_MOMENT,
        PUBLISH_WORK,
    }

}
