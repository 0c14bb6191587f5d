/*
 * Integer type codes, with negative values for system rows.
 */
package com.velrito.witty.model.chat

object MessageType {

    const val VITAL_INFO = -1

    const val INFO = -2

    const val WARNING = -3

    const val TEXT = 0

    const val IMAGE = 1

    const val VIDEO = 2

    const val AUDIO = 3

    const val LOCATION = 4

    const val IMAGE_GROUP = 5

    fun desc(message: MessageModel): String {
        return when (message.type) {
            TEXT -> "文本"
            IMAGE -> "图片"
            VIDEO -> "视频"
            // Audio with non-empty content gets the voice-to-text label.
            AUDIO -> if (message.content.isNullOrEmpty()) "语音" else "语音转文字"
            LOCATION -> "地理位置"
            IMAGE_GROUP -> "图组"
            else -> "其他"
        }
    }

    /**
     * Accepts every non-negative type plus VITAL_INFO and -4, and rejects INFO and WARNING.
     */
    fun isNormal(type: Int): Boolean = (type == VITAL_INFO || type == -4 || type >= 0)
}
