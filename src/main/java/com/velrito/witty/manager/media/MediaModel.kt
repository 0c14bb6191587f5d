package com.velrito.witty.manager.media

import java.io.Serializable

/**
 * A local media file ready for upload. type is one of MediaType's codes; duration is in seconds.
 */
open class MediaModel : Serializable {
    var type: Int = MediaType.INVALID
    var width: Int = 0
    var height: Int = 0
    var fileSize: Long = 0
    var ext: String = ""
    var filePath: String = ""
    var coverPath: String = ""
    var audioPath: String = ""
    var duration: Float = 0f
    var note: String? = null
    var latitude: Double = 0.0
    var longitude: Double = 0.0
    var origin: Boolean = false
    /** Tag SilentTasker gives each model queued for upload, to find it again when its upload ends. */
    var identifer: String = ""
}
