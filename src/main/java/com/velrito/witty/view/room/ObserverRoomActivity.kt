/*
 * Runs the observer's view of a live room. Two WebRTC renderers, one for the student and one for
 * the teacher, share a single EGL context with the engine. The engine reports presence and network
 * state through delegate callbacks, which show hints and toasts. Room sync events arrive over
 * EventBus and open or close courseware fragments, show text, pause or resume a rest, start the
 * class or finish it. A 500 ms timer refreshes the rest and class clocks. Teardown goes through
 * onBackPressed or onDestroy, guarded by engineReleased so it runs once, and the EGL context is
 * released last.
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

import com.velrito.witty.R
import com.velrito.witty.common.Event
import com.velrito.witty.common.ext.getStatusBarHeight
import com.velrito.witty.common.ext.margin
import com.velrito.witty.manager.room.RoomSyncPackage
import com.velrito.witty.model.course.getLocalWareMedias
import com.velrito.witty.view.base.BaseActivity
import com.velrito.witty.view.common.fragment.PreviewPictureFragment
import com.velrito.witty.view.common.fragment.PreviewVideoFragment
import com.velrito.witty.view.room.vm.ClassRoomVM
import com.velrito.witty.view.room.vm.ObserverRoomEngine
import com.velrito.witty.view.room.vm.ObserverRoomEngineDelegate
import com.velrito.witty.view.room.vm.RoomHelper
import com.velrito.witty.widget.WittyLayout
import com.velrito.witty.widget.WittyTextView

import java.io.File
import java.lang.ref.WeakReference
import java.util.Timer
import java.util.TimerTask

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.webrtc.EglBase
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer

/**
 * The engine is given only a WeakReference to this activity as its delegate, set in onCreate
 * before engine.start().
 */
class ObserverRoomActivity : BaseActivity(), ObserverRoomEngineDelegate {

    companion object {
        /**
         * Passes no extras. The lesson is read from RoomHelper.INSTANCE.observerLesson, which must
         * be non-null by the time the activity is constructed, or the engine initializer's !!
         * throws.
         */
        fun launch(context: Context) {
            context.startActivity(
                Intent(context, ObserverRoomActivity::class.java)
            )
        }
    }

    private var timer: Timer? = null
    /**
     * Makes sure engine stop/deinit and renderer release happen once, whether the back path or
     * onDestroy gets there first.
     */
    private var engineReleased: Boolean = false

    /**
     * Holds the courseware fragment on screen, or null when there is none. showRemoteRenderer
     * reads this to decide where the teacher video goes.
     */
    private var wareFragment: Fragment? = null
    private var wareIsPrepared: Boolean = false

    private val textPicker by lazy { RoomTextPicker(this) }

    /**
     * One EGL context is shared by both renderers and the engine. onDestroy releases it only after
     * the renderers.
     */
    private val egl by lazy { EglBase.create() }
    /**
     * The student preview sits in the small frame. A media overlay z-order lets its surface draw
     * above the full-size teacher surface.
     */
    private val localView by lazy {
        SurfaceViewRenderer(this).apply {
            init(egl.eglBaseContext, null)
            setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
            setEnableHardwareScaler(false)
            setZOrderMediaOverlay(true)
            setMirror(true)
        }
    }
    /**
     * The teacher video starts below other surfaces. showRemoteRenderer flips its z-order
     * depending on which frame it is moved into.
     */
    private val remoteView by lazy {
        SurfaceViewRenderer(this).apply {
            init(egl.eglBaseContext, null)
            setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
            setEnableHardwareScaler(false)
            setZOrderMediaOverlay(false)
            setMirror(true)
        }
    }
    /**
     * This is created during construction, not lazily on first use, because roomVM's initializer
     * reads engine.lesson.
     */
    private val engine by lazy { ObserverRoomEngine(RoomHelper.INSTANCE.observerLesson!!, egl) }
    /**
     * A custom-layout toast filling the screen. showToast rewrites its message text before each
     * show.
     */
    private val toast by lazy {
        Toast(this).apply {
            setView(LayoutInflater.from(this@ObserverRoomActivity).inflate(R.layout.toast, null))
            setGravity(Gravity.FILL, 0, 0)
            duration = Toast.LENGTH_SHORT
        }
    }
    /**
     * Initialized eagerly, so engine and egl already exist before onCreate runs.
     */
    val roomVM = ClassRoomVM(engine.lesson)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Both branches keep the screen on and show over the lock screen. From O_MR1, the
        // lock-screen part uses setShowWhenLocked instead of the window flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

