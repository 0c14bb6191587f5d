/*
 * Shows a lesson card (course, chapter, elapsed minutes, age tag, teacher) with a live video
 * preview of the teacher's stream. setupLesson fills the labels and calls startPreview, which
 * builds an EGL context, a SurfaceViewRenderer and an ObserverRoomEngine, then starts the engine.
 * The renderer is added to container only when onOnlineChanged reports the teacher's publisher
 * online, and removed when it goes offline. stopPreview tears the engine and renderer down; it
 * runs from the join button, on a lesson switch, and on the room-sync-finish EventBus event.
 * EventBus registration follows attach and detach.
 */
package com.velrito.witty.view.room

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.velrito.witty.R
import com.velrito.witty.common.Event
import com.velrito.witty.common.ext.getTrueTime
import com.velrito.witty.model.course.LessonModel
import com.velrito.witty.view.room.vm.ObserverRoomEngine
import com.velrito.witty.view.room.vm.ObserverRoomEngineDelegate
import com.velrito.witty.view.room.vm.RoomHelper
import java.lang.ref.WeakReference
import java.util.Date
import kotlinx.android.synthetic.main.widget_observer_preview.view.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.webrtc.EglBase
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer

class ObserverPreviewView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : ConstraintLayout(context, attrs, defStyleAttr), ObserverRoomEngineDelegate {

    private var lesson: LessonModel? = null
    private var rtcEngine: ObserverRoomEngine? = null
    private var previewView: SurfaceViewRenderer? = null
    private var egl: EglBase? = null
    /**
     * True from the end of startPreview until stopPreview; it keeps startPreview from building a
     * second engine.
     */
    var previewing = false

    init {
        View.inflate(context, R.layout.widget_observer_preview, this)
        btn_join.setOnClickListener {
            // The preview engine is stopped and released before the lesson is handed to RoomHelper
            // and the room screen is launched.
            stopPreview()
            RoomHelper.INSTANCE.observerLesson = lesson
            ObserverRoomActivity.launch(context)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        EventBus.getDefault().register(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        EventBus.getDefault().unregister(this)
    }

    fun setupLesson(lesson: LessonModel) {
        // A different lesson id restarts the preview. The same lesson leaves it running, because
        // startPreview does nothing while previewing is true.
        if (previewing && this.lesson?.id != lesson.id) stopPreview()
        this.lesson = lesson
        tv_name.text = lesson.courseName
        tv_chapter.text = lesson.name
        // Milliseconds since runningTime, divided down to seconds; the label then integer-divides
        // by 60, so 750 seconds shows 12 minutes.
        val runTime = (getTrueTime(Date()) - lesson.runningTime) / 1000
        tv_duration.text = "已上${runTime/60}分钟"
        tv_tag.text = lesson.category.age.name
        tv_teacher.text = "教师：${lesson.appointment?.teacher?.teacherInfo?.name}"
        startPreview()
    }

    private fun startPreview() {
        // Without a lesson there is nothing to preview, and this guard also makes the later
        // lesson!! non-null.
        lesson ?: return
        if (!previewing) {
            egl = EglBase.create()
            previewView = SurfaceViewRenderer(context).apply {
                init(egl?.eglBaseContext, null)
                setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
                setEnableHardwareScaler(false)
                setZOrderMediaOverlay(true)
                setMirror(true)
            }
            rtcEngine = ObserverRoomEngine(lesson!!, egl!!)
            // A weak reference, so the engine does not keep this view alive.
            rtcEngine!!.delegate = WeakReference(this@ObserverPreviewView)
            // The teacher stream renders into previewView, and disableSpeaker and mute are applied
            // before start.
            rtcEngine?.teacher?.run {
                setup(previewView!!)
                disableSpeaker()
                mute()
            }
            rtcEngine?.start()
            preview_layout.visibility = View.VISIBLE
            previewing = true
        }
    }

    fun stopPreview() {
        rtcEngine?.stop()
        rtcEngine?.deinit()
        rtcEngine = null
        previewView?.release()
        container.removeView(previewView)
        preview_layout.visibility = View.GONE
        previewing = false
    }

    override fun onOnlineChanged(engine: ObserverRoomEngine, online: Boolean, publisher: String) {
        // post runs the container changes on the view's UI thread, and only for the teacher's
        // publisher id.
        post { 
            if (engine.teacher.userId == publisher) {
                if (online) {
                    container.addView(previewView)
                } else {
                    container.removeView(previewView)
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(event: Event) {
        if (event.action == "event_room_sync_finish") {
            stopPreview()
        }
    }

    /**
     * The remaining delegate callbacks are empty, since this view only reacts to online changes.
     */
    override fun onStudentBadNetwork(engine: ObserverRoomEngine) {
    }

    override fun onAddStream(engine: ObserverRoomEngine, publisher: String) {
    }

    override fun onObserverJoined(engine: ObserverRoomEngine, observer: String) {
    }

    override fun onObserverLeave(engine: ObserverRoomEngine, observer: String) {
    }

    override fun onTeacherBadNetwork(engine: ObserverRoomEngine) {
    }

    override fun onJoining(engine: ObserverRoomEngine, id: String) {
    }

    override fun onPublisherJoined(engine: ObserverRoomEngine, publisher: String) {
    }

    override fun onPublisherLeave(engine: ObserverRoomEngine, publisher: String) {
    }

    override fun onError(engine: ObserverRoomEngine, error: Throwable) {
    }

}
