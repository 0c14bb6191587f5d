/*
 * Publishes the local camera and microphone to a video room as the publisher role, and keeps that
 * publication alive. publish joins the room, creates an offer, and sends a publish request
 * carrying the offer. It passes the returned answer to handle and sets PUBLISHING only after that
 * succeeds. A connection drop or a reset calls republish, which marks RECONNECTING and retries on
 * republishQueue until publishing succeeds or leave runs. Status and its online/offline timestamps
 * share statusLocker, while capture objects are built by createVideoCapturer and setupLocalStream
 * and disposed on the executor in deinit.
 */
package com.velrito.witty.manager.janus.plugin.videoroom

import com.velrito.webrtc_extension.CameraXEnumerator
import com.velrito.witty.common.ext.appContext
import com.velrito.witty.common.ext.fromJson
import com.velrito.witty.common.ext.getTrueTime
import com.velrito.witty.common.ext.toJson
import com.velrito.witty.common.ext.toMap
import com.velrito.witty.common.util.DispatchQueue
import com.velrito.witty.manager.janus.Candidate
import com.velrito.witty.manager.janus.JSEP
import com.velrito.witty.manager.janus.network.JanusError
import com.velrito.witty.manager.janus.network.JanusResponse
import java.util.Date
import org.webrtc.AudioSource
import org.webrtc.CameraVideoCapturer
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoCapturer
import org.webrtc.VideoSource

/**
 * The id passed in also becomes the default userId, set in init.
 */
class VideoRoomPublisher(i: String, v: JanusVideoRoom, e: EglBase) : VideoRoomRole(i, v, e) {

    // ROLE
    override var role: JanusVideoRoom.Role = JanusVideoRoom.Role.PUBLISHER

    // STATUS
    var statusChanged: ((Status) -> Unit)? = null

    private val statusLocker = Any()

    /**
     * Guarded by statusLocker and read through status; it starts as NONE.
     */
    private var _status = Status.NONE

    val status: Status
        get() = synchronized(statusLocker) { _status }

    /**
     * Set to the current time on entering PUBLISHING and cleared on entering any other state
     * except NONE, which leaves both dates untouched.
     */
    private var _onlineDate: Long? = null
    val onlineDate: Long?
        get() = synchronized(statusLocker) { _onlineDate }
    private var _offlineDate: Long? = null
    val offlineDate: Long?
        get() = synchronized(statusLocker) { _offlineDate }

    /**
     * Swaps the status under the lock and stamps dates only on a real change. For example,
     * PUBLISHING to DISCONNECT clears onlineDate and sets offlineDate to now, while a repeated
     * PUBLISHING neither restamps nor notifies.
     */
    internal fun setStatus(value: Status) {
        val status = synchronized(statusLocker) {
            val old = _status
            _status = value

            if (old != value) {
                when (value) {
                    Status.PUBLISHING -> {
                        _onlineDate = getTrueTime(Date())
                        _offlineDate = null
                    }
                    Status.NONE -> {
                    }
                    else -> {
                        _onlineDate = null
                        _offlineDate = getTrueTime(Date())
                    }
                }
            }

            old
        }

        if (status != value) {
            // Runs after the lock is released, so listener work never holds statusLocker.
            statusChanged?.invoke(value)
        }
    }

    /**
     * Sent in every join request and in slowlink reports.
     */
    lateinit var userId: String
    /**
     * These flags are copied into every publish request body, and nothing in this class changes
     * them.
     */
    private var videoEnable = true
    private var audioEnable = true
    private var dataEnable = true
    private var recordEnable = true

    private var audioSource: AudioSource? = null
    private var videoSource: VideoSource? = null
    var videoCapturer: VideoCapturer? = null
    private var textureHelper: SurfaceTextureHelper? = null

    init {
        this.userId = id
    }

    /**
     * Fields are nulled before disposal is queued, so later calls see null instead of disposed
     * objects. super.deinit runs right after queuing and does not wait for disposal.
     */
    override fun deinit() {
        val audioSource = this.audioSource
        this.audioSource = null
        val videoSource = this.videoSource
        this.videoSource = null
        val videoCapturer = this.videoCapturer
        this.videoCapturer = null
        val textureHelper = this.textureHelper
        this.textureHelper = null

        executor.execute {
            audioSource?.dispose()
            videoSource?.dispose()
            videoCapturer?.dispose()
            textureHelper?.dispose()
        }

        super.deinit()
    }

