/*
 * Holds a forced push's session id and content, both empty by default.
 */
package com.velrito.witty.net.websocket.model

class ForcePushModel {
    var sessionId: String = ""
    var content: String = ""
}
