/*
 * Wraps one nv-websocket-client socket and reports its life as WSState values. connect posts
 * connectInternal to connectQueue, which recreates the socket when needed and starts an
 * asynchronous connect. Listener callbacks then hop onto socketQueue, where callStateChanged
 * updates state, notifies stateClosure and EventBus, and fires the one-shot open and close
 * completions. Once OPEN, a heartbeat sends three pings and arms a pong timeout; each pong
 * schedules the next round, and a missed pong disconnects with DEAD. state is guarded by locker,
 * while the closures and ping tasks are touched mostly from socketQueue.
 */
package com.velrito.witty.net.websocket.core

import com.neovisionaries.ws.client.WebSocket
import com.neovisionaries.ws.client.WebSocketAdapter
import com.neovisionaries.ws.client.WebSocketException
import com.neovisionaries.ws.client.WebSocketFactory
import com.neovisionaries.ws.client.WebSocketFrame
import com.neovisionaries.ws.client.WebSocketState
import com.velrito.witty.common.Event
import com.velrito.witty.common.ext.getTrueTime
import com.velrito.witty.common.ext.isAppForeground
import com.velrito.witty.common.util.DispatchQueue
import com.velrito.witty.common.util.L
import java.util.Date
import javax.net.ssl.SSLContext
import org.greenrobot.eventbus.EventBus

