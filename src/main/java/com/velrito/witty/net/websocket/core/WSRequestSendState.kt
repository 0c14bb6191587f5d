/*
 * Lists the send states of a request, each paired with an integer code, from TIMEOUT 0 up to
 * SUCCESS 3.
 */
package com.velrito.witty.net.websocket.core

/**
 * 发送请求的状态
 */
enum class WSRequestSendState constructor(value: Int) {
    /**
     * 请求超时
     */
    TIMEOUT(0),

    /**
     * 等待中
     */
    WAITING(1),

    /**
     * 已发送
     */
    SENT(2),

    /**
     * 成功
     */
    SUCCESS(3);

    val value: Int = value

}
