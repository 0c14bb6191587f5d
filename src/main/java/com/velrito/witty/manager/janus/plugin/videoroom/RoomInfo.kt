/*
 * Room number, description and publishers carried in a join reply's data.
 */
package com.velrito.witty.manager.janus.plugin.videoroom

data class RoomInfo(
        var room: Long,
        var description: String,
        var publishers: List<VideoRoomParticipant>?
)
