/*
 * Queues requests over one WSClient, retries them, and keeps the connection and server
 * authentication alive. connect builds the client and wires its callbacks: type-1 responses
 * complete the pending request with that header id, type-3 responses set authResult, and CLOSED or
 * DEAD schedules reconnect. send records each request in the pending maps and writes it only when
 * OPEN and authenticated. A Timer calls runTimer every 12000 ms to enforce the authentication
 * deadline, time out or retry requests and resend waiting ones. writeQueue is the lock for the
 * maps and the MMKV-backed ID caches.
 */
package com.velrito.witty.net.websocket.core

import com.google.gson.reflect.TypeToken
import com.neovisionaries.ws.client.WebSocketError
import com.neovisionaries.ws.client.WebSocketException
import com.velrito.witty.common.Event
import com.velrito.witty.common.ext.fromJson
import com.velrito.witty.common.ext.getTrueTime
import com.velrito.witty.common.ext.isAppForeground
import com.velrito.witty.common.ext.toJson
import com.velrito.witty.common.util.DispatchQueue
import com.velrito.witty.common.util.L
import com.velrito.witty.db.CommonDatabase
import com.velrito.witty.db.Database
import com.velrito.witty.manager.account.deviceManager
import com.velrito.witty.net.SecurityPolicy
import com.velrito.witty.net.hasNetwork
import com.velrito.witty.net.websocket.WSRequestFactory
import com.velrito.witty.net.websocket.WSResponseHandler
import com.tencent.mmkv.MMKV
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.Date
import java.util.Timer
import java.util.TimerTask

/**
 * WebSocket 请求协调器
 *
 * 封装底层 [WSClient]，在其之上构建请求重试重连机制。
 */
class WSRequestProvider<T : WSResponseHandle>(val id: String) {
    companion object {
        const val TAG = "WSRequestProvider"
        /**
         * 300000 ms, counted from a request's latest waitingTime; only level-0 requests time out.
         */
        private const val TIMEOUT = 1000 * 60 * 5L // 请求超时 5 分钟

        /**
         * 10000 ms: the resend gap for SENT requests and the authentication deadline after OPEN;
         * the timer period RETRY + RETRY / 5 is 12000 ms.
         */
        private const val RETRY = 1000 * 10L // 重试间隔 10 秒
        /**
         * Limits level-0 requests only: retry must be below 5 to retry again, so a level-0 request
         * gets at most five retries and then stays SENT until TIMEOUT.
         */
        private const val RETRY_COUNT = 5 // 进入请求最大重试次数 5 次
    }

    // region --- 状态管理字段 ---

    /** 当前 Socket URL */
    private var url: String? = null

    /** 是否已通过服务器认证 */
    private var authResult = false

    /** 内部 Socket 客户端 */
    private var socket: WSClient? = null

    /** 心跳定时器 */
    private var timer: Timer? = null

    /** SSL 安全策略，延迟初始化 */
    private val securityPolicy: SecurityPolicy by lazy {
        // Its securityChanged hook pushes a new SSL context into the current client.
        SecurityPolicy.INSTANCE.apply { securityChanged = { loadSocketSSL() } }
    }

    /** 请求写入串行队列 */
    private var writeQueue = DispatchQueue("WSRequestProvider/writeQueue")

    /** 断线重连串行队列 */
    private var reconnectQueue = DispatchQueue("WSRequestProvider/reconnectQueue")

    /** 请求发送线程队列 */
    private val sendQueue = DispatchQueue("WSRequestProvider/sendQueue")

    /** 回调执行线程队列 */
    private val callBackQueue = DispatchQueue("WSRequestProvider/callBackQueue")

    /** 心跳定时器线程队列 */
    private var providerQueue = DispatchQueue("WSRequestProvider/providerQueue")

    /** URL 更新线程队列 */
    private val urlQueue = DispatchQueue("WSRequestProvider/urlQueue")

    /** 待处理请求的闭包字典（ requestId -> callback ） */
    private val closureDic = HashMap<String, ((WSResponse) -> Unit)?>()

    /** 通用消息处理器 */
    private val responseHandler: WSResponseHandle = WSResponseHandler()

