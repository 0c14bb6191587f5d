/*
 * Integer result types that a response header can carry; UNKNOWN (-1) matches WSResponseHeader's
 * default type.
 */
package com.velrito.witty.net.websocket.core

/**
 * 返回的结果类型
 */
object WSResponseType {
    const val UNKNOWN = -1
    /**
     * 请求类型
     */
    const val REDIRECT = 0
    /**
     * 回调
     */
    const val CALLBACK = 1
    /**
     * 推送
     */
    const val SERVER_PUSH = 2
    /**
     * 登陆
     */
    const val LOGIN = 3
}
