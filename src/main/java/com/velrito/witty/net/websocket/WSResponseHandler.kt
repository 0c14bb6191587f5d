/*
 * Handles socket events by pulling queued message packages whenever a type-0 response arrives or
 * the socket connects. A lock-guarded pair of flags keeps only one pull in flight: a pull
 * requested during another is recorded and replayed once the current pull returns. The isReceiving
 * flag is set on connect and cleared when a pull ends with nothing left, and it posts an event on
 * each change.
 */
package com.velrito.witty.net.websocket

import com.velrito.witty.common.Event
import com.velrito.witty.common.util.DispatchQueue
import com.velrito.witty.manager.account.socketProvider
import com.velrito.witty.manager.account.urlProvider
import com.velrito.witty.net.websocket.core.WSRequest
import com.velrito.witty.net.websocket.core.WSResponse
import com.velrito.witty.net.websocket.core.WSResponseHandle
import kotlin.properties.Delegates
import org.greenrobot.eventbus.EventBus

class WSResponseHandler : WSResponseHandle {

    companion object {
        const val EVENT_RECEIVE_CHANGED = "event_receive_changed"
    }

    private var isGetMessage = false
    private var needGetMessage = false
    private val locker = Object()

    /**
     * Observable so only real transitions post EVENT_RECEIVE_CHANGED, carrying the new value.
     */
    private var isReceiving : Boolean by Delegates.observable(false) { _, oldValue, newValue ->
        if (oldValue != newValue) {
            EventBus.getDefault().post(Event(EVENT_RECEIVE_CHANGED, newValue))
        }
    }

    override fun handle(response: WSResponse) {
        // 只处理类型为 0 的响应，触发拉取消息包
        if (response.header?.type == 0) {
            pullSocketPackages()
        }
    }

    override fun handle(data: String): WSResponse? {
        return WSResponseFactory.createResponse(data)
    }

    override fun handle(error: Int, request: WSRequest): WSResponse {
        return WSResponseFactory.createResponse(request, error)
    }

    override fun handleWhenSocketConnected() {
        synchronized(locker) {
            isReceiving = true
        }
        // Forced, so it starts even if an earlier pull is still marked in flight.
        pullSocketPackages(true)
    }

    override fun handleSocketConnect(isReconnect: Boolean): Boolean {
        if (isReconnect) {
            // 重连时先同步一次
            urlProvider.sync { }
        }
        return true
    }

    override fun handleResetSocket() {
        synchronized(locker) {
            isGetMessage = false
        }
    }

    private fun pullSocketPackages(force: Boolean = false) {
        val shouldPull: Boolean
        synchronized(locker) {
            // Example: a type-0 response during a pull only sets needGetMessage, and the pull's
            // callback then schedules one more pull.
            if (isGetMessage && !force) {
                needGetMessage = true
                shouldPull = false
            } else {
                isGetMessage = true
                needGetMessage = false
                shouldPull = true
            }
        }

        if (!shouldPull) {
            return
        }

        // The in-flight flag is cleared before packages are processed, so a type-0 response
        // arriving during processing starts a new pull at once rather than being deferred.
        socketProvider.receivePackages { packages, rCode ->
            val needGetMessage: Boolean
            synchronized(locker) {
                isGetMessage = false
                needGetMessage = this@WSResponseHandler.needGetMessage
            }

            packages.forEach { WSIntentProcessor.process(it) }

            // A positive rCode or a deferred request schedules another pull with a delay of 100;
            // otherwise receiving ends.
            if (rCode > 0 || needGetMessage) {
                // 继续拉取
                DispatchQueue.global.postRunnable({
                    pullSocketPackages()
                }, 100)
            } else {
                // 拉取完成
                synchronized(locker) {
                    isReceiving = false
                }
            }
        }
    }


}
