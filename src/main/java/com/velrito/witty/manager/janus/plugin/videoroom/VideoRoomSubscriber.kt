/*
 * Manages one subscriber in a Janus video room: it joins as a subscriber to a feed, answers the
 * server's SDP, starts the stream, tracks a status with online and offline timestamps, and routes
 * audio to the speaker or the earpiece. subscribe() chains room join, then handle(), then the
 * start request, and sets SUBSCRIBING only at the end. handleEvent and onConnectionChange move the
 * status to UN_PUBLISH or DISCONNECT. handleReset and resubscribe retry every 5000 ms until a
 * subscribe succeeds or the status becomes LEAVE.
 */
package com.velrito.witty.manager.janus.plugin.videoroom

import com.google.gson.reflect.TypeToken
import com.velrito.witty.common.ext.appContext
import com.velrito.witty.common.ext.fromJson
import com.velrito.witty.common.ext.getTrueTime
import com.velrito.witty.common.ext.toJson
import com.velrito.witty.common.util.DispatchQueue
import com.velrito.witty.manager.janus.JSEP
import com.velrito.witty.manager.janus.network.JanusError
import com.velrito.witty.manager.janus.network.JanusResponse
import org.webrtc.EglBase
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import java.util.Date

class VideoRoomSubscriber(
    id: String,
    room: JanusVideoRoom,
    eglBase: EglBase
): VideoRoomRole(id, room, eglBase) {

    /**
     * Only SUBSCRIBING stamps an online time. Every other value except NONE stamps an offline
     * time.
     */
    enum class Status {
        NONE,                     // 无状态（创建）
        SUBSCRIBING,              // 正在订阅
        DISCONNECT,               // 无信号
        UN_PUBLISH,               // 用户退出
        RECONNECTING,             // 尝试重连
        LEAVE,                    // 离开房间（销毁）
    }

    // 房间角色
    override var role: JanusVideoRoom.Role = JanusVideoRoom.Role.SUBSCRIBER

    // 用户id
    var userId: String? = null

    // 订阅状态改变回调
    var statusChanged: ((status: Status) -> Unit)? = null

    // 订阅状态
    private var _status: Status = Status.NONE
    private val statusLocker = Any()
    /**
     * Updates the status and both timestamps under one lock. Setting the current value again
     * changes nothing and fires no callback.
     */
    internal fun setStatus(value: Status) {
        var changed = false
        synchronized(statusLocker) {
            val old = _status
            _status = value
            if (old != value) {
                if (value == Status.SUBSCRIBING) {
                    _onlineDate = getTrueTime(Date())
                    _offlineDate = null
                } else if (value != Status.NONE) {
                    _onlineDate = null
                    _offlineDate = getTrueTime(Date())
                }
                changed = true
            }
        }
        // The callback runs outside the lock, so a listener that reads status or the dates cannot
        // deadlock on statusLocker.
        if (changed) {
            statusChanged?.invoke(value)
        }
    }
    val status: Status get() = synchronized(statusLocker) { _status }

    // 上线时间
    private var _onlineDate: Long? = null
    val onlineDate get() = synchronized(statusLocker) { _onlineDate }

    // 下线时间
    private var _offlineDate: Long? = null
    val offlineDate get() = synchronized(statusLocker) { _offlineDate }

    // 扬声器开关
    var isSpeaker: Boolean = true
        private set

    // 重新订阅队列
    internal val resubscribeQueue: DispatchQueue by lazy { DispatchQueue("VideoRoomSubscriber.resubscribeQueue") }

    // 音频管理
    private val audioManager by lazy {
        // Created and initialised on first use, which is the first speaker call or deinit.
        AppRTCAudioManager.create(appContext).also {
            it.init()
        }
    }

    override fun deinit() {
        // Queued before super.deinit(), which shuts the executor down.
        executor.execute {
            audioManager.close()
        }
        super.deinit()
    }

    // MARK: - Override Functions for JanusRole

    override fun clean() {
        super.clean()
        audioTrack = null
        videoTrack = null
    }

    // MARK: - Override Functions for PeerConnectionRole

    override fun handleEvent(response: JanusResponse) {
        // res is what gets passed to the base handler. On hangup its plugindata is replaced with a
        // data map whose leaving entry is this id.
        val res = JanusResponse(response)
        // 用户离开
        if (response.janus == "hangup") {
            setStatus(Status.UN_PUBLISH)
            // 从房间列表中删除
            room?.get()?.janus?.reset(this)
            // 假的插件回复
            res.plugindata = hashMapOf(
                "data" to hashMapOf(
                    "leaving" to id
                )
            )
        }
        // slowLink
        // { janus: slowlink, session_id: 3320916892776544, sender: 7211776942369830, uplink: 1, lost: 6, mid: 1, media: video, ...}
        else if (response.janus == "slowlink") {
            val participant = VideoRoomParticipant().also {
                it.joinId = id
            }
            // Reports packet loss for this feed's joinId and uses 1 when the event carries no lost
            // count.
            room?.get()?.lostPacketIn(participant, response.lost ?: 1)
        }
        // { janus: media, session_id: 4479541629933495, sender: 7237403612942184, type: audio, receiving: true}
        else if (response.janus == "media") {
            // 没 SDP 信息
        }
        super.handleEvent(res)
    }

    /**
     * When the base handling of the incoming SDP succeeds, a local description of the reversed
     * type is created, and its result goes to success or failure.
     */
    override fun handle(sdp: JSEP, success: (JSEP) -> Unit, failure: (Throwable) -> Unit) {
        super.handle(sdp, {
            create(sdp.type.reverse(), success, failure)
        }, failure)
    }

    override fun handleReset() {
        // Only a subscriber that was live or had lost signal reconnects. NONE, RECONNECTING,
        // UN_PUBLISH and LEAVE are left alone, so an ongoing retry is not doubled.
        if (status == Status.SUBSCRIBING || status == Status.DISCONNECT) {
            resubscribe()
        }
    }

    /**
     * 离开房间
     */
    override fun leave(completion: (JanusError?) -> Unit) {
        setStatus(Status.LEAVE)
        super.leave(completion)
    }

    override fun onAddStream(stream: MediaStream) {
        this.stream = stream
        // Each track is the first of its kind in the stream, or null when the stream has none.
        audioTrack = stream.audioTracks.firstOrNull()
        videoTrack = stream.videoTracks.firstOrNull()
        refreshStatus()
        renderer?.get()?.let {
            setup(it)
        }
        // 通知房间
        room?.get()?.streamAdded(id)
    }

    override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) {
        when (newState) {
            // Other connection states leave the status unchanged.
            PeerConnection.PeerConnectionState.DISCONNECTED,
            PeerConnection.PeerConnectionState.FAILED,
            PeerConnection.PeerConnectionState.CLOSED -> {
                // A close caused by leaving the room or by the user hanging up must not turn into
                // DISCONNECT, which would start a reconnect.
                if (status == Status.LEAVE || status == Status.UN_PUBLISH) return
                setStatus(Status.DISCONNECT)
            }
            else -> { }
        }
    }

    // MARK: - Data Functions

    /**
     * 订阅（默认视频+音频）
     */
    fun subscribe(completion: (error: JanusError?) -> Unit) {
        // A previous connection is cleaned before joining again, so a resubscribe starts from
        // empty tracks.
        val connection = connection
        if (connection != null) {
            clean()
        }
        room?.get()?.join(
            role = JanusVideoRoom.JoinRole.subscriber(id),
            handler = this,
            success = { response ->
                response.jsep?.let { it.toJson()?.fromJson(JSEP::class.java) }?.let { jsep ->
                    this.handle(jsep, { jsep ->
                        this.subscribe(jsep, {
                            // The status becomes SUBSCRIBING only after join, SDP handling and
                            // start have all succeeded.
                            setStatus(Status.SUBSCRIBING)
                            completion.invoke(null)
                        }, {
                            completion.invoke(it)
                        })
                    }, {
                        // Failures from SDP handling are wrapped in a JanusError.
                        completion.invoke(JanusError(it))
                    })
                } ?: kotlin.run {
                    completion.invoke(JanusError.BAD_ENCODE)
                }
            },
            failure = {
                completion.invoke(it)
            }
        )
    }

    /**
     * 携带 jsep 开始订阅
     */
    fun subscribe(jsep: JSEP, success: () -> Unit, failure: (error: JanusError) -> Unit) {
        // Sends the start request together with the local jsep, converted to a plain map through
        // JSON.
        val body = hashMapOf<String, Any>(
            "request" to "start"
        )
        val jsepMap = jsep.toJson()?.fromJson<HashMap<String, Any>>(
            object : TypeToken<HashMap<String, Any>>() {}
        )
        room?.get()?.send(
            message = body,
            jsep = jsepMap,
            handler = this,
            success = {
                success.invoke()
            },
            failure = {
                failure.invoke(it)
            }
        )
    }

    /**
     * 重新订阅
     */
    internal fun resubscribe() {
        // Marks RECONNECTING first, so handleReset ignores this subscriber while the retry runs.
        setStatus(Status.RECONNECTING)
        // 清空透传
        room?.get()?.janus?.reset(this)
        this.subscribe {
            // 如果发生错误，继续重连
            if (it != null) {
                resubscribeQueue.postRunnable({
                    // Checked when the delayed retry runs, so leaving during the 5000 ms wait ends
                    // the loop.
                    if (status != Status.LEAVE) {
                        resubscribe()
                    }
                }, 5000L)
            }
        }
    }

    /**
     * 切换扬声器
     */
    fun enableSpeaker(): Boolean {
        // changed is true whenever audioManager is non-null, so isSpeaker follows the requested
        // device.
        val changed = audioManager?.apply {
            setAudioDevice(AppRTCAudioManager.AudioDevice.SPEAKER_PHONE)
        } != null
        if (changed) {
            isSpeaker = true
        }
        return changed
    }

    /**
     * 切换听筒
     */
    fun disableSpeaker(): Boolean {
        val changed = audioManager?.apply {
            setAudioDevice(AppRTCAudioManager.AudioDevice.EARPIECE)
        } != null
        if (changed) {
            isSpeaker = false
        }
        return changed
    }

    /**
     * 按上次记录刷新扬声器状态
     */
    fun refreshSpeaker() {
        // Applies the last chosen route again, for example after the audio manager has been
        // recreated.
        if (isSpeaker) {
            enableSpeaker()
        } else {
            disableSpeaker()
        }
    }

    /**
     * 切换扬声器状态
     */
    fun switchSpeaker() {
        // Toggles the route based on isSpeaker. The Boolean result of the speaker call is ignored
        // here.
        if (isSpeaker) {
            disableSpeaker()
        } else {
            enableSpeaker()
        }
    }

}
