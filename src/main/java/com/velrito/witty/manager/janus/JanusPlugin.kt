/*
 * Wraps message and trickle-candidate bodies in request envelopes and passes them, with a handler,
 * to a Janus instance. Every reply or error is reposted through DispatchQueue.main. The two typed
 * helpers build on the message send: they parse plugindata as a PluginResponse and report a
 * present errorCode as a failure.
 */
package com.velrito.witty.manager.janus

import com.google.gson.reflect.TypeToken
import com.velrito.witty.common.ext.fromJson
import com.velrito.witty.common.ext.toJson
import com.velrito.witty.common.util.DispatchQueue
import com.velrito.witty.manager.janus.network.JanusError
import com.velrito.witty.manager.janus.network.JanusResponse
import com.velrito.witty.manager.janus.network.PluginResponse
import com.velrito.witty.manager.janus.plugin.videoroom.RoomInfo

open class JanusPlugin {
    /**
     * Gson skips transient fields, so neither janus nor plugin is written when this object is
     * serialised.
     */
    @Transient
    val janus: Janus
    @Transient
    open var plugin: String = ""

    /**
     * The no-argument constructor makes its own Janus rather than receiving a shared one.
     */
    constructor() {
        janus = Janus("")
    }

    constructor(j: Janus) {
        this.janus = j
    }

    /** Sends a plugin message and parses the plugin data as a room response. */
    fun sendForRoom(
        message: HashMap<String, Any>,
        jsep: HashMap<String, Any>? = null,
        handler: JanusHandler,
        success: (plugin: PluginResponse<RoomInfo>) -> Unit,
        failure: (error: JanusError) -> Unit,
    ) {
        send(message, jsep, handler, {
            // plugindata is written back to JSON and read again so its untyped content becomes a
            // typed PluginResponse; the anonymous TypeToken keeps the RoomInfo type argument at
            // runtime.
            val json = it.plugindata?.toJson()
            val response = if (it.plugindata != null && json != null) {
                json.fromJson(object : TypeToken<PluginResponse<RoomInfo>>() {})
            } else {
                null
            }
            if (response != null) {
                val errorCode = response.errorCode
                // A reply that arrives but carries an errorCode still goes to failure.
                if (errorCode != null) {
                    failure(JanusError(errorCode, response.error))
                } else {
                    // jsep comes from the outer response, not from plugindata, so it is copied
                    // onto the parsed response before success.
                    response.jsep = it.jsep
                    success(response)
                }
            } else {
                // Missing or unparseable plugindata is reported as JanusError.INVALID.
                failure(JanusError.INVALID)
            }
        }, {
            // Errors from the lower send reach failure unchanged.
            failure(it)
        })
    }

    /** Sends a plugin message and parses the plugin data as a generic map response. */
    fun sendForMap(
        message: HashMap<String, Any>,
        jsep: HashMap<String, Any>? = null,
        handler: JanusHandler,
        success: (plugin: PluginResponse<Map<String, Any>>) -> Unit,
        failure: (error: JanusError) -> Unit,
    ) {
        send(message, jsep, handler, {
            val json = it.plugindata?.toJson()
            val response = if (it.plugindata != null && json != null) {
                // Same flow as sendForRoom, but the plugin data stays a plain string-keyed map.
                json.fromJson(object : TypeToken<PluginResponse<Map<String, Any>>>() {})
            } else {
                null
            }
            if (response != null) {
                val errorCode = response.errorCode
                if (errorCode != null) {
                    failure(JanusError(errorCode, response.error))
                } else {
                    response.jsep = it.jsep
                    success(response)
                }
            } else {
                failure(JanusError.INVALID)
            }
        }, {
            failure(it)
        })
    }

    fun send(
        message: HashMap<String, Any>,
        jsep: HashMap<String, Any>? = null,
        handler: JanusHandler,
        success: (plugin: JanusResponse) -> Unit,
        failure: (error: JanusError) -> Unit,
    ) {
        // Envelope example: {"janus":"message","body":message} plus "jsep" only when it is given.
        val body = hashMapOf<String, Any>()
        body["janus"] = "message"
        body["body"] = message
        if (jsep != null) {
            body["jsep"] = jsep
        }

        janus.send(body, handler, {
            // Callbacks are posted to DispatchQueue.main, not run inside Janus's callback.
            DispatchQueue.main.post { success(it) }
        }, {
            DispatchQueue.main.post { failure(it) }
        })
    }

    fun send(
        trickle: Candidate,
        handler: JanusHandler,
        success: (plugin: JanusResponse) -> Unit,
        failure: (error: JanusError) -> Unit,
    ) {
        val body = hashMapOf<String, Any>()
        // Envelope: {"janus":"trickle","candidate":trickle}, with no body or jsep.
        body["janus"] = "trickle"
        body["candidate"] = trickle

        janus.send(body, handler, {
            DispatchQueue.main.post { success(it) }
        }, {
            DispatchQueue.main.post { failure(it) }
        })
    }

    /**
     * Default ignores events; subclasses override it.
     */
    open fun handleEvent(response: JanusResponse) {
    }
}
