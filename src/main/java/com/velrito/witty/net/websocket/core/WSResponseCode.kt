package com.velrito.witty.net.websocket.core

/**
 * Socket返回Code
 */
object WSResponseCode {

    /**
     * client错误
     */
    const val UNKNOWN_ERROR = 997
    /**
     * 请求超时
     */
    const val TIMEOUT = 999
    /**
     * JSON字符串解析错误
     */
    const val JSON_ERROR = 998
    /**
     * 登录信息过期
     */
    const val LOGIN_INVALID = 403
    /**
     * 请求成功
     */
    const val SUCCESS = 200
    /**
     * 重试
     */
    const val RETRY = 500
}