    override fun handleEvent(response: JanusResponse) {
        when (response.janus) {
            "slowlink" -> {
                // Reports packet loss for this publisher, counting a missing lost value as 1.
                val participant = VideoRoomParticipant().apply {
                    joinId = id
                    this.userId = this@VideoRoomPublisher.userId
                }
                room?.get()?.lostPacketIn(participant, response.lost ?: 1)
            }
            "media" -> {
            }
        }
        // Every event, slowlink included, still reaches the base handling.
        super.handleEvent(response)
    }

    override fun handleReset() {
        // Only a live or dropped publication is restarted; NONE, RECONNECTING and LEAVE are
        // ignored.
        when (status) {
            Status.PUBLISHING, Status.DISCONNECT -> republish()
            else -> {
            }
        }
    }

    override fun createVideoCapturer(): VideoCapturer? {
        val enumerator = CameraXEnumerator(appContext, 0.5f)

        // Prefers the first front-facing device and falls back to the first device of any kind.
        val cameraName = enumerator.deviceNames.firstOrNull {
            enumerator.isFrontFacing(it)
        } ?: enumerator.deviceNames.firstOrNull()

        videoCapturer = enumerator.createCapturer(cameraName, null)
        // setupLocalStream needs this helper to initialize the capturer, so this method must run
        // before it for video to flow.
        textureHelper = SurfaceTextureHelper.create("CaptureThread", egl.eglBaseContext)

        return videoCapturer
    }

    override fun setupConnection() {
        super.setupConnection()
        // setupLocalStream returns early when a stream exists, so a stream built by startPreview
        // is reused here.
        setupLocalStream()
        stream?.let { connection?.addStream(it) }
    }

    override fun leave(completion: (error: JanusError?) -> Unit) {
        // LEAVE is set first so that republish and any queued retry stop.
        setStatus(Status.LEAVE)
        super.leave(completion)
    }

    override fun onIceCandidate(candidate: IceCandidate) {
        // Each local candidate is sent to the room, and the result callbacks ignore the outcome.
        room?.get()?.send(Candidate(candidate), this, { }, { })
    }

