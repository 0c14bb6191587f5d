/*
 * Carries one outgoing WebSocket request: Gson serializes only header, as "request", and data,
 * while the @Transient fields track send state, timing, retries and level.
 */
package com.velrito.witty.net.websocket.core

import com.google.gson.annotations.SerializedName
import com.velrito.witty.common.ext.toJson

class WSRequest() {

    @Transient
    var retry = 0L
        private set

    @Transient var json = "{}"
    @Transient var level = 0
    @Transient var retryCallback = false
    @Transient  var sendState = WSRequestSendState.WAITING
    @Transient var sendTimes = 1
    @Transient var sentTime = 0L
    @Transient var waitingTime = 0L

    /**
     * 请求头
     */
    @SerializedName("request")
    var header = WSRequestHeader("", "")

    /**
     * 请求Body
     */
    private var data: WSRequestData? = null

    constructor(uri: String, id: String, data: WSRequestData?) : this() {
        this.header = WSRequestHeader(uri, id)
        this.data = data
        this.json = toJson(this)
    }

    fun refreshRetry() {
        // retry keeps the count from before the increment, so the old value can be found in json.
        val retry = this.retry++
        if (retryCallback) {
            sendTimes++
        }
        if (json.contains("{\"retry\"")) {
            // Example: going from 1 to 2 rewrites "content":{"retry":1, as "content":{"retry":2,;
            // the first call instead inserts "retry":1, at the start of content.
            json = json.replace("\"content\":{\"retry\":$retry,", "\"content\":{\"retry\":${this.retry},")
        } else if (json.contains("\"content\":{\"")) {
            json = json.replace("\"content\":{", "\"content\":{\"retry\":${this.retry},")
        }
    }

    fun equals(other: WSRequest): Boolean {
        return header.id == other.header.id
    }

    fun toEntity(): Request {
        return Request(0, header.id, toJson(header), json, level)
    }
}
