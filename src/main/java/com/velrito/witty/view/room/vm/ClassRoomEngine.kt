/*
 * Runs one lesson's video classroom for the signed-in child's account on top of a Janus video
 * room: a publisher sends the local camera feed, a subscriber receives the teacher's feed, and a
 * RoomSynchronizer is switched on only while the teacher is online. All components are lazy and
 * share one room, so the first access to any of them builds the room and the Janus connection
 * behind it. Room callbacks and publisher and subscriber status changes are turned into delegate
 * calls, with status changes posted through DispatchQueue.main. The caller constructs the engine,
 * sets delegate, calls start, and calls deinit at the end.
 */
package com.velrito.witty.view.room.vm

import com.velrito.webrtc_extension.CameraXCapture
import com.velrito.witty.common.util.DispatchQueue
import com.velrito.witty.manager.account.accountManager
import com.velrito.witty.manager.account.familyManager
import com.velrito.witty.manager.janus.Janus
import com.velrito.witty.manager.janus.jInt
import com.velrito.witty.manager.janus.plugin.videoroom.JanusVideoRoom
import com.velrito.witty.manager.janus.plugin.videoroom.JanusVideoRoomDelegate
import com.velrito.witty.manager.janus.plugin.videoroom.VideoRoomParticipant
import com.velrito.witty.manager.janus.plugin.videoroom.VideoRoomPublisher
import com.velrito.witty.manager.janus.plugin.videoroom.VideoRoomSubscriber
import com.velrito.witty.manager.room.RoomSynchronizer
import com.velrito.witty.model.account.AccountModel
import com.velrito.witty.model.course.LessonModel
import java.lang.ref.WeakReference
import org.webrtc.EglBase

class ClassRoomEngine(l: LessonModel, egl: EglBase) : JanusVideoRoomDelegate
{
    val janus by lazy {
        Janus("wss://janus1.example:8989")
    }
    val room by lazy {
        val ret = JanusVideoRoom(janus, this)
        // Falls back to room 0 when jInt gives null for the appointment's room value.
        ret.room = appointment.room.jInt ?: 0
        ret
    }

    val publisher by lazy {
        val ret = VideoRoomPublisher(lesson.receiver.child.phone, room, egl)
        ret.userId = account.id
        ret.statusChanged = { status ->
            publisherStatusChanged(status)
        }
        ret
    }

    val subscriber by lazy {
        val ret = VideoRoomSubscriber(appointment.teacher.phone, room, egl)
        ret.userId = appointment.teacher.id
        ret.statusChanged = { status ->
            subscriberStatusChanged(status)
        }
        ret
    }

    val synchronizer by lazy {
        val ret = RoomSynchronizer(account.id, appointment)
        // Targets are worked out on each call from whoever is currently in room.online, not
        // captured once.
        ret.targets = {
            room.online.map { it.userId }
        }
        ret
    }

    // Participants other than the teacher feed, kept without duplicates and removed by joinId on
    // leave.
    private val observers: ArrayList<VideoRoomParticipant> by lazy { ArrayList<VideoRoomParticipant>() }

    val account: AccountModel
    private val appointment: LessonModel.Appointment
    val lesson: LessonModel

    // Held weakly, so every notification is silently dropped once the delegate is collected or
    // cleared.
    var delegate: WeakReference<ClassRoomEngineDelegate>? = null

    // Construction fails with NullPointerException when the lesson has no appointment or nobody is
    // signed in, and with IllegalArgumentException when the current child is null or differs from
    // the lesson's receiver child.
    init {
        val _appointment = l.appointment ?: throw NullPointerException("课程还没有被预约")
        val _account = accountManager.currentAccount ?: throw NullPointerException("未登录")
        val _child = familyManager.currentChild
        if (_child?.id != l.receiver.child.id) throw IllegalArgumentException("预约信息不匹配")
        account = _account
        appointment = _appointment
        lesson = l
    }

    // Touching each lazy property here creates any component not yet built before it is torn down.
    fun deinit()
    {
        janus.deinit()
        room.deinit()
        publisher.deinit()
        subscriber.deinit()
        synchronizer.deinit()
        delegate?.clear()
    }

