/*
 * Describes one action on a message, identified by message, session and sender; type takes
 * MessageROType codes and defaults to UNDEFINE, and time may stay null.
 */
package com.velrito.witty.net.websocket.model

class MessageROModel {
    var messageId: String = ""
    var sessionId: String = ""
    var sender: String = ""
    var time: Long? = null
    var type: Int = MessageROType.UNDEFINE

    constructor()

    constructor(messageId: String, sessionId: String, sender: String, type: Int, time: Long? = null) {
        this.messageId = messageId
        this.sessionId = sessionId
        this.sender = sender
        this.time = time
        this.type = type
    }
}
