/*
 * Turns a chat message's describe fields and url into video size, extension and cover and video
 * addresses; the getters return the local file path when it exists, otherwise the remote URL.
 */
package com.velrito.witty.model.chat

import com.velrito.witty.common.ext.hasFile

class MessageVideoMedia(message: MessageModel) {

    /**
     * Falls back to 1 when describe1 or describe2 is null or not an integer.
     */
    var width = message.describe1?.toIntOrNull() ?: 1

    var height = message.describe2?.toIntOrNull() ?: 1

    var fileSize: Long = (message.describe3?.toLongOrNull() ?: 0)

    var ext: String = message.describe6 ?: ""

    var coverURL = message.describe4
    private val coverPath = getCoverPath(message)
    fun getCellUri(): String? {
        return if (coverPath.hasFile()) {
            coverPath
        } else {
            coverURL
        }
    }

    var originURL = message.url
    private val originPath = getOriginPath(message)
    /**
     * The existence check runs on every call, not once at construction.
     */
    fun getPlayUri(): String? {
        return if (originPath.hasFile()) {
            originPath
        } else  {
            originURL
        }
    }

    fun getHaveFile(): Boolean {
        return originPath.hasFile()
    }
}
