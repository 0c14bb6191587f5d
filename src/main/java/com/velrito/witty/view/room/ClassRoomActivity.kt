/*
 * Runs a live class screen. Two WebRTC renderers share one EGL context and are handed to a
 * ClassRoomEngine, which publishes the local camera and subscribes to the remote peer. The screen
 * reacts to the engine's delegate callbacks and to EventBus sync events, and those events change
 * the ClassRoomVM held by RoomHelper: text popups, courseware previews, recording, rest pauses,
 * and class start and finish. A 500 ms timer polls that VM for the rest countdown, the class clock
 * and whether leaving is allowed. Renderer placement follows the exchanged flag and wareFragment,
 * and every relayout ends in checkCoverDisplay.
 */
package com.velrito.witty.view.room

import android.content.Context
import android.content.Intent
import android.graphics.PointF
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.velrito.witty.R
import com.velrito.witty.common.Event
import com.velrito.witty.common.ext.getStatusBarHeight
import com.velrito.witty.common.ext.getTrueTime
import com.velrito.witty.common.ext.margin
import com.velrito.witty.manager.janus.plugin.videoroom.VideoRoomSubscriber
import com.velrito.witty.manager.media.MediaFactory
import com.velrito.witty.manager.room.ClassRoomReporter
import com.velrito.witty.manager.room.RoomSyncPackage
import com.velrito.witty.model.course.LessonModel
import com.velrito.witty.model.course.getLocalWareMedias
import com.velrito.witty.view.base.BaseActivity
import com.velrito.witty.view.child.ClassFinishedDialog
import com.velrito.witty.view.child.UploadActivity
import com.velrito.witty.view.common.fragment.PreviewPictureFragment
import com.velrito.witty.view.common.fragment.PreviewVideoFragment
import com.velrito.witty.view.dialog.ChildDialog
import com.velrito.witty.view.room.vm.ClassRoomEngine
import com.velrito.witty.view.room.vm.ClassRoomEngineDelegate
import com.velrito.witty.view.room.vm.ClassRoomVM
import com.velrito.witty.view.room.vm.JoinStatus
import com.velrito.witty.view.room.vm.RoomHelper
import com.velrito.witty.widget.WittyLayout
import com.velrito.witty.widget.WittyTextView
import java.io.File
import java.lang.ref.WeakReference
import java.util.Date
import java.util.Timer
import java.util.TimerTask
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.webrtc.EglBase
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer

/**
 * Registers itself as the engine's delegate, so the engine's join, status and network callbacks
 * land here.
 */
class ClassRoomActivity : BaseActivity(), ClassRoomEngineDelegate {
    companion object {
        fun launch(context: Context) {
            context.startActivity(Intent(context, ClassRoomActivity::class.java))
        }
    }

    /**
     * True while the remote video sits in the small slot and the local video in the large slot (or
     * in small_renderer2 while courseware is shown); false is the initial layout.
     */
    private var exchanged = false

