/*
 * Sends create, destroy, listparticipants and kick requests for a video room through a weakly held
 * JanusVideoRoom, and reports results through callbacks. Each request is a map passed to the
 * room's send or sendForMap with this manager as the handler, and incoming events are passed back
 * to the room. Once deinit runs or the room is collected, requests send nothing and never call
 * back, except createRoom after a success, which completes at once on the main queue.
 */
package com.velrito.witty.manager.janus.plugin.videoroom

import com.velrito.witty.common.ext.fromJson
import com.velrito.witty.common.ext.toJson
import com.velrito.witty.common.ext.toMap
import com.velrito.witty.common.util.DispatchQueue
import com.velrito.witty.manager.janus.JanusHandler
import com.velrito.witty.manager.janus.JanusPlugin
import com.velrito.witty.manager.janus.jInt
import com.velrito.witty.manager.janus.network.JanusError
import com.velrito.witty.manager.janus.network.JanusResponse
import com.velrito.witty.manager.janus.network.PluginResponse
import java.lang.ref.WeakReference
import java.util.concurrent.Semaphore

class VideoRoomManager(videoRoom: JanusVideoRoom) : JanusHandler {

    var room: WeakReference<JanusVideoRoom>? = WeakReference(videoRoom)

    override var handleId: String? = null

    override var handleLocker = Semaphore(1)

    /**
     * Falls back to a new JanusVideoRoom once the reference is gone, so a plugin is always
     * returned, but that object is not the managed room.
     */
    override val plugin: JanusPlugin get() = (room?.get() ?: JanusVideoRoom())

    override fun handleReset() = Unit

    /**
     * After this, every request is skipped and handleEvent drops events.
     */
    fun deinit() {
        room?.clear()
        room = null
    }

    /**
     * Only createRoom sets this, and nothing resets it, not even destroyRoom, so createRoom after
     * destroyRoom completes without sending.
     */
    var isCreated = false
        private set

    override fun handleEvent(response: JanusResponse) {
        room?.get()?.handleEvent(response)
    }

    fun createRoom(completion: (didFinish: JanusError?) -> Unit) {
        if (isCreated) {
            DispatchQueue.main.post { completion(null) }
            return
        }
        room?.get()?.let {
            // The create request starts from the room object's own fields. If toMap gives null,
            // nothing is sent and completion never runs.
            it.toMap()?.let { transaction ->
                transaction["request"] = "create"
                room?.get()?.send(transaction, null, this, {
                    val json = it.plugindata?.toJson()
                    // A missing or unparsable plugindata counts as success.
                    val pluginResponse = json?.fromJson<PluginResponse<Map<String, Any>>>() ?: run {
                        isCreated = true
                        return@send completion(null)
                    }

                    // 427: the room already exists, which counts as created
                    val errorCode = pluginResponse.errorCode
                    if (errorCode == null || errorCode == 427) {
                        isCreated = true
                        completion(null)
                        return@send
                    }

                    // Any other code leaves isCreated false, so a later call sends the request
                    // again.
                    completion(JanusError(errorCode, pluginResponse.error))
                }, {
                    completion(it)
                })
            }
        }
    }

    fun destroyRoom(completion: (didFinish: JanusError?) -> Unit) {
        val transaction = HashMap<String, Any>()
        transaction["request"] = "destroy"
        transaction["room"] = room?.get()?.let { it.room } ?: ""
        room?.get()?.send(transaction, null, this, {
            // Success is reported whatever the plugin replied; only errors from send's failure
            // path reach completion with an error.
            completion(null)
        }, {
            completion(it)
        })
    }

    fun participants(
        success: (participants: List<VideoRoomParticipant>) -> Unit,
        failure: (error: JanusError?) -> Unit
    ) {
        val transaction = HashMap<String, Any>()
        transaction["request"] = "listparticipants"
        transaction["room"] = room?.get()?.let { it.room } ?: ""

        room?.get()?.sendForMap(transaction, null, this, {
            val errorCode = it.errorCode
            // Plugin errors arrive inside a successful reply, so they are checked before the data
            // is read.
            if (errorCode != null) {
                failure(JanusError(errorCode, it.error))
                return@sendForMap
            }
            // The list is converted back to JSON and parsed into participants. Entries whose id
            // stays empty are dropped, and a missing or unparsable list gives an empty result.
            val participants = (it.data?.get("participants") as? List<*>)
                ?.let {
                    it.toJson()?.fromJson<ArrayList<VideoRoomParticipant>>()
                }
                ?.filter {
                    it.joinId.isNotEmpty()
                } ?: emptyList()
            success(participants)
        }, {
            failure(it)
        })
    }

    fun kick(joinId: String, success: () -> Unit, failure: (error: JanusError?) -> Unit) {
        val transaction = HashMap<String, Any>()
        transaction["request"] = "kick"
        transaction["room"] = room?.get()?.let { it.room } ?: ""
        // When jInt returns null, 0L is sent instead of failing locally.
        transaction["id"] = joinId.jInt ?: 0L

        room?.get()?.sendForMap(transaction, null, this, {
            val errorCode = it.errorCode
            if (errorCode != null) {
                failure(JanusError(errorCode, it.error))
                return@sendForMap
            }
            success()
        }, {
            failure(it)
        })
    }
}
