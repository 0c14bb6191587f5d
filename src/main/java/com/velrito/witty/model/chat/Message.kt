/*
 * Flat message record whose toModel copies each field into a new MessageModel. The copy is wrapped
 * by setting the model's callback flag interruptPostStatus to true first and back to false last,
 * so the flag is raised only while the fields are being assigned. The six describe fields are
 * plain nullable strings that are carried across as they are.
 */
package com.velrito.witty.model.chat

data class Message(
    var dbId: Long = 0,
    var id: String,
    var version: String,
    var sendTime: Long,
    var readTime: Long,
    var content: String?,
    var url: String?,
    var sessionId: String,
    var sessionType: Int,
    var sender: String,
    var senderName: String?,
    var senderAvatar: String?,
    var source: Int,
    var status: Int,
    var type: Int,
    var destroy: Int,
    var anonymous: Boolean,
    var urgent: Boolean,
    var describe1: String?,
    var describe2: String?,
    var describe3: String?,
    var describe4: String?,
    var describe5: String?,
    var describe6: String?
) {
    /**
     * Copies field for field: dbId defaults to 0 when not given, and nullable fields such as
     * content, url and senderName pass through unchanged, null included.
     */
    fun toModel(): MessageModel {
        return MessageModel().also {
            it.callback.interruptPostStatus = true
            it.dbId = dbId
            it.id = id
            it.version = version
            it.sendTime = sendTime
            it.readTime = readTime
            it.content = content
            it.url = url
            it.sessionId = sessionId
            it.sessionType = sessionType
            it.sender = sender
            it.senderName = senderName
            it.senderAvatar = senderAvatar
            it.source = source
            it.status = status
            it.type = type
            it.destroy = destroy
            it.anonymous = anonymous
            it.urgent = urgent
            it.describe1 = describe1
            it.describe2 = describe2
            it.describe3 = describe3
            it.describe4 = describe4
            it.describe5 = describe5
            it.describe6 = describe6
            // Cleared only after the last field, so every assignment above runs while the flag is
            // set.
            it.callback.interruptPostStatus = false
        }
    }
}
