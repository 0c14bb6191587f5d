package com.velrito.witty.model.chat

import com.velrito.witty.common.ext.toJson
import kotlin.jvm.Transient
import kotlin.properties.Delegates

class SessionModel {

    /**
     * Gson skips transient fields, so dbId never appears in this model's JSON.
     */
    @Transient
    var dbId: Long = 0
    var id: String = ""
    var target: String = ""
    var type: Int = 0
    var name: String = ""
    var senderName: String? = null
    var senderAvatar: String? = null
    var readTime: Long = 0
    var lastInput: String = ""
    var lastInputType: Int = 0
    var lastAts: ArrayList<ATSomeOne>? = null
    var destroy: Int = 0
    var anonymous: Boolean = false
    var urgent: Boolean = false
    var atTime: Long = 0L


    /** changing lastMessage or unread notifies statusChanged */
    var lastMessage: MessageModel? by Delegates.observable(null) { _, _, _ ->
        statusChanged?.invoke()
    }
    /**
     * Fires on every assignment, even when the value is unchanged.
     */
    var unread: Int by Delegates.observable(0) { _, _, _ ->
        statusChanged?.invoke()
    }

    var statusChanged: (() -> Unit)? = null

    /**
     * Fields without a Session column are dropped.
     */
    fun toEntity():Session{
        return Session(
            dbId = this.dbId,
            id = this.id,
            target = this.target,
            type = this.type,
            readTime = this.readTime,
            lastInput = this.lastInput,
            lastInputType = this.lastInputType,
            lastAts = this.lastAts?.toJson(),
            destroy = this.destroy,
            anonymous = this.anonymous,
            urgent = this.urgent,
            atTime = this.atTime
        )
    }

    companion object {
        fun getTarget(sessionId: String, me: String, type: Int): String {
            // Removes "$me", "me$" and "$type". For example, "b$a$0" with me "a" and type 0 gives
            // "b".
            return sessionId.replace("$$me", "").replace("$me$", "").replace("$$type", "")
        }

        fun getSessionId(target: String, me: String, type: Int): String {
            // For types 0 and 3, the larger id goes first, so both sides build the same id. For
            // example, target "b", me "a" and type 0 give "b$a$0".
            return if (type == 0 || type == 3) {
                if (target > me) {
                    "$target$$me$$type"
                } else {
                    "$me$$target$$type"
                }
            } else {
                "$target$$type"
            }
        }
    }
}
