/*
 * A mutable holder for video room event fields, any of which may stay null.
 */
package com.velrito.witty.manager.janus.plugin.videoroom

class VideoRoomEvent {

    var unpublished: String? = null

    var joining: VideoRoomParticipant? = null

    var leaving: String? = null

    var publishers: List<VideoRoomParticipant>? = null
}
