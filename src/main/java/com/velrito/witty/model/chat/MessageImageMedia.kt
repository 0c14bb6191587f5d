/*
 * Resolves image sources for a message, preferring existing local files over network URLs. Width
 * and height default to 1 when absent.
 */
package com.velrito.witty.model.chat

import com.velrito.witty.common.ext.hasFile

class MessageImageMedia(message: MessageModel) {

    var ext = message.describe6 ?: ""

    var width = (message.describe1 ?: "").toIntOrNull() ?: 1
    var height = (message.describe2 ?: "").toIntOrNull() ?: 1

    var fileSize = (message.describe3 ?: "").toLongOrNull() ?: 0L

    var originURL = message.url
    private val originPath = getOriginPath(message)

    var thumbnailURL = "${message.url}_2x"
    private val thumbnailPath = getCoverPath(message)

    /**
     * The order is the original file, then the cover file, then the full URL for gif extensions
     * (matched case-insensitively), and otherwise the _2x thumbnail URL.
     */
    fun getCellUri(): String? {
        if (originPath.hasFile()) {
            return originPath
        }

        if (thumbnailPath.hasFile()) {
            return thumbnailPath
        }

        if (ext.equals("gif", true)) {
            return originURL
        }

        return thumbnailURL
    }

    fun getOriginUri() = if (originPath.hasFile()) originPath else originURL

}
