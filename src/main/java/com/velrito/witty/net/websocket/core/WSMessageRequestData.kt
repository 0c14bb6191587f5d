package com.velrito.witty.net.websocket.core

import com.velrito.witty.net.websocket.WSMessageBody

/**
 * Body of "/send-message", "/user-online" and "/user-offline": the message under "content".
 */
class WSMessageRequestData(val content: WSMessageBody<*>) : WSRequestData()