            setShowWhenLocked(true)
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
        }
        setContentView(R.layout.activity_class_room)

        fullscreen(true)
        // Pushes the top guide below the status bar, since the fullscreen layout draws under it.
        findViewById<View>(R.id.top_guide).margin(top = getStatusBarHeight())

        // This hint stays until onOnlineChanged reports a publisher online and hideHint replaces
        // it with the teacher video.
        findViewById<WittyTextView>(R.id.hint).text = "老师还未进入课堂，请稍等…"

        findViewById<ImageView>(R.id.btn_back).setOnClickListener { onBackPressed() }

        // Only the local view is attached here. The remote view is attached later by
        // showRemoteRenderer.
        findViewById<FrameLayout>(R.id.small_renderer).addView(localView)

        // The download result is only recorded in wareIsPrepared. Courseware events check the file
        // size on disk themselves.
        roomVM.downloadWare { prepared, _ ->
            wareIsPrepared = prepared
        }
        // The delegate and both renderers are wired before start(), and the status and speaker
        // refreshes run after it.
        engine.delegate = WeakReference(this)
        engine.student.setup(localView)
        engine.teacher.setup(remoteView)
        engine.start()
        engine.teacher.refreshStatus()
        engine.teacher.refreshSpeaker()
        engine.student.refreshStatus()
        engine.student.refreshSpeaker()

        // TimerTask runs on a background thread, so every UI update is posted to the UI thread.
        // The else binds to the inner if: while paused with more than 1000 ms left, the rest clock
        // is refreshed; at 1000 ms or less, resume() hides the rest layout. For example, 800 ms
        // left triggers resume on that tick.
        timer = Timer()
        timer?.schedule(object : TimerTask() {
            override fun run() {
                runOnUiThread {
                    if (roomVM.isPaused)
                        if (roomVM.remainingPauseTime() <= 1000)
                            resume()
                        else {
                            findViewById<TextView>(R.id.rest_timer).text = roomVM.pauseTimeStr()
                            findViewById<TextView>(R.id.rest_timer).visibility = View.VISIBLE
                        }
                    if (roomVM.isStarted) {
                        findViewById<WittyTextView>(R.id.room_timer).text = roomVM.classTimeStr()
                        findViewById<WittyTextView>(R.id.room_timer).visibility = View.VISIBLE
                    }
                    // The back button becomes visible from the first tick onward.
                    findViewById<ImageView>(R.id.btn_back).visibility = View.VISIBLE
                }

            }
        }, 0, 500)
        // Registered last, after the views and engine are ready, because handlers run on the main
        // thread and touch both.
        EventBus.getDefault().register(this)
    }

    /**
     * Also reached from the finish sync event. The engine is stopped before deinit, then both
     * renderers are released and removeAllViews empties their parent frames.
     */
    override fun onBackPressed() {
        engine.stop()
        engine.deinit()
        localView.release()
        remoteView.release()
        engineReleased = true
        (localView.parent as? ViewGroup)?.removeAllViews()
        (remoteView.parent as? ViewGroup)?.removeAllViews()
        super.onBackPressed()
    }

    /**
     * Releases the engine and renderers only if the back path has not already done so. The EGL
     * release, EventBus unregister and timer cancel always run.
     */
    override fun onDestroy() {
        super.onDestroy()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

            setShowWhenLocked(false)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

            window.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
        }

        if (!engineReleased) {
            engine.stop()
            engine.deinit()
            localView.release()
            remoteView.release()
            engineReleased = true
        }
        egl.release()
        EventBus.getDefault().unregister(this)
        timer?.cancel()
        timer = null
    }

    /**
     * The fragment goes on the back stack so a later mode 3 event can pop it.
     */
    private fun showFragment(fragment: Fragment) {
        supportFragmentManager.beginTransaction().run {
            replace(R.id.room_container, fragment)
            addToBackStack(null)
            commit()
        }
    }

    /**
     * Mode 1 with a non-null text shows the picker, and mode 3 dismisses it. Every other
     * combination is ignored.
     */
    private fun handleTextSync(event: Event) {
        val mode = event.obj1 as? Int
        val text = event.obj2 as? String
        if (mode == 1 && text != null)
            textPicker.setData(text).show()
        else if (mode == 3)
            textPicker.dismiss()
    }

    /**
     * Mode 3 closes the courseware, mode 1 opens a picture, and mode 2 applies scale and center.
     * Mode 3 pops one back stack entry, clears wareFragment, and moves the teacher video back to
     * the large frame.
     */
    private fun handleImageSync(event: Event) {
        val mode = event.obj1 as? Int
        if (mode == 3) {
            if (supportFragmentManager.backStackEntryCount != 0) supportFragmentManager.popBackStack()
            wareFragment = null
            showRemoteRenderer()
            findViewById<FrameLayout>(R.id.small_renderer2).visibility = View.GONE
            return
        }

        val id = event.obj2 as? String
        val model = roomVM.lesson.getLocalWareMedias().firstOrNull { it.id == id }
        if (model == null) {
            showToast("无相关课件")
            return
        }
        // A file shorter than its expected size counts as still downloading. For example, 1024
        // bytes on disk against a fileSize of 2048 shows the toast, and a missing file has length
        // 0, which also shows it.
        if (File(model.filePath).length() < model.fileSize) {
            showToast("课件下载中")
            return
        }

        if (mode == 1) {
            // wareFragment is set before showRemoteRenderer runs, so the teacher video moves into
            // the small overlay frame.
            wareFragment = PreviewPictureFragment.newInstance(model.filePath, false)
            showFragment(wareFragment!!)
            showRemoteRenderer()
            findViewById<FrameLayout>(R.id.small_renderer2).visibility = View.VISIBLE
        } else if (mode == 2) {
            val desc = event.obj3 as? RoomSyncPackage.Desc
            if (desc == null) return
            // Scale updates are dropped unless a picture fragment is currently shown.
            if (wareFragment == null || wareFragment !is PreviewPictureFragment) return
            (wareFragment as PreviewPictureFragment).setScaleAndCenter(
                desc.scale,
                desc.run {
                    // A center point is passed only when both coordinates are present. Otherwise
                    // null is passed with the scale.
                    if (centerX == null || centerY == null) null
                    else PointF(centerX!!, centerY!!)
                }
            )
        }
    }

    /**
     * Follows the same close, lookup and size-check flow as images. Mode 2 forwards the play
     * operation and position to the video fragment.
     */
    private fun handleVideoSync(event: Event) {
        val mode = event.obj1 as? Int
        if (mode == 3) {
            if (supportFragmentManager.backStackEntryCount != 0) supportFragmentManager.popBackStack()
            wareFragment = null
            showRemoteRenderer()
            findViewById<FrameLayout>(R.id.small_renderer2).visibility = View.GONE
            return
        }

        val id = event.obj2 as? String
        val model = roomVM.lesson.getLocalWareMedias().firstOrNull { it.id == id }
        if (model == null) {
            showToast("无相关课件")
            return
        }
        if (File(model.filePath).length() < model.fileSize) {
            showToast("课件下载中")
            return
        }

        if (mode == 1) {
            wareFragment = PreviewVideoFragment.newInstance(model.filePath, false, isRepeat = false)
            showFragment(wareFragment!!)
            showRemoteRenderer()
            findViewById<FrameLayout>(R.id.small_renderer2).visibility = View.VISIBLE
        } else if (mode == 2) {
            val desc = event.obj3 as? RoomSyncPackage.Desc
            if (desc == null) return
            if (wareFragment == null || wareFragment !is PreviewVideoFragment) return
            (wareFragment as PreviewVideoFragment).operate(desc.operate, desc.position)
        }
    }

    /**
     * Mode 1 starts a rest and mode 3 ends it. Other modes do nothing.
     */
    private fun handleRest(event: Event) {
        val mode = event.obj1 as? Int
        if (mode == 1) pause()
        else if (mode == 3) resume()
    }

    /**
     * A lesson id that is missing, non-numeric or "0" is ignored. For example, "42" starts class
     * 42, and "abc" parses to null.
     */
    private fun handleBegin(event: Event) {
        val lessonId = (event.obj1 as? String)?.toLongOrNull()
        if (lessonId != null && lessonId != 0L) roomVM.startClass(lessonId)
    }

    private fun pause() {
        roomVM.pause()
        findViewById<WittyLayout>(R.id.rest_layout).visibility = View.VISIBLE
    }

    /**
     * Also called from the timer when the rest runs out.
     */
    internal fun resume() {
        roomVM.resume()
        findViewById<WittyLayout>(R.id.rest_layout).visibility = View.GONE
    }

    /**
     * The message view id comes from the com.velrito.push R class, not this module's R.
     */
    private fun showToast(content: String) {
        toast.view.findViewById<TextView>(com.velrito.push.R.id.message).text = content
        toast.show()
    }

    /**
     * A shown hint takes the teacher video off screen. hideHint puts it back.
     */
    private fun showHint(content: String) {
        findViewById<WittyTextView>(R.id.hint).text = content
        findViewById<WittyTextView>(R.id.hint).visibility = View.VISIBLE
        hideRemoteRenderer()
    }

    private fun hideHint() {
        findViewById<WittyTextView>(R.id.hint).visibility = View.GONE
        showRemoteRenderer()
    }

    /**
     * Detaching first means the view never has two parents, which addView would reject. With no
     * courseware it fills the large frame under the overlay; with courseware it sits in
     * small_renderer2 as an overlay.
     */
    private fun showRemoteRenderer() {
        hideRemoteRenderer()
        if (wareFragment == null) {
            remoteView.setZOrderMediaOverlay(false)
            findViewById<FrameLayout>(R.id.large_renderer).addView(remoteView)
        } else {
            remoteView.setZOrderMediaOverlay(true)
            findViewById<FrameLayout>(R.id.small_renderer2).addView(remoteView)
        }
    }

    private fun hideRemoteRenderer() {
        (remoteView.parent as? ViewGroup)?.removeView(remoteView)
    }

    /**
     * Callbacks are posted to the UI thread. The publisher is matched against the teacher id, then
     * the student id, and unknown publishers are ignored. Either role going offline shows a hint
     * naming that role, and any matched role coming online hides it.
     */
    override fun onOnlineChanged(engine: ObserverRoomEngine, online: Boolean, publisher: String) {
        runOnUiThread {
            val roleName =
                if (engine.teacher.userId == publisher) "老师"
                else if (engine.student.userId == publisher) "宝贝"
                else null
            if (roleName == null) return@runOnUiThread
            if (online) hideHint() else showHint("${roleName}掉线了，请稍等…")
        }
    }

    override fun onTeacherBadNetwork(engine: ObserverRoomEngine) {
        runOnUiThread { showToast("老师网络不佳") }
    }

    override fun onStudentBadNetwork(engine: ObserverRoomEngine) {
        runOnUiThread { showToast("宝贝网络不佳") }
    }

    /**
     * These engine callbacks do nothing here. The display reacts only to online changes and
     * bad-network reports.
     */
    override fun onJoining(engine: ObserverRoomEngine, id: String) {
    }

    override fun onPublisherJoined(engine: ObserverRoomEngine, publisher: String) {
    }

    override fun onPublisherLeave(engine: ObserverRoomEngine, publisher: String) {
    }

    override fun onObserverJoined(engine: ObserverRoomEngine, observer: String) {
    }

    override fun onObserverLeave(engine: ObserverRoomEngine, observer: String) {
    }

    override fun onAddStream(engine: ObserverRoomEngine, publisher: String) {
    }

    override fun onError(engine: ObserverRoomEngine, error: Throwable) {
    }

    /**
     * Delivered on the main thread. Unknown actions are ignored, and the finish action tears down
     * through onBackPressed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(event: Event) {
        when (event.action) {
            "event_room_sync_begin" -> handleBegin(event)
            "event_room_sync_image" -> handleImageSync(event)
            "event_room_sync_video" -> handleVideoSync(event)
            "event_room_sync_text" -> handleTextSync(event)
            "event_room_sync_rest" -> handleRest(event)
            "event_room_sync_finish" -> onBackPressed()
        }
    }
}
