/*
 * Reads audio details from a message's describe fields, and any missing or unparsable value
 * becomes empty or zero.
 */
package com.velrito.witty.model.chat

class MessageAudioMedia(message: MessageModel) {
    var ext = message.describe6 ?: ""
    /**
     * Parsed as a float and then truncated, so "3.7" gives 3.
     */
    var duration = (message.describe1 ?: "").toFloatOrNull()?.toInt() ?: 0
    var fileSize = (message.describe3 ?: "").toLongOrNull() ?: 0L
    var text = message.content
    var audioURL = message.url
    var audioPath = getOriginPath(message)
}
