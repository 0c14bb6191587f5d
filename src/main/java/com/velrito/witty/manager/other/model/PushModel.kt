/*
 * Builds a push record from string fields, turning numeric strings into Int codes and the sound
 * name into a PushSound code.
 */
package com.velrito.witty.manager.other.model

import java.util.UUID

class PushModel constructor(
    pushId: String,
    pushType : String,
    sessionId: String?,
    sessionType: String?,
    sound: String,
    action : String
){
    var pushId : String = UUID.randomUUID().toString()
    var pushType : Int = 1
    var sessionId : String? = null
    var sessionType : Int? = null
    var sound : Int = PushSound.RING
    var link : String? = null
    var action: Int = PushAction.UNKNOWN
    init {
        this.pushId = pushId
        // toInt throws NumberFormatException on non-numeric input, and pushType and action have no
        // fallback.
        this.pushType = pushType.toInt()
        this.sessionId = sessionId
        // A null or empty sessionType becomes null instead of being parsed.
        this.sessionType = if (sessionType == null || sessionType.isEmpty()) null else sessionType.toInt()
        // Any other sound name maps to RING.
        this.sound = when(sound){
            "silent" -> PushSound.SILENT
            "call" -> PushSound.CALL
            else -> PushSound.RING
        }
        this.action = action.toInt()
    }
}
