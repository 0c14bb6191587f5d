/*
 * Holds one chat message as mutable fields and posts EventBus events when its status or upload
 * progress changes. Fields marked transient are skipped by serializers that honour the JVM
 * transient modifier. Equality and hashing use id alone, so two instances with the same id count
 * as one message. The media and appearance helpers are built lazily around this instance.
 */
package com.velrito.witty.model.chat

import com.velrito.witty.common.Event
import com.velrito.witty.common.ext.getTrueTime
import org.greenrobot.eventbus.EventBus
import java.util.Date
import kotlin.properties.Delegates

class MessageModel {

    @Transient
    var dbId: Long = 0

    var id: String = ""

    var version: String = "1"

    var content: String? = null

    var url: String? = null

    var senderName: String? = null

    var senderAvatar: String? = null

    var sendTime: Long = 0

    @Transient
    var readTime: Long = 0

    var sessionId: String = ""

    var sessionType = 0

    var sender: String = ""

    @Transient
    var source: Int = 1

    var describe1: String? = null

    var describe2: String? = null

    var describe3: String? = null

    var describe4: String? = null

    var describe5: String? = null

    var describe6: String? = null

    var type = MessageType.TEXT

    @delegate:Transient
    var status by Delegates.observable(0) { _, oldValue, newValue ->
        if (!callback.interruptPostStatus && oldValue != newValue)
            EventBus.getDefault().post(Event("MESSAGE_STATUS_CHANGED", this))
    }

    @Transient
    var needUploadProgress = false

    @delegate:Transient
    var uploadProgress by Delegates.observable(0) { _, oldValue, newValue ->
        if (oldValue != newValue && needUploadProgress)
            EventBus.getDefault().post(Event("MESSAGE_UPLOAD_PROGRESS_CHANGED", this))
    }

    var destroy = 0

    var anonymous = false

    var urgent = false

    @delegate:Transient
    val media by lazy { MessageMedia(this) }

    @delegate:Transient
    val appearance by lazy { MessageAppearance(this) }

    val isPlayed get() = readTime != 0.toLong()

    /**
     * The timestamps are in milliseconds and destroy is in seconds: a message read at 1,000 with
     * destroy 10 is destroyed once getTrueTime reaches 11,000.
     */
    fun isDestroyed() = readTime != 0.toLong() && destroy != 0 && Date().getTrueTime() >= readTime + destroy * 1000

    @Transient
    var callback = MessageCallback()

    /**
     * For a text message, a describe1 of "a,b" gives [a, b].
     */
    val atArray: List<String>?
        get() {
            return when (type) {
                0 -> describe1?.split(",")
                else -> null
            }
        }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        return (other as MessageModel).id == id
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

}
