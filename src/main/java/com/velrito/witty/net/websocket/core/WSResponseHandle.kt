package com.velrito.witty.net.websocket.core

/**
 * Socket处理
 */
interface WSResponseHandle {
    /**
     * Socket初始连接
     * @param isReconnect 是否为重连
     */
    fun handleSocketConnect(isReconnect: Boolean): Boolean

    /**
     * 连接之后调用
     */
    fun handleWhenSocketConnected()

    /**
     * 重新连接之前的处理方法
     */
    fun handleResetSocket()

    /**
     * Socket拿到返回数据之后的处理方法
     * @param data 返回的文本字符串
     */
    fun handle(data: String): WSResponse?

    /**
     * Socket拿到返回状态码之后的处理方法
     * @param error 返回的code, 具体在WSResponseCode中: UNKNOWN_ERROR-未知错误  JSON_ERROR-JSON字符串解析错误 TIMEOUT-请求超时
     * @param request 请求
     */
    fun handle(error: Int, request: WSRequest): WSResponse

    /**
     * Socket处理返回数据之后调用
     * @param response 服务器返回结构体
     */
    fun handle(response: WSResponse)
}
