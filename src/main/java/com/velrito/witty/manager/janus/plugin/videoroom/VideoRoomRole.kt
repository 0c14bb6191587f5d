/*
 * Wraps one WebRTC peer connection in a Janus video room. It is both the handler that Janus sends
 * this handle's events to and the observer of its own PeerConnection. The room is held weakly, and
 * events, requests and leave calls go through it. The connection is built lazily from a shared
 * factory on the first handle or create call, so either can start signalling. Remote SDP is
 * applied by handle; local SDP is made by create, which sets the local description before
 * reporting. Teardown disposes the connection and then the factory on one background thread, in
 * submission order.
 */
package com.velrito.witty.manager.janus.plugin.videoroom

import android.media.AudioFormat
import com.velrito.webrtc_extension.CameraXCapture
import com.velrito.witty.common.ext.appContext
import com.velrito.witty.manager.janus.JSEP
import com.velrito.witty.manager.janus.JanusHandler
import com.velrito.witty.manager.janus.JanusPlugin
import com.velrito.witty.manager.janus.SimpleSdpObserver
import com.velrito.witty.manager.janus.network.JanusError
import com.velrito.witty.manager.janus.network.JanusResponse
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Semaphore
import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SoftwareVideoEncoderFactory
import org.webrtc.VideoCapturer
import org.webrtc.VideoSink
import org.webrtc.VideoTrack
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * Subclasses set the role, supply a capturer and override the empty observer callbacks.
 */
