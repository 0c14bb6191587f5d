/*
 * Lets the logged-in account observe a booked lesson's video room. It joins as a publisher and
 * subscribes to the teacher's and student's feeds when they appear among the room's publishers.
 * Room callbacks arrive through JanusVideoRoomDelegate and go to a weakly held delegate, and the
 * two subscribing flags decide whether the synchronizer is enabled. Set delegate before calling
 * start(), and call deinit() to release everything.
 */
package com.velrito.witty.view.room.vm

import com.velrito.witty.manager.account.accountManager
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
import org.webrtc.EglBase
import java.lang.ref.WeakReference

// 旁听引擎
class ObserverRoomEngine(l: LessonModel, egl: EglBase) : JanusVideoRoomDelegate {
    private val appointment: LessonModel.Appointment
    val account: AccountModel
    val lesson: LessonModel

    /**
     * Construction throws NullPointerException when the lesson has no appointment or no account is
     * logged in, so every later member can rely on both.
     */
    init {
        appointment = l.appointment ?: throw NullPointerException("课程还没有被预约")
        this.account = accountManager.currentAccount ?: throw NullPointerException("未登录")
        lesson = l
    }

    /**
     * Every callback goes through delegate?.get()?, so events are dropped silently when no
     * delegate is set or it has been collected.
     */
    var delegate: WeakReference<ObserverRoomEngineDelegate>? = null

    val janus by lazy {
        Janus("wss://janus.example:8989")
    }

    val room: JanusVideoRoom by lazy {
        val videoRoom = JanusVideoRoom(janus, this)
        // The room number comes from appointment.room through jInt and falls back to 0L when that
        // gives null.
        videoRoom.room = appointment.room.jInt ?: 0L
        videoRoom
    }

    // 旁听者
    val observer: VideoRoomPublisher by lazy {
        val publisher = VideoRoomPublisher(account.phone, room, egl)
        publisher.userId = account.id
        // PUBLISHING counts as online and every other status reports offline for the observer's
        // own userId.
        publisher.statusChanged = {
            this.publisherOnlineStatusChanged(it == VideoRoomPublisher.Status.PUBLISHING)
        }
        publisher
    }

    /**
     * Written by the teacher and student statusChanged callbacks and read together in
     * subscriberOnlineStatusChanged.
     */
    private var teacherSubscribing = false
    private var studentSubscribing = false

    // 老师
    val teacher: VideoRoomSubscriber by lazy {
        val subscriber = VideoRoomSubscriber(appointment.teacher.phone, room, egl)
        subscriber.userId = appointment.teacher.id
        subscriber.statusChanged = {
            teacherSubscribing = it == VideoRoomSubscriber.Status.SUBSCRIBING
            this.subscriberOnlineStatusChanged(
                online = it == VideoRoomSubscriber.Status.SUBSCRIBING,
                userId = subscriber.userId)
        }
        subscriber
    }

    // 学生
    val student: VideoRoomSubscriber by lazy {
        // Unlike the teacher, no userId is set here, so the student's userId is only the one
        // onJoined copies from the matching participant.
        val subscriber = VideoRoomSubscriber(lesson.receiver.child.phone, room, egl)
        subscriber.statusChanged = {
            studentSubscribing = it == VideoRoomSubscriber.Status.SUBSCRIBING
            this.subscriberOnlineStatusChanged(
                online = it == VideoRoomSubscriber.Status.SUBSCRIBING,
                userId = subscriber.userId)
        }
        subscriber
    }

    val synchronizer by lazy {
        val syn = RoomSynchronizer(account.id, appointment)
        // The lambda is re-evaluated on each call, so the targets follow the room's current online
        // list.
        syn.targets = { room.online.map { it.userId } }
        syn
    }

    // 其它任何参课人
    val observers by lazy { ArrayList<VideoRoomParticipant>() }

    // 释放资源
    fun deinit() {
        // Touching each lazy member here creates any that was never used before it is released.
        janus.deinit()
        room.deinit()
        observer.deinit()
        teacher.deinit()
        student.deinit()
        synchronizer.deinit()
        delegate?.clear()
    }

