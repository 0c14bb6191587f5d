/*
 * Maps a video room participant from JSON using Gson field names.
 */
package com.velrito.witty.manager.janus.plugin.videoroom

import com.google.gson.annotations.SerializedName

class VideoRoomParticipant {

    /**
     * Empty unless the JSON supplies it; the manager drops participants whose id stays empty.
     */
    @SerializedName("id")
    var joinId = ""

    @SerializedName("display")
    var userId = ""

    @SerializedName("video_codec")
    var videoCodec: String? = null

    @SerializedName("audio_codec")
    var audioCodec: String? = null

    @SerializedName("publisher")
    var isPublisher = false

    /**
     * Only joinId is compared, so codec, display and publisher values do not affect equality or
     * hashing.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as VideoRoomParticipant

        return joinId == other.joinId
    }

    override fun hashCode(): Int {
        return joinId.hashCode()
    }
}