    /** 去重用接收 ID 缓存 */
    private var receiveIdDic: MutableMap<String, Long>

    /** 已读消息 ID 列表 */
    private var readArray: MutableList<String>

    /** 请求实体提供 MMKV */
    private val mmkv by lazy { MMKV.mmkvWithID(this.id) }

    /** 写入中的请求持久化队列 */
    private var db: CommonDatabase? = Database.INSTANCE.common

    /** 写入中的请求数组 */
    private val sendingArray = db!!.allRequests

    /** 写入中的请求字典  ( requestId -> request ) */
    private var sendingDic: MutableMap<String, WSRequest> =
        sendingArray.associateBy { it.header.id } as HashMap<String, WSRequest>

    // endregion

    val status: WSState get() = socket?.state ?: WSState.NONE

    init {
        // A missing or unparsable cache gives empty collections.
        val receiveIdDicCache = mmkv.decodeString("receiveIdDic", "")
        receiveIdDic = (receiveIdDicCache.fromJson(object : TypeToken<HashMap<String, Long>>() {})
                ?: HashMap())
        val readArrayCache = mmkv.decodeString("readArray", "")
        readArray =
            (readArrayCache.fromJson(object : TypeToken<ArrayList<String>>() {}) ?: ArrayList())
    }

    fun deinit() {
        try {
            EventBus.getDefault().unregister(this)
        } catch (_: Exception) {

        }
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onEventBus(event: Event) {
        // POSTING runs this on the posting thread. Going active pings the client, announces online
        // and restarts the timer; going passive stops heartbeat and timer, queues an offline
        // notice and saves the ID cache.
        when (event.action) {
            "event_application_active" -> {
                socket?.applicationForeground()
                send(WSRequestFactory.createRequestForOnline(id), null)
                responseHandler.handleWhenSocketConnected()
                startTimer()
            }

            "event_application_passive" -> {
                socket?.applicationBackground()
                send(WSRequestFactory.createRequestForOffline(id), null)
                stopTimer()
                saveReceiveIdDic()
            }
        }
    }

    /** 加载 Socket SSL 信任配置 */
    private fun loadSocketSSL() {
        val context = securityPolicy.securityForSocket()
        socket?.loadSSL(context)
    }

    /**
     * 建立 WebSocket 连接
     * @param url 服务器地址
     * @param force 是否强制重连
     */
    fun connect(url: String, force: Boolean = false) {
        if (this.url == url && !force) {
            L.i(TAG, "Socket重复连接同一Url")
            reconnect()
            return
        } else if (url.isEmpty()) {
            L.i(TAG, "Socket链接无效")
            return
        }
        // The handler can veto the connection, leaving the old client untouched.
        if (!responseHandler.handleSocketConnect(false)) {
            return
        }
        // clean sets url to null, stops the timer, unregisters EventBus, disconnects the old
        // client and, with force, drops all pending requests; the new url is stored after it.
        clean(force)
        responseHandler.handleResetSocket()

        synchronized(urlQueue) {
            this.url = url
        }
        L.i(TAG, "Socket开始连接Url: $url")
        socket?.deinit()
        authResult = false
        socket = WSClient(url, emptyList())
        loadSocketSSL()
        // Without network or in the background nothing connects now; applicationForeground later
        // reports DEAD for the unopened client and the state listener schedules reconnect.
        if (hasNetwork && isAppForeground()) {
            socket?.connect()
        }
        socket?.receiveError {
            handleSocket(it)
        }
        socket?.receiveData { message ->
            val res = responseHandler.handle(message)
            if (res != null) {
                // The pending request with this header id completes as SUCCESS; an unknown id is
                // ignored.
                if (res.header?.type == 1) { // 发送成功的响应
                    res.header?.id?.let {
                        val req = synchronized(writeQueue) { sendingDic[it] }
                        req?.let { completeRequest(it, res, WSRequestSendState.SUCCESS) }
                    }
                } else if (res.header?.type == 3) { // 服务器认证响应
                    // 认证结果处理
                    val resCode = deviceManager.authDevice(res)
                    L.i(TAG, "Socket服务器验证结果: $resCode, socket: ${socket.toString()}")
                    authResult = resCode == 200
                    when (resCode) {
                        // 403 only disconnects, while 500 disconnects and then calls reconnect
                        // from the completion.
                        403 -> disconnect()
                        500 -> disconnect { reconnect() } // 服务器错误的时候重连服务器
                        200 -> {
                            // A timer pass runs at once so requests held back before
                            // authentication go out without waiting for the next tick.
                            providerQueue.postRunnable { runTimer() }
                            responseHandler.handleWhenSocketConnected()
                        }
                    }
                } else {
                    responseHandler.handle(res)
                }
            }
        }
        socket?.listenState {
            L.i(TAG, "Socket连接状态: $it")
            // Any state but OPEN clears authentication, so send stops writing until the next
            // type-3 response.
            if (it != WSState.OPEN) authResult = false
            when (it) {
                // A normal close waits 3000 ms before reconnecting, a DEAD connection after a
                // missed pong only 100 ms.
                WSState.CLOSED -> reconnectQueue.postRunnable({ reconnect() }, 3000)
                WSState.DEAD -> reconnectQueue.postRunnable({ reconnect() }, 100)
                else -> {}
            }
        }
        startTimer()
        try {
            // EventBus throws when this object is already registered; the catch absorbs that on
            // repeated connects.
            EventBus.getDefault().register(this)
        } catch (_: Exception) {

        }
    }

    /**
     * 断开 Socket
     * @param completion 断开完成回调
     */
    fun disconnect(completion: ((String?) -> Unit)? = null) {
        socket?.disconnect(completion = completion)
    }

    /** 检查所有条件符合后重新连接 WebSocket */
    private fun reconnect() {
        // 当前已经连接则直接返回
        if (status == WSState.OPEN) return
        // 没有网络则直接返回，避免不必要的消耗
        if (!hasNetwork) return
        // Url 为空也直接返回
        val url = url ?: return
        // 是否为后台运行，后台则直接返回
        if (!isAppForeground()) return

        L.i(TAG, "开始重连URL: $url")
        // socket 为空或者 socket 前后 URL 发生变化时需要重新连接，否则只要连接
        if (socket?.url == null || socket?.url != url) {
            // A URL changed by update, or no client, leads to a forced connect, which through
            // clean(true) also drops every pending request.
            connect(url, true)
        } else if (responseHandler.handleSocketConnect(true)) { // 当前状态可以进行 socket 连接
            socket?.connect()
        }
    }

    /**
     * 更新 URL
     * @param url 新的 WebSocket 地址
     */
    fun update(url: String) {
        synchronized(urlQueue) {
            L.i(TAG, "开始更新URL: ${this.url}>>>$url")
            // Only stores the URL; the next reconnect sees the client's URL differ and rebuilds
            // it.
            if (url.isEmpty() || this.url == url) return
            this.url = url
        }
    }

    /**
     * 发送请求到消息队列
     * @param request 待发送的消息请求
     * @param completionHandler 发送结果回调
     */
    fun send(request: WSRequest, completionHandler: ((WSResponse) -> Unit)?) {
        // Each call, including resends from runTimer, resets the state to WAITING and restarts
        // waitingTime, so the five-minute timeout counts from the latest attempt.
        sendQueue.postRunnable {
            // 标记请求为等待状态
            request.sendState = WSRequestSendState.WAITING
            // 记录请求进入等待的时间
            request.waitingTime = getTrueTime(Date())
            // 将请求存入内部队列
            putInSendingQueue(request, completionHandler)
            // Otherwise the request stays WAITING and runTimer resends it on a later tick.
            if (socket?.state == WSState.OPEN && authResult && socket?.send(request.json) == true) {
                // 发送成功时记录已发送状态和发送时间
                request.sendState = WSRequestSendState.SENT
                request.sentTime = getTrueTime(Date())
            }
        }
    }

    /**
     * 清理 Socket 资源
     * @param force 是否强制清理所有请求
     * @param completion 清除完成回调
     */
    fun clean(force: Boolean, completion: (() -> Unit)? = null) {
        // With url null, reconnect returns early until connect stores a new one.
        url = null
        stopTimer()
        try {
            EventBus.getDefault().unregister(this)
        } catch (_: Exception) {

        }
        if (force) {
            // 将所有待发送的缓存清理
            cleanUpSendingQueue()
        }
        disconnect { completion?.invoke() }
    }

    /**
     * 将请求存入内部队列
     * @param request 消息请求
     * @param callback 发送结果的回调闭包
     */
    private fun putInSendingQueue(request: WSRequest, callback: ((WSResponse) -> Unit)?) =
        synchronized(writeQueue) {
            // A repeated header id keeps the first request object but replaces its callback, even
            // with null.
            if (sendingDic[request.header.id] == null) {
                sendingDic[request.header.id] = request
                sendingArray.add(request)
                if (request.level > 0) {
                    db?.insert(request)
                }
            }
            closureDic[request.header.id] = callback
        }

    /**
     * 从队列中移出请求，并返回消息发送回调
     * @param request 请求
     */
    private fun moveOutSendingQueue(request: WSRequest): ((WSResponse) -> Unit)? =
        synchronized(writeQueue) {
            val callback = closureDic[request.header.id]
            // Only SUCCESS or TIMEOUT uses up a send; other states just return the callback.
            if ((request.sendState == WSRequestSendState.SUCCESS) || (request.sendState == WSRequestSendState.TIMEOUT)) {
                if (request.level > 0 && request.sendState == WSRequestSendState.SUCCESS) {
                    db?.delete(request)
                }
                // 剩余发送次数用完后才从队列中移出
                request.sendTimes = request.sendTimes - 1
                // Example: a retryCallback request retried once has sendTimes 2; its first
                // completion leaves it queued at 1, the second removes it, and the callback is
                // returned both times.
                if (request.sendTimes <= 0) {
                    sendingDic.remove(request.header.id)
                    sendingArray.removeAll { it.header.id == request.header.id }
                    closureDic.remove(request.header.id)
                }
            }
            return callback
        }

    /** 清理所有待发送的缓存 */
    private fun cleanUpSendingQueue() = synchronized(writeQueue) {
        sendingDic.clear()
        sendingArray.clear()
        closureDic.clear()
    }

    /**
     * 完成请求的发送或者接收，将其从队列中移出
     * @param request 请求
     * @param response 响应
     */
    private fun completeRequest(
        request: WSRequest, response: WSResponse, state: WSRequestSendState
    ) {
        request.sendState = state

        // The callback is taken under the lock but invoked on callBackQueue.
        val callback = moveOutSendingQueue(request) // 取出回调
        // 回调
        callBackQueue.postRunnable { callback?.invoke(response) }
    }

    // region --- 定时心跳检测 ---

    /** 开启心跳定时器 */
    @Synchronized
    private fun startTimer() {
        try {
            // Cancelling the earlier Timer keeps one schedule; the first pass runs at once, then
            // every 12000 ms.
            stopTimer()
            timer = Timer()
            timer?.schedule(object : TimerTask() {
                override fun run() {
                    runTimer()
                }
            }, 0, RETRY + RETRY / 5)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /** 停止心跳定时器 */
    @Synchronized
    private fun stopTimer() {
        timer?.cancel()
        timer = null
    }

    /** 心跳定时器执行逻辑：服务器认证超时、请求超时/重试 */
    private fun runTimer() {
        val isOpen = status == WSState.OPEN
        var isRetry = false
        val now = getTrueTime(Date())
        // connectTime is 0 until the client is OPEN, which the check below excludes.
        val connect = socket?.connectTime
        // 当连接成功之后，10 秒钟之内还是认证失败则断开重连，再次尝试认证
        if (isOpen && !authResult && connect != null && connect > 0 && (now > connect + RETRY)) {
            L.i(TAG, "Socket服务器验证超时,尝试重连服务器重新验证")
            // Example: OPEN at t and still unauthenticated at a tick past t + 10000 ms, the client
            // disconnects and reconnects from the completion.
            disconnect { reconnect() }
        }
        // 遍历副本，避免遍历时队列被其他线程修改
        for (request in ArrayList(sendingArray)) {
            // Only level-0 requests time out, and only while WAITING or SENT.
            if (request.level == 0 && now > request.waitingTime + TIMEOUT && (request.sendState == WSRequestSendState.WAITING || request.sendState == WSRequestSendState.SENT)) {
                // 请求超过等待时间限制，按超时完成
                L.i(TAG, "请求即将超时" + request.header.id + ",重试次数" + request.retry)
                completeRequest(request, responseHandler.handle(999, request), WSRequestSendState.TIMEOUT)
            } else if (isOpen && (now > request.sentTime + RETRY) && (request.sendState == WSRequestSendState.SENT) && ((request.retry < RETRY_COUNT) || request.level != 0) && !isRetry) {
                // 重试次数少于上限，或者等级不为 0 时，重新置为等待状态（每次定时只重试一个请求）
                request.sendState = WSRequestSendState.WAITING
                // Writes the new retry count into json so the resend below carries it, and raises
                // sendTimes when retryCallback is set.
                request.refreshRetry()
                L.i(TAG, "请求即将重试" + request.header.id + ",重试次数" + request.retry)
                // At most one request is retried per tick; others past the 10000 ms gap wait for
                // the next pass.
                isRetry = true
            }
            // A request reset just above is resent in the same pass, as are requests still WAITING
            // from before authentication.
            if (isOpen && (request.sendState == WSRequestSendState.WAITING)) {
                // 当 Socket 有效，请求处于等待发送状态时，重新发送
                send(request, synchronized(writeQueue) { closureDic[request.header.id] })
            }
        }
    }

    // endregion

    /**
     * 检查接收到的消息是否重复
     * @param id 消息 ID
     */
    fun checkExist(id: Any?): Boolean = synchronized(writeQueue) {
        // Non-String ids are never recorded or reported as duplicates; a String is recorded on
        // first sight, so the first call returns false and later ones true.
        if (id is String) {
            if (receiveIdDic[id] != null) {
                return true
            }
            receiveIdDic[id] = getTrueTime(Date())
        }
        false
    }

    /** 保存去重 ID 缓存到 MMKV */
    private fun saveReceiveIdDic() = synchronized(writeQueue) {
        // 超过 500 条时按接收时间移除最早的记录
        if (receiveIdDic.size > 500) {
            // Sorted oldest receipt first so the earliest entries go.
            val list = receiveIdDic.entries.sortedBy { it.value }
            val removeSize = receiveIdDic.size - 500 // 需要移除的数量
            // For example, 503 entries give removeSize 3. The loop removes indices 0 through 2
            // before breaking, which leaves 500.
            for ((index, value) in list.withIndex()) {
                if (index >= removeSize) {
                    break
                }
                receiveIdDic.remove(value.key)
            }
        }
        mmkv.encode("receiveIdDic", receiveIdDic.toJson())
    }

    /**
     * 保存已读 ID 列表
     * @param array ID 集合
     */
    fun saveReadArray(array: List<String>) {
        synchronized(writeQueue) {
            // Stores a copy, so later changes to the caller's list do not reach the cache.
            readArray = ArrayList(array)
            mmkv.encode("readArray", readArray.toJson())
        }
    }

    /** 获取已读 ID 列表 */
    fun getReadArray() = synchronized(writeQueue) { readArray }

    /**
     * 处理 WebSocket 异常
     * @param e 异常信息
     */
    private fun handleSocket(e: WebSocketException) {
        L.e(TAG, "Socket错误: [${e.error}] ${e.message}")
        // 握手失败，重置安全策略
        if ((e.error == WebSocketError.SOCKET_INPUT_STREAM_FAILURE && e.message?.contains("Handshake failed") == true) || (e.error == WebSocketError.SSL_HANDSHAKE_ERROR) || (e.error == WebSocketError.OPENING_HANDSHAKE_RESPONSE_FAILURE)) {
            // Handshake and TLS failures reset the security policy; other errors are only logged.
            securityPolicy.reset()
        }
    }
}
