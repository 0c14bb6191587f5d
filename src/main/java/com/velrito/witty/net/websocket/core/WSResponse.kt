/*
 * Holds a socket response as an optional header plus an optional list of strings; the companion
 * holds the keys for both.
 */
package com.velrito.witty.net.websocket.core

/**
 * Socket响应结构体
 */
class WSResponse {
    var header: WSResponseHeader? = null
    var data: ArrayList<String>? = null

    companion object {
        /**
         * 任务ID
         */
        const val HEADER_KEY = "response"
        /**
         * 返回的数据
         */
        const val DATA_KEY = "data"
    }
}
