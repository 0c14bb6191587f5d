/*
 * Holds a video room's settings, which Gson serializes under the annotated names and which skip
 * every @Transient field, and keeps the list of participants it knows are online. Incoming plugin
 * events are parsed into a VideoRoomEvent, which updates `online` and notifies the delegate. To
 * join, the manager first creates the room, and then a join request built from a JoinRole is sent.
 * A successful reply is compared with `online` to report new and departed publishers, and the
 * reply's list then replaces `online`.
 */
package com.velrito.witty.manager.janus.plugin.videoroom

import com.google.gson.annotations.SerializedName
import com.velrito.witty.common.ext.fromJson
import com.velrito.witty.common.ext.toJson
import com.velrito.witty.manager.janus.Janus
import com.velrito.witty.manager.janus.JanusHandler
import com.velrito.witty.manager.janus.JanusPlugin
import com.velrito.witty.manager.janus.network.JanusError
import com.velrito.witty.manager.janus.network.JanusResponse
import com.velrito.witty.manager.janus.network.PluginResponse
import java.lang.ref.WeakReference

class JanusVideoRoom: JanusPlugin {
    companion object {
        private const val NAME = "janus.plugin.videoroom"
    }
    var allowed: List<String>? = null

    /** 房间描述 */
    @SerializedName(value = "description")
    var desc: String? = null

    /** pin code, enable this to make sure only authorized users can join. */
    var pin: String? = null

    /** admin secret，for example you can send "edit" requests only if your user provides it*/
    var secret: String? = null

    /** 房间号，这里指定了 4563476 */
    var room: Long = 4563476

    /** 最大发布者（publishers，即允许多少主播连麦，但能同时出镜不代表有多少人听得到，因为处理能力有限）*/
    var publishers = 10

    /** audiocodec for all publishers*/
    var audiocodec = "opus"

    /** videocodec for all publishers, e.g. vp8，h264*/
    var videocodec = "vp8"

    /** 是否录制 */
    var record = true

    /** janus服务器录制文件的目录 */
    @SerializedName(value = "rec_dir")
    var recDir="/home/user/projects"

    /** 是否使用字符串作为id。默认为true */
    @SerializedName(value = "string_ids")
    var isStringId: Boolean = true

    /** 开启的话将发出消息新人再加入的通知 */
    @SerializedName(value = "notify_joining")
    var notifyJoining = true

    /**
     * Matched by joinId throughout; handleEvent adds and removes entries, and a successful join
     * replaces the whole list.
     */
    @Transient
    var online = ArrayList<VideoRoomParticipant>()

    @delegate:Transient
    val manager: VideoRoomManager by lazy { VideoRoomManager(this) }

    // 私锁
    @Transient
    val locker = Any()

    @Transient
    override var plugin = NAME

    /**
     * Held weakly, so every callback goes through get() and is silently skipped once the delegate
     * is gone or was never set.
     */
    @Transient
    var delegate: WeakReference<JanusVideoRoomDelegate>? = null

    constructor()

    constructor(j: Janus, d: JanusVideoRoomDelegate) : super(j) {
        this.delegate = WeakReference(d)
    }

    /**
     * Clears the delegate after tearing down the manager, so later events notify nobody.
     */
    fun deinit() {
        manager.deinit()
        delegate?.clear()
        delegate = null
    }

    /**
     * Unknown joinIds are ignored, so onStream fires only for participants already in `online`.
     */
    fun streamAdded(joinId: String) {
        online.firstOrNull { it.joinId == joinId }
            ?.let { delegate?.get()?.onStream(this, it) }
    }

    /**
     * A missing userId is filled from the matching online entry, or left as "" if none matches; a
     * count of 51 reports bad network, 50 does not.
     */
    fun lostPacketIn(participant: VideoRoomParticipant, count: Int) {
        if (participant.userId.isEmpty()) {
            participant.userId = online.firstOrNull { it.joinId == participant.joinId }?.userId ?: ""
        }
        if (count > 50) {
            delegate?.get()?.onBadNetwork(this, participant)
        }
    }

