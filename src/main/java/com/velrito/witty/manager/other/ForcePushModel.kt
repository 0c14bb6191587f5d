/*
 * Plain holder pairing a session id with a content string.
 */
package com.velrito.witty.manager.other

data class ForcePushModel(
    var sessionId: String,
    var content: String
)