    override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState) {
        if (newState == PeerConnection.IceGatheringState.COMPLETE) {
            // Candidate(true) is sent once, when gathering reaches COMPLETE.
            room?.get()?.send(Candidate(true), this, { }, { })
        }
    }

    override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) {
        when (newState) {
            PeerConnection.PeerConnectionState.DISCONNECTED,
            PeerConnection.PeerConnectionState.FAILED,
            PeerConnection.PeerConnectionState.CLOSED -> {
                // Only a live publication starts recovery, so a drop during RECONNECTING or LEAVE
                // does not queue another attempt.
                if (status != Status.PUBLISHING) {
                    return
                }

                setStatus(Status.DISCONNECT)

                // The Janus session is not reset on this path; the publisher only republishes.
                republish(false)
            }
            else -> {
                // NOTHING
            }
        }
    }

    /**
     * Returns at once if a stream exists. Otherwise it adds the audio track and then the video
     * track, creating each source only if it is missing.
     */
    private fun setupLocalStream() {
        if (stream != null) return

        stream = factory.createLocalMediaStream("ARDAMS")
        if (stream == null) return

        if (audioSource == null) audioSource = factory.createAudioSource(MediaConstraints())
        if (audioSource != null) {
            audioTrack = factory.createAudioTrack("ARDAMSa0", audioSource)
            audioTrack?.let {
                stream!!.addTrack(it)
            }
        }

        if (videoSource == null) videoSource = factory.createVideoSource(false)
        if (videoSource != null) {
            videoTrack = factory.createVideoTrack("ARDAMSv0", videoSource)
            videoTrack?.let {
                stream!!.addTrack(it)
            }
        }

        // Feeds captured frames into videoSource, and is skipped if createVideoCapturer was never
        // called.
        videoCapturer?.initialize(textureHelper, appContext, videoSource?.capturerObserver)

        renderer?.get()?.let { setup(it) }
    }

    fun publish(completion: (e: JanusError?) -> Unit) {
        // The old connection is cleaned first, so the offer is built on a fresh one.
        connection?.let { clean() }

        room?.get()?.join(JanusVideoRoom.JoinRole.publisher(id, userId), this, {
            create(JSEP.Type.OFFER, { offer ->
                publish(offer, {
                    // Status turns PUBLISHING only after handle succeeds, and then completion gets
                    // null.
                    handle(it, { setStatus(Status.PUBLISHING);completion(null) }) { e ->
                        completion(JanusError(e))
                    }
                }) {
                    completion(it)
                }
            }) {
                completion(JanusError(it))
            }
        }) {
            completion(it)
        }
    }

    internal fun publish(jsep: JSEP, success: ((JSEP) -> Unit), failure: (JanusError) -> Unit) {
        val body = HashMap<String, Any>().apply {
            this["request"] = "publish"
            this["audio"] = audioEnable
            this["video"] = videoEnable
            this["data"] = dataEnable
            this["record"] = recordEnable
            // Joins the room number and id, so room 1234 with id "abc" gives "1234abc". If the
            // room is gone, 100 is used in place of the room number.
            this["filename"] = "${room?.get()?.room ?: 100}$id"
        }
        val jsepAttr = jsep.toMap()
        room?.get()?.send(body, jsepAttr, this, {
            // The reply's jsep is converted to JSON and read back as a JSEP; if it is missing or
            // cannot be read, failure gets BAD_ENCODE.
            it.jsep?.toJson()?.fromJson<JSEP>()?.let { answer ->
                success(answer)
            } ?: failure(JanusError.BAD_ENCODE)
        }) {
            failure(it)
        }
    }

    /**
     * Works like publish but stops after creating the offer and hands it to the caller, with no
     * publish request sent.
     */
    fun join(success: ((JSEP) -> Unit), failure: (JanusError) -> Unit) {
        connection?.let { clean() }
        room?.get()?.join(JanusVideoRoom.JoinRole.publisher(id, userId), this, {
            create(JSEP.Type.OFFER, {
                success(it)
            }) {
                failure(JanusError(it))
            }
        }) {
            failure(it)
        }
    }

    /**
     * 重传
     */
    internal val republishQueue: DispatchQueue by lazy {
        DispatchQueue("VideoRoomPublisher.republishQueue")
    }

    internal fun republish(reset: Boolean = true) {
        // RECONNECTING is set at once, on the calling thread, so onConnectionChange will not start
        // a second attempt.
        if (status == Status.LEAVE) return
        setStatus(Status.RECONNECTING)

        republishQueue
            .postRunnable({
                // A retry queued earlier may run after another attempt has already succeeded, or
                // after leave, so it stops once publishing or left.
                if (status == Status.PUBLISHING || status == Status.LEAVE) return@postRunnable

                // 重置Janus
                if (reset) {
                    // The Janus reset happens only when the caller asked for it.
                    room?.get()?.janus?.reset(this)
                }

                publish {
                    // Success needs no action here because publish has already set PUBLISHING.
                    if (it == null) return@publish

                    // On code 436, this id is kicked through the manager and republish runs again
                    // whether the kick succeeds or fails, with no delay.
                    if (it.code == 436) {
                        room?.get()?.manager?.kick(id, {
                            republish(reset)
                        }) {
                            republish(reset)
                        }
                    } else {
                        // Any other error schedules another republish after a delay of 5000. Each
                        // retry sets RECONNECTING again and checks for LEAVE.
                        republishQueue.postRunnable({
                            republish(reset)
                        }, 5000)
                    }
                }
            })
    }

    /**
     * Builds the stream if needed, then captures at 640x480 and 30 fps. Nothing is captured unless
     * createVideoCapturer ran first.
     */
    fun startPreview() {
        setupLocalStream()
        videoCapturer?.startCapture(640, 480, 30)
    }

    fun stopPreview() {
        videoCapturer?.stopCapture()
    }

    fun switchCamera() {
        (videoCapturer as? CameraVideoCapturer)?.also {
            it.switchCamera(null)
        }
    }

    //  发布状态
    enum class Status {
        /**
         * The initial state; setting it leaves both dates unchanged.
         */
        NONE,
        PUBLISHING,  //  已发布
        DISCONNECT,  //  断开连接
        RECONNECTING,  //  重连中
        LEAVE  //  手动断开
    }
}
