/*
 * JanusRequestProvider sends JSON requests over a websocket, tagging each with a random
 * transaction id and keeping its completion in callbackDic. The entry stays until a response with
 * that transaction arrives or a periodic sweep expires it. Responses with no matching entry go to
 * handlePoll. The socket state listener schedules reconnects after CLOSED or DEAD. A one-permit
 * semaphore lets only one connect run at a time, and queued sends wait on it until that connect
 * finishes. The constructor runs setup and starts the sweep, and deinit takes all of this down.
 */
package com.velrito.witty.manager.janus.network

import com.velrito.witty.common.ext.fromJson
import com.velrito.witty.common.ext.getTrueTime
import com.velrito.witty.common.ext.toJson
import com.velrito.witty.common.util.DispatchQueue
import com.velrito.witty.common.util.L
import com.velrito.witty.net.websocket.core.WSClient
import com.velrito.witty.net.websocket.core.WSState
import java.util.Date
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

class JanusRequestProvider(u: String) {
    private val reconnectQueue: DispatchQueue by lazy { DispatchQueue("JanusRequestProvider.reconnectQueue") }
    private val sendQueue: DispatchQueue by lazy { DispatchQueue("JanusRequestProvider.sendQueue") }

    private val locker = Any()
    /**
     * Held for the length of one connect attempt; request only waits on it as a gate and does not
     * keep it.
     */
    private val connectWait = Semaphore(1)

    /**
     * Sweeps every 4000 ms, so an expired callback fires up to about 4 s late, e.g. a 6000 ms
     * timeout fails between 6 and 10 s.
     */
    private val timeoutTimer = Timer()
    private var aliveTimer: Timer? = null
    private val socket by lazy {
        WSClient(url, listOf("janus-protocol"), false).apply {
            stateChanged = { state ->
                statusChanged?.invoke(state)
            }
        }
    }

    /**
     * Receives responses with no registered transaction, and successful keepalive replies.
     */
    var handlePoll: ((JanusResponse) -> Unit)? = null

    var statusChanged: ((WSState) -> Unit)? = null

    /**
     * Keyed by transaction id; every access goes through locker.
     */
    private var callbackDic: HashMap<String, CallbackWrap> = HashMap()

    val url: String = u

    /***************************** Init methods *****************************/
    init {
        setup()
        timeoutTimer.schedule(object : TimerTask() {
            override fun run() {
                checkTimeout()
            }
        }, 0, 4000L)
    }

    /**
     *
     * @return WSState
     */
    val status: WSState
        get() = socket.state
    /**
     * Incremented on every move to OPEN, so reconnects count too.
     */
    var connectedCount = 0
        private set


    /**
     *
     * @return Unit
     */
    fun deinit() {
        // Listeners are replaced with no-ops first, so the CLOSED and DEAD handlers in setup do
        // not schedule a reconnect during teardown.
        socket.listenState {  }
        socket.receiveError { }
        socket.receiveData { }
        socket.deinit()
        stopKeepAlive()
        timeoutTimer.cancel()
        reconnectQueue.cleanupQueue()
        sendQueue.cleanupQueue()
    }

    fun setup() {
        socket.receiveError {
            handleSocket(it)
        }
        socket.receiveData {
            val res = it.fromJson(JanusResponse::class.java)
            if (res == null) {
                handleSocket(JanusError.BAD_ENCODE)
                return@receiveData
            }
            // Acks carry no result
            if (res.janus == "ack") {
                return@receiveData
            }

            // Removing the entry under the lock means only one of this path and checkTimeout can
            // take a given callback.
            val function = synchronized(locker) { this.callbackDic.remove(res.transaction)?.callback }
            if (function != null) {
                removeCallback(res.transaction)
                function.invoke(JanusResult.success(res))
            } else {
                handlePoll?.invoke(res)
            }
        }
        socket.listenState {
            L.d(TAG, "WebSocket state: $it")
            when (it) {
                WSState.CLOSED -> {
                    // CLOSED retries after 3000 ms and DEAD after 100 ms. connect returns early if
                    // the socket is already open or another connect holds the permit.
                    reconnectQueue.postRunnable({ connect() }, 3000)
                }
                WSState.DEAD -> {
                    reconnectQueue.postRunnable({ connect() }, 100)
                }
                WSState.OPEN -> {
                    connectedCount++
                }
                else -> {
                    // Other states need no action
                }
            }
        }
    }

