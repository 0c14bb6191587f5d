/*
 * Wraps a websocket payload of type T with push metadata, serialized with Gson.
 */
package com.velrito.witty.net.websocket

import com.google.gson.annotations.SerializedName
import com.velrito.push.PushAgent

import java.util.UUID

class WSBodyContent<T>(
    intent: Int,
    @SerializedName("package") var pkg: T?,
    var chatType: Int = 0,
    id: String,
    isGoingToShowNotification: Int = 0,
    pushTitle: String? = null,
    pushPrefix: String? = null
) {
    /**
     * id is a fresh random UUID each time; the id constructor argument goes to pushID instead.
     */
    val id: String = UUID.randomUUID().toString()
    var intent: Int = -1
    var pushID: String = ""
    var pushType: Int = 1
    var pushTitle: String? = null
    var pushPrefix: String? = null
    var pushDevice = "android"
    val pushAppID = "witty"

    init {
        this.intent = intent
        this.pushID = id
        this.pushType = isGoingToShowNotification
        this.pushTitle = pushTitle
        this.pushPrefix = pushPrefix
        // After construction pushDevice holds the push platform's description rather than the
        // android default.
        this.pushDevice = PushAgent.INSTANCE.platform.desc
    }

}