    // Null gives false; the local user counts only while PUBLISHING, the teacher only while
    // SUBSCRIBING, and anyone else is online if listed in room.online.
    fun isOnline(userId: String?): Boolean
    {
        if (userId == null) return false
        if (userId == publisher.userId) {
            return publisher.status == VideoRoomPublisher.Status.PUBLISHING
        } else if (userId == subscriber.userId) {
            return subscriber.status == VideoRoomSubscriber.Status.SUBSCRIBING
        } else {
            room.online.forEach { it ->
                if (it.userId == userId) return true
            }
            return false
        }
    }

    // Preview starts before publishing; on success the teacher's current status is re-sent, on
    // failure the error is reported first and then the publisher's status.
    fun start()
    {
        publisher.startPreview()
        publisher.publish { e ->
            if (e == null) {
                subscriberStatusChanged(subscriber.status)
            } else {
                delegate?.get()?.onError(this, e)
                publisherStatusChanged(publisher.status)
            }
        }
    }

    fun stop() {
        publisher.stopPreview()
    }

    // Does nothing unless the capturer is a CameraXCapture; stopRecording likewise returns null
    // then.
    fun startRecording(path: String)
    {
        (publisher.videoCapturer as? CameraXCapture)?.startRecord(path)
    }

    fun stopRecording(): String?
    {
        return (publisher.videoCapturer as? CameraXCapture)?.stopRecord()
    }

    private fun publisherStatusChanged(status: VideoRoomPublisher.Status)
    {
        DispatchQueue.main.post {
            delegate?.get()?.onPublisherStatusChanged(
                    this,
                    publisher.userId,
                    JoinStatus.status(status))
        }
    }

    // Reports the teacher's state through onPublisherStatusChanged and only when its userId is
    // known; e.g. ONLINE enables the synchronizer and any other state disables it.
    private fun subscriberStatusChanged(status: VideoRoomSubscriber.Status)
    {
        DispatchQueue.main.post {
            subscriber.userId?.let { uid ->
                val _status = JoinStatus.status(status)
                // 如果老师在线才需要同步
                synchronizer.isEnabled = _status == JoinStatus.ONLINE
                delegate?.get()?.onPublisherStatusChanged(this, uid, _status)
            }
        }
    }

    override fun onJoining(room: JanusVideoRoom, participant: VideoRoomParticipant) {
        delegate?.get()?.onJoining(this, participant.userId)
    }

    // A publisher whose joinId matches subscriber.id is the teacher: its userId is copied to the
    // subscriber before subscribing, and every other publisher is recorded as an observer.
    override fun onJoined(room: JanusVideoRoom, publishers: List<VideoRoomParticipant>) {
        publishers.forEach { publisher ->
            if (publisher.joinId == subscriber.id) {
                subscriber.userId = publisher.userId
                subscriber.subscribe { e ->
                    if (e == null) {
                        delegate?.get()?.onPublisherJoined(this, publisher.userId)
                    } else {
                        delegate?.get()?.onError(this, e)
                        subscriberStatusChanged(subscriber.status)
                    }
                }
            } else {
                if (!observers.contains(publisher)) observers.add(publisher)
                delegate?.get()?.onObserverJoined(this, publisher.userId)
            }
        }
    }

    // Leaves are split the same way as joins, by comparing joinId with subscriber.id.
    override fun onLeave(room: JanusVideoRoom, participant: VideoRoomParticipant) {
        if (participant.joinId == subscriber.id) {
            delegate?.get()?.onPublisherLeave(this, participant.userId)
        } else {
            observers.removeAll { it.joinId == participant.joinId }
            delegate?.get()?.onObserverLeave(this, participant.userId)
        }
    }

    override fun onStream(room: JanusVideoRoom, publisher: VideoRoomParticipant) {
        if (publisher.joinId == subscriber.id)
            delegate?.get()?.onAddStream(this, publisher.userId)
    }

    // Bad-network events are routed as local or remote by joinId; other participants are ignored.
    override fun onBadNetwork(room: JanusVideoRoom, participant: VideoRoomParticipant) {
        when (participant.joinId) {
            publisher.id -> delegate?.get()?.onLocalBadNetwork(this)
            subscriber.id -> delegate?.get()?.onRemoteBadNetwork(this)
            else -> {}
        }
    }
}
