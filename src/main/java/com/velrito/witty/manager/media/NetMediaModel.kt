/*
 * Serializable description of one uploaded media item: URLs plus size, duration and extension
 * metadata. Its kind comes from whichever URL or text is set.
 */
package com.velrito.witty.manager.media

import java.io.Serializable

open class NetMediaModel(): Serializable {
    var image: String? = null

    var video: String? = null

    var audio: String? = null

    var width: Int = 0

    var height: Int = 0

    var duration: Float = 0f

    var text: String? = null

    var fileSize: Long = 0

    var ext: String = ""

    constructor (media: MediaModel): this() {
        this.text = media.note
        this.width = media.width
        this.height = media.height
        this.duration = media.duration
        this.ext = media.ext
        this.fileSize = media.fileSize
    }

    /**
     * Audio wins over video, then image, then text; an item with both image and audio reports
     * AUDIO.
     */
    val type: Int
        get() = when {
            !audio.isNullOrEmpty() -> MediaType.AUDIO
            !video.isNullOrEmpty() -> MediaType.VIDEO
            !image.isNullOrEmpty() -> MediaType.IMAGE
            !text.isNullOrEmpty() -> MediaType.TEXT
            else -> MediaType.INVALID
        }
}
