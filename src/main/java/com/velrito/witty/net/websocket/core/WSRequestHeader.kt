package com.velrito.witty.net.websocket.core

/**
 * Socket请求头
 */
data class WSRequestHeader(
        var uri: String,
        var id: String
)
