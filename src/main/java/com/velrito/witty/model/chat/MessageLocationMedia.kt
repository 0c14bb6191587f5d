/*
 * Reads the snapshot size and coordinates from a message's describe fields, falling back to fixed
 * coordinates, and prefers an existing local file over the URL.
 */
package com.velrito.witty.model.chat

import com.velrito.witty.common.ext.hasFile

class MessageLocationMedia(message: MessageModel) {
    var width = (message.describe1 ?: "").toIntOrNull() ?: 0
    var height = (message.describe2 ?: "").toIntOrNull() ?: 0
    var longitude = (message.describe3 ?: "").toDoubleOrNull() ?: 106.488914
    var latitude = (message.describe5 ?: "").toDoubleOrNull() ?: 29.623154
    var originURL = message.url
    var originPath: String? = getOriginPath(message)
    /**
     * Returns originPath only when it is non-null and the file exists.
     */
    fun getCellUri(): String? {
        if (originPath != null && originPath!!.hasFile()) {
            return originPath
        }
        return originURL
    }
}
