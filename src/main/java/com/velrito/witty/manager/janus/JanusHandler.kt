/*
 * Contract for a plugin handle holder: a handle id, its plugin, a semaphore, and event and reset
 * callbacks.
 */
package com.velrito.witty.manager.janus

import com.velrito.witty.manager.janus.network.JanusResponse
import java.util.concurrent.Semaphore

interface JanusHandler {
    var handleId: String?
    val plugin: JanusPlugin
    var handleLocker: Semaphore

    fun handleEvent(response: JanusResponse)
    fun handleReset()
}
