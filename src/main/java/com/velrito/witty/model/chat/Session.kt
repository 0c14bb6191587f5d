/*
 * Holds a session row and copies it field by field into a SessionModel, parsing the stored
 * at-mention JSON on the way.
 */
package com.velrito.witty.model.chat

import com.google.gson.reflect.TypeToken
import com.velrito.witty.common.ext.fromJson

data class Session(
    var dbId: Long = 0,
    var id: String,
    var target: String,
    var type: Int,
    var readTime: Long,
    var lastInput: String,
    var lastInputType: Int,
    var lastAts: String?,
    var destroy: Int,
    var anonymous: Boolean,
    var urgent: Boolean,
    var atTime: Long) {

    fun toModel(): SessionModel {
        val model: SessionModel = SessionModel()
        model.dbId = dbId
        model.id = id
        model.target = target
        model.type = type
        model.readTime = readTime
        model.lastInput = lastInput
        model.lastInputType = lastInputType
        // A null lastAts stays null; otherwise the text is parsed as a list of ATSomeOne, with the
        // TypeToken keeping the generic element type through erasure.
        model.lastAts = lastAts?.fromJson(object : TypeToken<ArrayList<ATSomeOne>>(){})
        model.destroy = destroy
        model.anonymous = anonymous
        model.urgent = urgent
        model.atTime = atTime
        return model
    }
}