    private val textPicker by lazy {
        RoomTextPicker(this)
    }
    /**
     * The courseware preview now on screen, or null. While it is non-null the large slot is left
     * to the courseware, and the video that would fill it moves to small_renderer2.
     */
    private var wareFragment: Fragment? = null
    /**
     * One EGL context is shared by both renderers and the engine. It is released last in
     * onDestroy, after the renderers that draw with it.
     */
    private val egl by lazy {
        EglBase.create()
    }
    /**
     * Marked as a media overlay so its surface draws above the full-size remote surface in the
     * initial layout.
     */
    private val localView by lazy {
        SurfaceViewRenderer(this).apply {
            init(egl.eglBaseContext, null)
            setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
            setEnableHardwareScaler(false)
            setZOrderMediaOverlay(true)
        }
    }
    /**
     * Not an overlay, because it starts in the large slot under the small one; refreshRenderer and
     * exchangeRenderer flip this flag when they move it.
     */
    private val remoteView by lazy {
        SurfaceViewRenderer(this).apply {
            init(egl.eglBaseContext, null)
            setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
            setEnableHardwareScaler(false)
            setZOrderMediaOverlay(false)
        }
    }
    /**
     * Created on first access in onCreate, after which both renderers are bound to the publisher
     * and subscriber. The delegate is held weakly so the engine does not keep the activity
     * reachable.
     */
    internal val engine by lazy {
        ClassRoomEngine(roomVM.lesson, egl).apply {
            delegate = WeakReference(this@ClassRoomActivity)
            publisher.setup(localView)
            subscriber.setup(remoteView)
        }
    }
    private val reporter by lazy {
        ClassRoomReporter(roomVM.lesson, 1)
    }
    /**
     * A single Toast with a custom layout and FILL gravity is reused, so each new message replaces
     * the text of the previous one.
     */
    private val toast by lazy {
        Toast(this).apply {
            setView(LayoutInflater.from(this@ClassRoomActivity).inflate(R.layout.toast, null))
            setGravity(Gravity.FILL, 0, 0)
            duration = Toast.LENGTH_SHORT
        }
    }
    private var timer: Timer? = null

