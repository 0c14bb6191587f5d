/*
 * Websocket message header; the empty constructor gives id "error" and no receivers.
 */
package com.velrito.witty.net.websocket

class WSBodyProp(val id: String, val type: Int = 0, val sender: String, val receiver: List<String>) {
    constructor() : this("error", 0, "", ArrayList())
}