class WSClient(
    val url: String,
    protocols: List<String>,
    private val notify: Boolean = true
) : WebSocketAdapter() {

    /**
     * Replaced through recreate() on connectQueue by loadSSL and connectInternal, while send,
     * disconnect and the heartbeat use whichever instance is current.
     */
    private var socket: WebSocket
    private val factory: WebSocketFactory
    /**
     * Guards only _state; the closures and tasks below are not covered by it.
     */
    private val locker = Any()
    /**
     * Serial queue for listener callbacks, state reports, completions and the delayed ping and
     * pong-timeout tasks.
     */
    private val socketQueue = DispatchQueue("WSClient/socketQueue")
    /**
     * Serial queue for connectInternal and the SSL-driven recreation, so two connect attempts
     * never run at once.
     */
    private val connectQueue = DispatchQueue("WSClient/connectQueue")

    private var _state = WSState.NONE

    /**
     * The getTrueTime value taken when state last became OPEN, and 0 after any other change;
     * WSRequestProvider checks it against its authentication deadline.
     */
    val connectTime: Long
        get() = _connectTime
    private var _connectTime: Long = 0
    /** When the current connect attempt started, so that a hung attempt can be replaced. */
    private var connectStartTime = 0L

    /**
     * 状态发生变化
     */
    var stateChanged: ((newState: WSState) -> Unit)? = null

    /**
     * Only the latest connect completion is kept; onConnected invokes it with true or onError with
     * false, and then it is cleared.
     */
    private var openClosure: ((success: Boolean) -> Unit)? = null
    /**
     * Set by disconnect and taken by whichever of disconnect's posted task, onError or
     * onDisconnected runs first; later ones find null.
     */
    private var closeClosure: ((error: String?) -> Unit)? = null
    private var receiveClosure: ((message: String) -> Unit)? = null
    private var errorClosure: ((error: WebSocketException) -> Unit)? = null
    /**
     * Set by listenState and called from callStateChanged, unlike stateChanged, which the state
     * setter calls only on a real change.
     */
    private var stateClosure: ((newState: WSState) -> Unit)? = null

    /**
     * 是否在等待Pong帧。
     */
    private var waitingForPong = false

    /**
     * 发送Ping帧的任务
     */
    private var pendingPingTask: Runnable? = null
    /**
     * Latest pong-timeout task, kept so a newer round or a close can cancel it.
     */
    private var pongTimeoutTask: Runnable? = null

    /**
     * WebSocket连接状态
     */
    var state: WSState
        get() = synchronized(locker) {
            _state
        }
        set(value) {
            // Old and new values are swapped under locker; stateChanged runs after the lock is
            // released, and only when the value differs.
            val oldValue = synchronized(locker) {
                val old = _state
                _state = value
                old
            }
            if (oldValue != value) {
                this.stateChanged?.invoke(value)
            }
        }

    init {
        // CONNECT_TIMEOUT of 5000 ms bounds the connection attempt, and hostname verification
        // stays on for wss.
        factory = WebSocketFactory().setConnectionTimeout(CONNECT_TIMEOUT.toInt()).setVerifyHostname(true)
        socket = factory.createSocket(com.velrito.witty.net.OkHttpFactory.socketUrl(url))
        socket.addListener(this)

        protocols.forEach {
            socket.addProtocol(it)
        }
    }

    /**
     * 反初始化
     */
    fun deinit() {
        // The heartbeat is cancelled first so no ping or timeout task runs afterwards; CLOSED is
        // reported on the calling thread, not on socketQueue.
        pendingPingTask?.let { socketQueue.cancelRunnable(it) }
        pongTimeoutTask?.let { socketQueue.cancelRunnable(it) }
        socket.disconnect()
        callStateChanged(WSState.CLOSED)
        L.i(TAG, "**********")
    }

    /**
     * 加载SSL上下文，这个是链接wss://时候的安全策略
     */
    fun loadSSL(ssl: SSLContext) {
        factory.setSSLContext(ssl)
        // A socket that has not connected yet is rebuilt so that it picks up the new context, on
        // connectQueue so that it cannot swap the socket under connectInternal.
        connectQueue.postRunnable(Runnable {
            if (socket.state == WebSocketState.CREATED) {
                socket = socket.recreate()
            }
        })
    }

    /**
     *程序返回前景
     */
    fun applicationForeground() {
        // A ping round with a 2-second pong timeout, so a connection that died in the background
        // turns DEAD within about 2000 ms. force=true re-sends OPEN or DEAD even when unchanged;
        // an unopened socket makes sendPing a no-op and DEAD is reported at once.
        socketQueue.postRunnable(Runnable {
            sendPing(2)
            callStateChanged(
                if (socket.isOpen) {
                    WSState.OPEN
                } else {
                    WSState.DEAD
                }, true
            )
        })
    }

    /**
     * 程序在后台
     */
    fun applicationBackground() {
        // Stops the heartbeat without closing the socket; sendPingWithDelay also refuses to
        // reschedule while in the background.
        pendingPingTask?.let { socketQueue.cancelRunnable(it) }
        pongTimeoutTask?.let { socketQueue.cancelRunnable(it) }
    }

    /////////////////////////////////////////////////////////////////////////
    //region // Public Method
    /////////////////////////////////////////////////////////////////////////

    /**
     * 主动链接socket
     */
    fun connect(completion: ((success: Boolean) -> Unit)? = null) {
        // When already OPEN the completion still runs asynchronously on socketQueue; otherwise it
        // waits for onConnected or onError.
        if (state == WSState.OPEN) {
            socketQueue.postRunnable(Runnable {
                completion?.invoke(true)
            })
        } else {
            openClosure = completion
            connectQueue.postRunnable(Runnable {
                connectInternal()
            })
        }
    }

    /**
     * 断开socket连接
     */
    fun disconnect(state: WSState = WSState.CLOSED, completion: ((error: String?) -> Unit)? = null) {
        closeClosure = completion
        // Close code 1000 is a normal closure, sent with no reason and a 100 ms close delay.
        socket.disconnect(1000, null, 100)
        // State and completion are handled here without waiting for onDisconnected; the state
        // parameter shadows the property, and the pong timeout passes DEAD.
        socketQueue.postRunnable(Runnable {
            callStateChanged(state)
            pendingPingTask?.let { socketQueue.cancelRunnable(it) }
            pongTimeoutTask?.let { socketQueue.cancelRunnable(it) }
            closeClosure?.invoke(null)
            closeClosure = null
        })
    }

    /**
     * 发送消息
     */
    fun send(text: String): Boolean {
        // Returns false without queueing anything when not open; true only means the frame was
        // handed to the socket.
        return if (socket.isOpen) {
            L.i(TAG, "SEND: $text")
            socket.sendText(text)
            true
        } else {
            false
        }
    }

    /**
     * 内部的Socket链接
     */
    private fun connectInternal() {
        // Runs on connectQueue. The hang limit below is CONNECT_TIMEOUT * 2, 10000 ms.
        if (state == WSState.OPEN) return
        // An attempt already under way serves this request too, unless it has hung.
        if (socket.state == WebSocketState.CONNECTING &&
            System.currentTimeMillis() - connectStartTime < CONNECT_TIMEOUT * 2) return

        // A socket leaves CREATED once it has tried to connect and cannot connect again, so any
        // later attempt needs a fresh copy from recreate().
        if (socket.state != WebSocketState.CREATED) {
            socket = socket.recreate()
        }

        connectStartTime = System.currentTimeMillis()
        socket.connectAsynchronously()
        // Posted to socketQueue so CONNECTING is ordered before the OPEN or CLOSED that the
        // listener callbacks post.
        socketQueue.postRunnable(Runnable {
            callStateChanged(WSState.CONNECTING)
        })
    }

    /**
     * 监听链接状态的变化
     */
    fun listenState(changed: (newState: WSState) -> Unit) {
        // A later call replaces the listener; receiveData and receiveError work the same way.
        this.stateClosure = changed
    }

    /**
     * 监听接收到新的消息
     */
    fun receiveData(coming: (msg: String) -> Unit) {
        this.receiveClosure = coming
    }

    /**
     * 接收到错误
     */
    fun receiveError(coming: (error: WebSocketException) -> Unit) {
        this.errorClosure = coming
    }

    //endregion /////////////////////////////////////////////////////////////////////////

    /////////////////////////////////////////////////////////////////////////
    //region // WebSocketAdapter
    /////////////////////////////////////////////////////////////////////////

    override fun onConnected(
        websocket: WebSocket?,
        headers: MutableMap<String, MutableList<String>>?
    ) {
        socketQueue.postRunnable(Runnable {
            // OPEN before the completion: the caller sends as soon as it hears of the connection
            callStateChanged(WSState.OPEN)
            openClosure?.invoke(true)
            openClosure = null
            // Starts the heartbeat for the new connection.
            sendPing()
        })
    }

    override fun onError(websocket: WebSocket?, cause: WebSocketException?) {
        // Fails a pending connect, reports CLOSED and stops the heartbeat; closeClosure gets the
        // error text, then errorClosure the exception when present.
        socketQueue.postRunnable(Runnable {
            openClosure?.invoke(false)
            openClosure = null
            callStateChanged(WSState.CLOSED)
            pendingPingTask?.let { socketQueue.cancelRunnable(it) }
            pongTimeoutTask?.let { socketQueue.cancelRunnable(it) }
            closeClosure?.invoke(cause?.localizedMessage)
            closeClosure = null
            cause?.let { errorClosure?.invoke(it) }
        })
    }

    override fun onDisconnected(
        websocket: WebSocket?,
        serverCloseFrame: WebSocketFrame?,
        clientCloseFrame: WebSocketFrame?,
        closedByServer: Boolean
    ) {
        socketQueue.postRunnable(Runnable {
            callStateChanged(WSState.CLOSED)
            pendingPingTask?.let { socketQueue.cancelRunnable(it) }
            pongTimeoutTask?.let { socketQueue.cancelRunnable(it) }
            closeClosure?.invoke(null)
            closeClosure = null
        })
    }

    override fun onTextMessage(websocket: WebSocket?, text: String?) {
        socketQueue.postRunnable(Runnable {
            L.i(TAG, "RECEIVE: $text")
            // Text is dropped unless state is OPEN when this task runs, so messages arriving after
            // a close report are ignored.
            if (state == WSState.OPEN) {
                if (text != null) {
                    receiveClosure?.invoke(text)
                }
            }
        })
    }

    override fun onPongFrame(websocket: WebSocket?, frame: WebSocketFrame?) {
        socketQueue.postRunnable(Runnable {
            // Any pong clears the flag. A round sends three pings, so up to three pongs arrive,
            // and each calls sendPingWithDelay, which keeps only the newest delayed ping.
            this.waitingForPong = false
            sendPingWithDelay()
        })
    }

    //endregion
    /////////////////////////////////////////////////////////////////////////


    private fun callStateChanged(newState: WSState, force: Boolean = false) {
        // Reading and writing state are two separate locked steps; most calls come from
        // socketQueue tasks.
        val oldValue = state
        state = newState
        if (newState != oldValue || force) {
            // Example: a change to OPEN stores the current getTrueTime value, a later CLOSED
            // resets it to 0, and a forced repeat of OPEN restamps it.
            _connectTime = if (newState == WSState.OPEN) getTrueTime(Date()) else 0
            stateClosure?.invoke(newState)
            if (notify) {
                // The change is broadcast on EventBus only when notify is true, its default.
                EventBus.getDefault().post(Event(EVENT_SOCKET_CONNECTION_CHANGED, newState))
            }
        }
    }

    private fun sendPingWithDelay() {
        // The heartbeat pauses in the background; applicationForeground resumes it with an
        // immediate ping.
        if (!isAppForeground()) return

        val delay = CONNECT_TIMEOUT.toLong()

        val ping = Runnable {
            sendPing()
        }
        // Only the newest task is kept in pendingPingTask, so at most one delayed ping stays
        // pending.
        socketQueue.postRunnable(ping, delay)
        // The new task is posted before the old one is cancelled, so the cancel can only hit the
        // earlier task.
        pendingPingTask?.let { socketQueue.cancelRunnable(it) }
        pendingPingTask = ping
    }

    private fun sendPing(timeout: Int = 5) {
        if (!socket.isOpen) return

        // 0..2 is inclusive, so each round sends three ping frames.
        for (index in 0..2) {
            socket.sendPing()
        }

        waitingForPong = true
        checkPingTimeout(timeout)
    }

    private fun checkPingTimeout(timeout: Int) {
        // Fires only if no pong arrived since this round's pings; disconnect(DEAD) makes
        // WSRequestProvider reconnect after 100 ms instead of 3000.
        val timeoutTask = Runnable {
            if (waitingForPong) {
                disconnect(WSState.DEAD)
            }
        }
        // timeout is in seconds: the default 5 gives 5000 ms, the foreground check's 2 gives 2000
        // ms.
        socketQueue.postRunnable(timeoutTask, timeout * 1000L)
        pongTimeoutTask?.let { socketQueue.cancelRunnable(it) }
        pongTimeoutTask = timeoutTask
    }

    companion object {
        /**
         * Serves as the connection timeout, the gap between ping rounds, and half the hang limit
         * in connectInternal.
         */
        private const val CONNECT_TIMEOUT = 5000L
        const val FORCE_TIMEOUT = 100L

        private const val TAG = "WSClient"

        /**
         * 链接发生了变化
         */
        const val EVENT_SOCKET_CONNECTION_CHANGED = "event_socket_connection_changed"
    }
}