    // 开始
    fun start() {
        // The success callback is empty because going online is reported through the publisher's
        // statusChanged, and a join failure goes to onError.
        observer.join({}, {
            delegate?.get()?.onError(this, it)
        })
    }

    // 结束
    fun stop() {
        // Only the local preview is stopped, and the room stays joined until deinit().
        observer.stopPreview()
    }

    // 旁听在线状态改变
    private fun publisherOnlineStatusChanged(online: Boolean) {
        delegate?.get()?.onOnlineChanged(this, online, observer.userId)
    }

    // 订阅者在线状态改变
    private fun subscriberOnlineStatusChanged(online: Boolean, userId: String?) {
        // Syncing stays enabled while either subscriber is still subscribed.
        synchronizer.isEnabled = teacherSubscribing || studentSubscribing
        // A null userId means the subscriber was never matched in onJoined, so the delegate is not
        // told.
        if (userId != null) {
            delegate?.get()?.onOnlineChanged(this, online, userId)
        }
    }

    // 某个人加入
    override fun onJoining(room: JanusVideoRoom, participant: VideoRoomParticipant) {
        delegate?.get()?.onJoining(this, participant.userId)
    }

    // 加入成功
    override fun onJoined(room: JanusVideoRoom, publishers: List<VideoRoomParticipant>) {
        // Each publisher is matched by joinId against the teacher's and student's id. For example,
        // a list with the teacher and two others subscribes to the teacher and adds both others to
        // observers.
        publishers.forEach { participant ->
            when (participant.joinId) {
                teacher.id -> {
                    teacher.userId = participant.userId
                    // The callback's argument is an error, or null on success, which is then
                    // reported as onPublisherJoined.
                    teacher.subscribe {
                        if (it != null) {
                            delegate?.get()?.onError(this, it)
                        } else {
                            delegate?.get()?.onPublisherJoined(this, participant.userId)
                        }
                    }
                }

                student.id -> {
                    student.userId = participant.userId
                    student.subscribe {
                        if (it != null) {
                            delegate?.get()?.onError(this, it)
                        } else {
                            delegate?.get()?.onPublisherJoined(this, participant.userId)
                        }
                    }
                }

                else -> {
                    // The contains check keeps repeated reports from adding duplicates, but
                    // onObserverJoined fires each time.
                    if (!observers.contains(participant)) {
                        observers.add(participant)
                    }
                    delegate?.get()?.onObserverJoined(this, participant.userId)
                }
            }
        }
    }

    // 某个人离开
    override fun onLeave(room: JanusVideoRoom, participant: VideoRoomParticipant) {
        when (participant.joinId) {
            teacher.id -> {
                // The delegate hears of the departure before the subscription is left, and the
                // leave result is ignored.
                delegate?.get()?.onPublisherLeave(this, participant.userId)
                teacher.leave { }
            }

            student.id -> {
                delegate?.get()?.onPublisherLeave(this, participant.userId)
                student.leave { }
            }

            else -> {
                // Matching by joinId removes every entry for that join, whatever the other fields
                // hold.
                observers.removeAll {
                    it.joinId == participant.joinId
                }
                delegate?.get()?.onObserverLeave(this, participant.userId)
            }
        }
    }

    // 新的发布者
    override fun onStream(room: JanusVideoRoom, publisher: VideoRoomParticipant) {
        // Streams from anyone but the teacher or student raise no event.
        if (publisher.joinId == teacher.id) {
            delegate?.get()?.onAddStream(this, publisher.userId)
        } else if (publisher.joinId == student.id) {
            delegate?.get()?.onAddStream(this, publisher.userId)
        }
    }

    // 网络不好
    override fun onBadNetwork(room: JanusVideoRoom, participant: VideoRoomParticipant) {
        // Bad-network events from other participants are ignored.
        if (participant.joinId == teacher.id) {
            delegate?.get()?.onTeacherBadNetwork(this)
        } else if (participant.joinId == student.id) {
            delegate?.get()?.onStudentBadNetwork(this)
        }
    }
}