    /**
     * Read when the activity is constructed; the !! throws if RoomHelper holds no class VM, so the
     * VM must be set before launch is called.
     */
    internal val roomVM = RoomHelper.INSTANCE.classRoomVM!!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the screen on and shows over the lock screen. API 27 and above use
        // setShowWhenLocked; older levels use the window flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            setShowWhenLocked(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        setContentView(R.layout.activity_class_room)
        fullscreen(true)
        // Pushes the top guide below the status bar, because the layout is drawn fullscreen.
        findViewById<View>(R.id.top_guide).margin(top = getStatusBarHeight())
        findViewById<WittyTextView>(R.id.hint).also {
            it.text = "老师还未进入课堂，请稍等…"
        }
        findViewById<ImageView>(R.id.btn_back).setOnClickListener {
            ChildDialog().also {
                it.titleStr = "提示"
                it.contentStr = "是否确定退出课堂？"
                it.confirmStr = "确定"
                it.cancelStr = "取消"
                it.onConfirm = {
                    finish()
                }
            }.show(supportFragmentManager, "class_room")
        }
        // Tapping the small video swaps the local and remote views between slots.
        findViewById<FrameLayout>(R.id.small_renderer).setOnClickListener {
            exchangeRenderer()
        }
        // This initial placement matches exchanged = false: remote video large, local video small.
        findViewById<FrameLayout>(R.id.large_renderer).addView(remoteView)
        findViewById<FrameLayout>(R.id.small_renderer).addView(localView)
        // The engine is started only after both renderers are attached. Then the publisher and
        // subscriber status and the speaker are refreshed.
        engine.start()
        engine.publisher.refreshStatus()
        engine.subscriber.refreshStatus()
        engine.subscriber.refreshSpeaker()
        // TimerTask runs on a background thread, so every view update is posted with
        // runOnUiThread. The first run is immediate, and it repeats every 500 ms.
        timer = Timer().apply {
            schedule(object : TimerTask() {
                override fun run() {
                    runOnUiThread {
                        if (roomVM.isPaused) {
                            // Within a second of the rest ending, the pause is lifted
                            // automatically. For example, 800 ms remaining calls resume, while
                            // 5000 ms only refreshes the countdown text.
                            if (roomVM.remainingPauseTime() <= 1000) {
                                resume()
                            } else {
                                findViewById<TextView>(R.id.rest_timer).text = roomVM.pauseTimeStr()
                                findViewById<TextView>(R.id.rest_timer).visibility = View.VISIBLE
                            }
                        }
                        if (roomVM.isStarted) {
                            findViewById<ImageView>(R.id.btn_back).visibility = View.GONE
                            findViewById<WittyTextView>(R.id.room_timer).also {
                                it.text = roomVM.classTimeStr()
                            }.visibility = View.VISIBLE
                        } else {
                            findViewById<ImageView>(R.id.btn_back).visibility = View.VISIBLE
                        }
                        // The time passed to canLeave is now while the subscriber is online.
                        // Otherwise it is the moment it went offline, or 0 if it has neither date.
                        val subscriber = engine.subscriber
                        val currentTime = if (subscriber.onlineDate == null) {
                            subscriber.offlineDate ?: 0L
                        } else {
                            Date().getTrueTime()
                        }
                        val hasObserver = subscriber.status == VideoRoomSubscriber.Status.SUBSCRIBING
                        // This check runs last, so its result decides the back button's visibility
                        // over the isStarted branch above.
                        findViewById<ImageView>(R.id.btn_back).visibility =
                            if (!roomVM.canLeave(currentTime, hasObserver)) View.GONE else View.VISIBLE
                    }
                }
            }, 0, 500)
        }
        // Registered only at the end of onCreate, so sync events cannot reach handlers before the
        // engine and the timer exist.
        EventBus.getDefault().register(this)
    }

    /**
     * Left empty so the system back key does nothing; leaving goes through the back button's
     * confirm dialog.
     */
    override fun onBackPressed() {
        //消费掉
    }

    /**
     * Teardown order matters: the engine stops before the renderers it feeds are released, and the
     * EGL context is freed only after both renderers.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            setShowWhenLocked(false)
        } else {
            @Suppress("DEPRECATION")
            window.clearFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        engine.stop()
        engine.deinit()
        localView.release()
        remoteView.release()
        (localView.parent as? ViewGroup)?.removeAllViews()
        (remoteView.parent as? ViewGroup)?.removeAllViews()
        egl.release()
        EventBus.getDefault().unregister(this)
        timer?.cancel()
        timer = null
    }

    /**
     * Each preview is put on the back stack, so the close action (3) in the image and video
     * handlers can pop it.
     */
    private fun showFragment(fragment: Fragment) {
        supportFragmentManager.beginTransaction().also {
            it.replace(R.id.ware_container, fragment)
            it.addToBackStack(null)
        }.commit()
    }

    /**
     * Action 1 with non-null text shows the text picker, action 3 dismisses it, and any other code
     * is ignored.
     */
    private fun handleTextSync(event: Event) {
        val action = event.obj1 as? Int
        val text = event.obj2 as? String
        if (action == 1 && text != null) {
            textPicker.setData(text).show()
        } else if (action == 3) {
            textPicker.dismiss()
        }
    }

    /**
     * Action 3 closes the preview. Any other action first needs the ware id to match a local media
     * whose file is fully downloaded.
     */
    private fun handleImageSync(event: Event) {
        val action = event.obj1 as? Int
        if (action == 3) {
            if (supportFragmentManager.backStackEntryCount != 0) {
                supportFragmentManager.popBackStack()
            }
            wareFragment = null
            refreshRenderer()
        } else {
            val wareId = event.obj2 as? String
            val localFile = roomVM.lesson.getLocalWareMedias().find {
                it.id == wareId
            }
            if (localFile == null) {
                showToast("无相关课件")
                return
            }
            val downloadedFile = File(localFile.filePath)
            // File.length() is 0 for a missing file, so a missing file also counts as still
            // downloading. For example, 400 bytes on disk against a fileSize of 1000 shows the
            // downloading toast.
            if (downloadedFile.length() < localFile.fileSize) {
                //未下载
                showToast("课件下载中")
                return
            }
            // Action 1 opens a fresh picture preview, and refreshRenderer then moves the large
            // video into small_renderer2.
            if (action == 1) {
                wareFragment = PreviewPictureFragment.newInstance(localFile.filePath, false)
                showFragment(wareFragment!!)
                refreshRenderer()
            } else if (action == 2) {
                (event.obj3 as? RoomSyncPackage.Desc)?.let {
                    // Action 2 only adjusts the zoom when the current preview is a picture;
                    // otherwise it is ignored.
                    if (wareFragment is PreviewPictureFragment) {
                        val fragment = this.wareFragment as PreviewPictureFragment
                        // A center is passed only when both coordinates are present; otherwise
                        // null goes to setScaleAndCenter.
                        val center = if (it.centerX != null && it.centerY != null) {
                            PointF(it.centerX!!, it.centerY!!)
                        } else {
                            null
                        }
                        fragment.setScaleAndCenter(it.scale, center)
                    }
                }
            }
        }
    }

    /**
     * Mirrors handleImageSync for video wares: the same close, lookup and download checks, with
     * action 2 forwarding a playback operation and position.
     */
    private fun handleVideoSync(event: Event) {
        val action = event.obj1 as? Int
        if (action == 3) {
            if (supportFragmentManager.backStackEntryCount != 0) {
                supportFragmentManager.popBackStack()
            }
            wareFragment = null
            refreshRenderer()
        } else {
            val wareId = event.obj2 as? String
            val localFile = roomVM.lesson.getLocalWareMedias().find {
                it.id == wareId
            }
            if (localFile == null) {
                showToast("无相关课件")
                return
            }
            val downloadedFile = File(localFile.filePath)
            if (downloadedFile.length() < localFile.fileSize) {
                //未下载
                showToast("课件下载中")
                return
            }
            // Action 1 builds a video preview with three false flags passed to newInstance.
            if (action == 1) {
                wareFragment = PreviewVideoFragment.newInstance(localFile.filePath, false, false, false)
                showFragment(wareFragment!!)
                refreshRenderer()
            } else if (action == 2) {
                (event.obj3 as? RoomSyncPackage.Desc)?.let {
                    if (wareFragment is PreviewVideoFragment) {
                        (wareFragment as PreviewVideoFragment).operate(it.operate, it.position)
                    }
                }
            }
        }
    }

    /**
     * Action 1 starts recording into the VM's record path, and action 3 stops it and stores the
     * result.
     */
    private fun handleRecord(event: Event) {
        val action = event.obj1 as? Int
        if (action == 1) {
            startRecording()
        } else if (action == 3) {
            stopRecording()
        }
    }

    /**
     * Counts one more finished upload; showFinishedDialog compares this count with recordCount.
     */
    private fun handleRecordComplete() {
        roomVM.recordSuccessCount += 1
        engine.synchronizer.sendAction(5, 0)
    }

    private fun handleRest(event: Event) {
        val action = event.obj1 as? Int
        if (action == 1) {
            pause()
        } else if (action == 3) {
            resume()
        }
    }

    /**
     * obj1 carries the start time as a numeric string. Non-numeric, missing or zero values leave
     * the class unstarted.
     */
    private fun handleBegin(event: Event) {
        val startTime = (event.obj1 as? String)?.toLongOrNull()
        if (startTime == null || startTime == 0L) return
        roomVM.startClass(startTime)
    }

    /**
     * Reports the finish with the class duration, then reloads the lesson. On success the dialog
     * shows the fresh lesson; on failure it shows the cached roomVM.lesson.
     */
    private fun handleFinish() {
        reporter.reportLessonFinished(roomVM.classTime())
        showLoading()
        ClassRoomVM.load(lifecycleScope, roomVM.lesson.id, {
            dismissLoading()
            showFinishedDialog(it)
        }, {
            dismissLoading()
            showFinishedDialog(roomVM.lesson)
        })
    }

    private fun startRecording() {
        engine.startRecording(roomVM.recordPath())
    }

    /**
     * A media is recorded only when the engine hands back a non-null result from stopRecording.
     */
    private fun stopRecording() {
        engine.stopRecording()?.let {
            val media = MediaFactory.createForVideo(it)
            roomVM.record(media)
        }
    }

    /**
     * Marks the VM paused, which the timer then uses to show the countdown, and shows the rest
     * overlay.
     */
    private fun pause() {
        roomVM.pause()
        findViewById<WittyLayout>(R.id.rest_layout).visibility = View.VISIBLE
    }

    internal fun resume() {
        roomVM.resume()
        findViewById<WittyLayout>(R.id.rest_layout).visibility = View.GONE
    }

    /**
     * When the dialog closes, any recordings not yet uploaded send the user to UploadActivity and
     * keep the VM. For example, recordCount 3 against recordSuccessCount 2 goes to upload, while 2
     * against 2 clears the VM.
     */
    internal fun showFinishedDialog(lesson: LessonModel) {
        ClassFinishedDialog(this, lesson) {
            if (roomVM.recordCount > roomVM.recordSuccessCount) {
                UploadActivity.launch(this)
            } else {
                RoomHelper.INSTANCE.classRoomVM = null
            }
            finish()
        }.show()
    }

    override fun onPublisherJoined(engine: ClassRoomEngine, publisher: String) {

    }

    /**
     * Status changes for the local user are always reported and decide the hint. The remote user's
     * changes are handled only while the local user is online. Every branch that leaves the
     * session unusable also stops recording.
     */
    override fun onPublisherStatusChanged(
        engine: ClassRoomEngine,
        publisher: String,
        status: JoinStatus,
    ) {
        if (publisher == engine.publisher.userId) {
            reporter.report(status)
            if (status != JoinStatus.ONLINE) {
                showHint("网络中断，正在尝试重连…")
                stopRecording()
            } else if (engine.isOnline(engine.subscriber.userId)) {
                hideHint()
            } else {
                showHint("老师还未进入课堂，请稍等…")
                stopRecording()
            }
        } else if (publisher == engine.subscriber.userId &&
            engine.isOnline(engine.publisher.userId)
        ) {
            when (status) {
                JoinStatus.NONE -> {
                    showHint("老师还未进入课堂，请稍等…")
                    stopRecording()
                }
                JoinStatus.OFFLINE -> {
                    showHint("老师掉线了，请稍等…")
                    stopRecording()
                }
                else -> {
                    hideHint()
                }
            }
        }
        // Peer online state may have changed, so the covers over the small slots are re-evaluated.
        checkCoverDisplay()
    }

    /**
     * The toast is posted to the UI thread, because this callback is not assumed to arrive on it.
     */
    override fun onRemoteBadNetwork(engine: ClassRoomEngine) {
        runOnUiThread {
            showToast("对方网络不佳")
        }
    }

    override fun onLocalBadNetwork(engine: ClassRoomEngine) {
        runOnUiThread {
            showToast("当前网络不佳")
        }
    }

    override fun onObserverJoined(engine: ClassRoomEngine, observer: String) {

    }

    override fun onObserverLeave(engine: ClassRoomEngine, observer: String) {

    }

    override fun onAddStream(engine: ClassRoomEngine, publisher: String) {

    }

    override fun onError(engine: ClassRoomEngine, error: Throwable) {

    }

    override fun onJoining(engine: ClassRoomEngine, id: String) {
    }

    override fun onPublisherLeave(engine: ClassRoomEngine, publisher: String) {

    }

    private fun showToast(content: String) {
        // The toast layout's message view is looked up by an id from the com.velrito.push resources.
        toast.view.findViewById<TextView>(com.velrito.push.R.id.message).also {
            it.text = content
        }
        toast.show()
    }

    private fun showHint(content: String) {
        findViewById<WittyTextView>(R.id.hint).also {
            it.text = content
        }.visibility = View.VISIBLE
    }

    private fun hideHint() {
        findViewById<WittyTextView>(R.id.hint).visibility = View.GONE
    }

    /**
     * Re-lays out both videos for the current exchanged flag and wareFragment without toggling the
     * flag. Both views are detached first, because a View can have only one parent.
     */
    private fun refreshRenderer() {
        (remoteView.parent as? ViewGroup)?.removeAllViews()
        (localView.parent as? ViewGroup)?.removeAllViews()
        // Exchanged case: remote stays small. For example, with a preview open, local goes to
        // small_renderer2 as an overlay instead of the large slot.
        if (exchanged) {
            remoteView.setZOrderMediaOverlay(true)
            findViewById<FrameLayout>(R.id.small_renderer).addView(remoteView)
            if (wareFragment == null) {
                localView.setZOrderMediaOverlay(false)
                findViewById<FrameLayout>(R.id.large_renderer).addView(localView)
            } else {
                localView.setZOrderMediaOverlay(true)
                findViewById<FrameLayout>(R.id.small_renderer2).addView(localView)
            }
        } else {
            localView.setZOrderMediaOverlay(true)
            findViewById<FrameLayout>(R.id.small_renderer).addView(localView)
            if (wareFragment == null) {
                remoteView.setZOrderMediaOverlay(false)
                findViewById<FrameLayout>(R.id.large_renderer).addView(remoteView)
            } else {
                remoteView.setZOrderMediaOverlay(true)
                findViewById<FrameLayout>(R.id.small_renderer2).addView(remoteView)
            }
        }
        // The second small slot is visible only while a courseware preview occupies the large
        // area.
        findViewById<FrameLayout>(R.id.small_renderer2).visibility =
            if (wareFragment == null) View.GONE else View.VISIBLE
        checkCoverDisplay()
    }

    /**
     * Toggles exchanged and moves the views to the opposite layout. Each branch builds the same
     * layout that refreshRenderer builds for the new flag value.
     */
    private fun exchangeRenderer() {
        (remoteView.parent as? ViewGroup)?.removeAllViews()
        (localView.parent as? ViewGroup)?.removeAllViews()
        if (exchanged) {
            localView.setZOrderMediaOverlay(true)
            findViewById<FrameLayout>(R.id.small_renderer).addView(localView)
            if (wareFragment == null) {
                remoteView.setZOrderMediaOverlay(false)
                findViewById<FrameLayout>(R.id.large_renderer).addView(remoteView)
            } else {
                remoteView.setZOrderMediaOverlay(true)
                findViewById<FrameLayout>(R.id.small_renderer2).addView(remoteView)
            }
            exchanged = false
        } else {
            remoteView.setZOrderMediaOverlay(true)
            findViewById<FrameLayout>(R.id.small_renderer).addView(remoteView)
            if (wareFragment == null) {
                localView.setZOrderMediaOverlay(false)
                findViewById<FrameLayout>(R.id.large_renderer).addView(localView)
            } else {
                localView.setZOrderMediaOverlay(true)
                findViewById<FrameLayout>(R.id.small_renderer2).addView(localView)
            }
            exchanged = true
        }
        findViewById<FrameLayout>(R.id.small_renderer2).visibility =
            if (wareFragment == null) View.GONE else View.VISIBLE
        checkCoverDisplay()
    }

    /**
     * A small slot is covered when it would show the remote video while the remote user is
     * offline. With exchanged, that is small_renderer. Without it and with a preview open, that is
     * small_renderer2.
     */
    private fun checkCoverDisplay() {
        val pairExists = engine.isOnline(engine.subscriber.userId)
        findViewById<View>(R.id.small_renderer_cover).visibility =
            if (exchanged && !pairExists) View.VISIBLE else View.GONE
        findViewById<View>(R.id.small_renderer2_cover).visibility =
            if (wareFragment == null || exchanged || pairExists) View.GONE else View.VISIBLE
    }

    /**
     * Delivered on the main thread, so handlers touch views directly. Actions not listed are
     * ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(event: Event) {
        when (event.action) {
            "event_room_sync_text" -> handleTextSync(event)
            "event_room_sync_image" -> handleImageSync(event)
            "event_room_sync_video" -> handleVideoSync(event)
            "event_room_sync_record" -> handleRecord(event)
            "event_lesson_record_uploaded" -> handleRecordComplete()
            "event_room_sync_rest" -> handleRest(event)
            "event_room_sync_begin" -> handleBegin(event)
            "event_room_sync_finish" -> handleFinish()
        }
    }
}