    /**
     *
     * @return Unit
     */
    private fun connect() {
        var acquired = false
        try {
            // Returns at once if another connect holds the permit; that connect is left to finish.
            acquired = connectWait.tryAcquire()
        } catch (ignored: Exception) {
        }
        if (!acquired) {
            return
        }
        if (status == WSState.OPEN) {
            connectWait.release()
            return
        }
        // The permit stays held until WSClient calls this block, and queued sends wait on it in
        // the meantime.
        socket.connect {
            connectWait.release()
        }

    }

    private fun setCallback(callback: (JanusResult) -> Unit, timeout: Long, transaction: String) {
        synchronized(
            locker
        ) {
            // endTime is absolute, e.g. now 1000 with timeout 6000 gives 7000.
            this.callbackDic[transaction] =
                CallbackWrap(callback, System.currentTimeMillis() + timeout)
        }
    }

    private fun getCallback(transaction: String): ((JanusResult) -> Unit)? {
        synchronized(
            locker
        ) {
            return this.callbackDic[transaction]?.callback
        }
    }

    private fun removeCallback(transaction: String) {
        synchronized(
            locker
        ) {
            this.callbackDic.remove(transaction)
        }
    }

    /**
     *
     * @param parameter Map<String, Any?>
     * @param completion Function1<JanusResult, Unit>
     * @return Unit
     */
    fun request(
        parameter: Map<String, Any?>,
        timeout: Long = TIMEOUT,
        completion: (JanusResult) -> Unit
    ) {
        // Copied so that adding the transaction leaves the caller's map unchanged.
        val dic = HashMap(parameter)
        // Create transaction
        val transaction = UUID.randomUUID().toString()
        dic["transaction"] = transaction

        // Request
        if (status != WSState.OPEN) {
            // Starts the connect before queuing, so the send runnable can wait on its permit.
            connect()
        }
        sendQueue.postRunnable(Runnable {
            var status = false
            try {
                // The same timeout bounds the wait for the connect and then the response, so a
                // failure can take about twice timeout plus the sweep delay.
                status = connectWait.tryAcquire(timeout, TimeUnit.MILLISECONDS)
            } catch (ignored: Exception) {
            }
            if (status) {
                // Released at once, because the permit only shows that no connect is still
                // running.
                connectWait.release()
                if (this.socket.state == WSState.OPEN) {
                    // Registered before sending, so a fast response finds its callback.
                    setCallback(completion, timeout, transaction)
                    socket.send(dic.toJson())
                } else {
                    // The connect finished but the socket is not open, so this is reported as
                    // CONNECT_TIMEOUT as well.
                    completion.invoke(JanusResult.failure(JanusError.CONNECT_TIMEOUT))
                }
            } else {
                completion.invoke(JanusResult.failure(JanusError.CONNECT_TIMEOUT))
            }
        })

    }

    /**
     *
     * @param sessionId String
     * @return Unit
     */
    fun keepAlive(sessionId: String) {
        // Calling this again cancels the previous timer, so only one session is kept alive.
        if (this.aliveTimer != null) {
            this.stopKeepAlive()
        }
        this.aliveTimer = Timer()
        // The first keepalive goes out after 20 s, then one every 20 s.
        this.aliveTimer?.schedule(object : TimerTask() {
            override fun run() {
                keepAliveInternal(sessionId)
            }
        }, 20000L, 20000L)
    }

    private fun keepAliveInternal(sessionId: String) {
        // A session id that is not numeric is sent as 0.
        val dic: HashMap<String, Any> = hashMapOf(
            "janus" to "keepalive",
            "session_id" to (sessionId.toLongOrNull() ?: 0L)
        )

        // Successful replies go to handlePoll, and failures such as timeouts are dropped.
        this.request(dic) { result ->
            if (result.value is JanusResponse) {
                handlePoll?.invoke(result.value as JanusResponse)
            }
        }
    }

    /**
     *
     * @return Unit
     */
    fun stopKeepAlive() {
        this.aliveTimer?.cancel()
        this.aliveTimer = null
    }

    /**
     *
     * @return Unit
     */
    fun checkTimeout() {
        val now = System.currentTimeMillis()
        synchronized(locker) {
            // Remove timeout
            val copyDic = HashMap(this.callbackDic)
            for (item in copyDic) {
                val callback = item.value.callback
                if (now >= item.value.endTime) {
                    this.callbackDic.remove(item.key)
                    callback.invoke(JanusResult.failure(JanusError.TIMEOUT))
                }
            }
        }
    }

    private fun handleSocket(throwable: Throwable) {
    }

    companion object {
        private const val TAG = "JanusRequestProvider"
        /**
         * Default time in milliseconds for both the connect wait and the response.
         */
        private const val TIMEOUT = 6000L
    }

}