open class VideoRoomRole(
    val id: String,
    room: JanusVideoRoom,
    val egl: EglBase
) : JanusHandler, PeerConnection.Observer {

    /**
     * One permit, so at most one holder of this handle's lock at a time.
     */
    override var handleLocker: Semaphore = Semaphore(1)
    override var handleId: String? = null

    /**
     * Responses are dropped once the weakly held room has been collected.
     */
    override fun handleEvent(response: JanusResponse) {
        room?.get()?.handleEvent(response)
    }

    override fun handleReset() {

    }

    /**
     * When the room has been collected, a new JanusVideoRoom is returned instead of null.
     */
    override val plugin: JanusPlugin
        get() {
            return room?.get() ?: JanusVideoRoom()
        }

    /**
     * Built on first access, which is usually the first setupConnection call.
     */
    val factory: PeerConnectionFactory by lazy {
        //Initialize PeerConnectionFactory globals.
        val initializationOptions = PeerConnectionFactory.InitializationOptions.builder(appContext)
            .createInitializationOptions()
        PeerConnectionFactory.initialize(initializationOptions)

        // createVideoCapturer is called here only to check its type. A CameraXCapture gets the
        // recorded microphone samples as 16-bit PCM. Any other result, including the default null,
        // keeps the builder's default audio module.
        val builder = PeerConnectionFactory.builder()
        (createVideoCapturer() as? CameraXCapture)
            ?.let {
                builder.setAudioDeviceModule(
                    JavaAudioDeviceModule.builder(appContext)
                        .setSamplesReadyCallback(it)
                        .setAudioFormat(AudioFormat.ENCODING_PCM_16BIT)
                        .createAudioDeviceModule()
                )
            }

        //Create a new PeerConnectionFactory instance.
        builder
            .setOptions(PeerConnectionFactory.Options())
            .setVideoEncoderFactory(SoftwareVideoEncoderFactory())
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(egl.eglBaseContext))
            .createPeerConnectionFactory()
    }

    var connection: PeerConnection? = null
    var audioTrack: AudioTrack? = null
    var videoTrack: VideoTrack? = null
    var stream: MediaStream? = null

    open var role = JanusVideoRoom.Role.PUBLISHER
    private var videoEnabled = true
    private var audioEnabled = true

    var renderer: WeakReference<VideoSink>? = null

    /**
     * Weak, so this role does not keep its room alive.
     */
    var room: WeakReference<JanusVideoRoom>? = WeakReference(room)

    /**
     * A single thread runs disposals in order. The connection dispose queued by clean therefore
     * always runs before the factory dispose queued by deinit.
     */
    val executor: ExecutorService = Executors.newSingleThreadExecutor()

    open fun setupConnection() {
        // Later handle and create calls reuse the existing connection. After clean clears it, the
        // next call builds a fresh one.
        if (connection != null) {
            return
        }
        val stuns = listOf(
            PeerConnection.IceServer
                .builder("turn:turn.example")
                .setUsername("YOUR_TURN_USERNAME")
                .setPassword("YOUR_TURN_PASSWORD")
                .createIceServer()
        )
        val config = PeerConnection.RTCConfiguration(stuns)
        connection = factory.createPeerConnection(
            config,
            connectConstraints(),
            this
        )
    }

    /**
     * The sink is removed before it is added, so calling this twice with the same sink does not
     * attach it twice.
     */
    fun setup(v: VideoSink) {
        videoTrack?.removeSink(v)
        this.renderer = WeakReference(v)
        videoTrack?.addSink(v)
    }

    /**
     * Returns the detached sink, or null if none was set or it was collected.
     */
    fun removeRender(): VideoSink? {
        return this.renderer?.get()?.also { sink ->
            videoTrack?.removeSink(sink)
        }
    }

    open fun deinit() {
        this.clean()
        executor.execute {
            factory.dispose()
        }
        executor.shutdown()
    }

    open fun clean() {
        this.stream = null
        // The field is cleared before disposal is queued. A setupConnection call made meanwhile
        // then builds a new connection rather than reusing the one being disposed.
        val connection = this.connection
        this.connection = null
        executor.execute {
            connection?.dispose()
        }
    }

    /**
     * On success the callback receives the same JSEP it was given.
     */
    open fun handle(sdp: JSEP, success: (JSEP) -> Unit, failure: (Throwable) -> Unit) {
        this.setupConnection()
        val description = SessionDescription(sdp.type.sdpType(), sdp.sdp)
        connection!!.setRemoteDescription(object : SimpleSdpObserver() {
            override fun onSetSuccess() {
                success(sdp)
            }

            override fun onSetFailure(error: String) {
                failure(JanusError.SDP_FAILED)
            }
        }, description)
    }

    fun create(type: JSEP.Type, success: (JSEP) -> Unit, failure: (Throwable) -> Unit) {
        this.setupConnection()
        // Any type other than ANSWER produces an offer.
        val action: (SdpObserver, MediaConstraints) -> Unit = when (type) {
            JSEP.Type.ANSWER -> connection!!::createAnswer
            JSEP.Type.OFFER -> connection!!::createOffer
            else -> connection!!::createOffer
        }
        action.invoke(object : SimpleSdpObserver() {
            override fun onCreateSuccess(sdp: SessionDescription) {
                // If clean ran before creation finished, the safe call skips this step and neither
                // callback fires.
                connection?.setLocalDescription(object : SimpleSdpObserver() {
                    override fun onSetSuccess() {
                        success(JSEP(type, sdp.description))
                    }

                    override fun onSetFailure(error: String) {
                        failure(JanusError.SDP_FAILED)
                    }
                }, sdp)
            }

            override fun onCreateFailure(error: String) {
                failure(JanusError.SDP_FAILED)
            }
        }, sdpConstraints())
    }

    private fun connectConstraints(): MediaConstraints {
        return MediaConstraints().apply {
            optional.add(MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"))
        }
    }

    private fun sdpConstraints(): MediaConstraints {
        return MediaConstraints().apply {
            // IceRestart is set on every offer or answer this class creates, so each one requests
            // new ICE credentials.
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"))
            mandatory.add(MediaConstraints.KeyValuePair("IceRestart", "true"))
        }
    }

    open fun leave(completion: (JanusError?) -> Unit) {
        val leaveRequest = hashMapOf<String, Any>(
            "request" to "leave"
        )
        // On success, completion runs first and then Janus resets this handle. If the room is
        // gone, completion is never called.
        room?.get()?.send(leaveRequest, handler = this, success = {
            completion.invoke(null)
            room?.get()?.janus?.reset(this)
        }, failure = { error ->
            completion.invoke(error)
        })
    }

    /**
     * The flag is kept even with no track yet, so refreshStatus can apply it later.
     */
    fun enableVideo() {
        videoEnabled = true
        videoTrack?.setEnabled(true)
    }

    fun disableVideo() {
        videoEnabled = false
        videoTrack?.setEnabled(false)
    }

    fun mute() {
        audioEnabled = false
        audioTrack?.setEnabled(false)
    }

    fun unmute() {
        audioEnabled = true
        audioTrack?.setEnabled(true)
    }

    /**
     * With no audio track this always unmutes, which only sets the flag until a track exists.
     */
    fun switchMute() {
        audioTrack?.let {
            if (it.enabled()) {
                mute()
            } else {
                unmute()
            }
        } ?: kotlin.run {
            unmute()
        }
    }

    /**
     * Reapplies the stored flags to tracks created later. For example, after mute() with no track,
     * audioEnabled is false, so this disables the new audio track.
     */
    fun refreshStatus() {
        if (videoEnabled) {
            enableVideo()
        } else {
            disableVideo()
        }
        if (audioEnabled) {
            unmute()
        } else {
            mute()
        }
    }

    /**
     * The default null leaves the factory on its default audio device module.
     */
    open fun createVideoCapturer(): VideoCapturer? {
        return null
    }

    /*------- PeerConnection.Observer functions ------*/
    override fun onSignalingChange(state: PeerConnection.SignalingState) {
    }

    /**
     * Every PeerConnection.Observer callback in this class is empty.
     */
    override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {
    }

    override fun onIceConnectionReceivingChange(b: Boolean) {
    }

    override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) {
    }

    override fun onIceCandidate(candidate: IceCandidate) {
    }

    override fun onIceCandidatesRemoved(candidates: Array<IceCandidate>) {
    }

    override fun onAddStream(stream: MediaStream) {
    }

    override fun onRemoveStream(stream: MediaStream) {
    }

    override fun onDataChannel(dc: DataChannel) {
    }

    override fun onRenegotiationNeeded() {
    }

    override fun onAddTrack(rtpReceiver: RtpReceiver, mediaStreams: Array<MediaStream>) {

    }

    override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) {
    }
}
