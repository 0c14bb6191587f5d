/*
 * Collapses video-room publisher and subscriber states into three values. NONE maps to NONE,
 * publishing or subscribing maps to ONLINE, and every other state maps to OFFLINE. Callbacks such
 * as onPublisherStatusChanged can then use one status type for either side.
 */
package com.velrito.witty.view.room.vm

import com.velrito.witty.manager.janus.plugin.videoroom.VideoRoomPublisher
import com.velrito.witty.manager.janus.plugin.videoroom.VideoRoomSubscriber

enum class JoinStatus {
    NONE, ONLINE, OFFLINE;
    companion object {
        fun status(s: VideoRoomPublisher.Status): JoinStatus {
            return when (s) {
                VideoRoomPublisher.Status.NONE -> NONE
                VideoRoomPublisher.Status.PUBLISHING -> ONLINE
                // 其它都是 OFFLINE
                else -> OFFLINE
            }
        }

        fun status(s: VideoRoomSubscriber.Status): JoinStatus {
            return when (s) {
                VideoRoomSubscriber.Status.NONE -> NONE
                VideoRoomSubscriber.Status.SUBSCRIBING -> ONLINE
                // 其它都是 OFFLINE
                else -> OFFLINE
            }
        }
    }
}