    /**
     * The "data" map is re-serialized and parsed as a VideoRoomEvent; if it is absent or not a
     * map, nothing changes. One event may carry several fields, handled in the order joining,
     * publishers, leaving, unpublished.
     */
    override fun handleEvent(response: JanusResponse) {
        super.handleEvent(response)
        val data = response.plugindata
        val json = (data?.get("data") as? Map<*, *>)?.toJson()
        val event = json?.fromJson<VideoRoomEvent>()
        event?.joining?.let {
            online.add(it)
            delegate?.get()?.onJoining(this, it)
        }
        event?.publishers?.let {
            online.addAll(it)
            delegate?.get()?.onJoined(this, it)
        }
        // The delegate gets a new participant that carries only the joinId, not the removed entry.
        event?.leaving?.let { id ->
            val p = VideoRoomParticipant()
            p.joinId = id
            online.removeAll { it.joinId == id }
            delegate?.get()?.onLeave(this, p)
        }
        event?.unpublished?.let { id ->
            val p = VideoRoomParticipant()
            p.joinId = id
            online.removeAll { it.joinId == id }
            delegate?.get()?.onLeave(this, p)
        }
    }

    fun join(role: JoinRole,
             handler: JanusHandler,
             success: (PluginResponse<RoomInfo>) -> Unit,
             failure: (JanusError) -> Unit) {
        // A null error from createRoom means the room is usable and the join proceeds; any error
        // goes straight to failure.
        manager.createRoom { error ->
            when (error) {
                null -> joinInternal(role, handler, success, failure)
                else -> failure(error)
            }
        }
    }

    private fun joinInternal(role: JoinRole,
                      handler: JanusHandler,
               success: (PluginResponse<RoomInfo>) -> Unit,
               failure: (JanusError) -> Unit) {
        val content = HashMap<String, Any>()
        content["request"] = "join"
        content["room"] = this.room
        if (role.value == Role.PUBLISHER) {
            // Non-numeric ids become 0, so "abc" is sent as id 0; the same applies to feed below.
            content["id"] = role.id.toLongOrNull() ?: 0L
            content["display"] = role.name
            content["ptype"] = Role.PUBLISHER.value
        } else if (role.value == Role.SUBSCRIBER) {
            content["feed"] = role.feed.toLongOrNull() ?: 0L
            content["ptype"] = Role.SUBSCRIBER.value
        }
        // The caller's success runs before the publisher reconciliation below.
        sendForRoom(content, handler = handler,
            success = { response ->
                success(response)
                response.data?.publishers?.let { publishers ->
                    // 新加入的发布者
                    val newMan = ArrayList<VideoRoomParticipant>()
                    // For example, with `online` holding A and B and a reply listing B and C:
                    // onJoined gets [C], onLeave gets A, and `online` becomes [B, C]. onJoined is
                    // called even when the list is empty.
                    for (publisher in publishers) {
                        if (!online.any { it.joinId == publisher.joinId }) {
                            newMan.add(publisher)
                        }
                    }
                    delegate?.get()?.onJoined(this, newMan)
                    // 已离开的成员
                    for (participant in online) {
                        if (!publishers.any { it.joinId == participant.joinId }) {
                            delegate?.get()?.onLeave(this, participant)
                        }
                    }
                    // A copy of the reply's list, so later changes to `online` don't touch the
                    // response.
                    online = ArrayList(publishers)
                }
            },
            failure = { error -> failure(error) })
    }

    /**
     * The constructor chosen sets the role: the publisher form fills id and name, the subscriber
     * form fills feed, and unused fields stay "".
     */
    class JoinRole {
        var id = ""
        var name = ""
        var feed = ""
        val value: Role

        constructor(f: String) {
            value = Role.SUBSCRIBER
            feed = f
        }

        constructor(i: String, n: String) {
            value = Role.PUBLISHER
            id = i
            name = n
        }

        companion object {
            fun publisher(id: String, name: String): JoinRole {
                return JoinRole(id, name)
            }
            fun subscriber(feed: String): JoinRole {
                return JoinRole(feed)
            }
        }
    }

    /**
     * The value string is sent as the join request's ptype.
     */
    enum class Role(val value: String) {
        PUBLISHER("publisher"),
        SUBSCRIBER("subscriber");
    }
}
