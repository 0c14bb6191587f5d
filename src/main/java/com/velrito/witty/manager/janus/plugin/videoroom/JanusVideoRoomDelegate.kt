/*
 * Receives membership, stream and packet-loss callbacks from JanusVideoRoom, each with the room
 * that raised it; a leaving participant may carry only its joinId.
 */
package com.velrito.witty.manager.janus.plugin.videoroom

interface JanusVideoRoomDelegate {
    /** 有成员离开 */
    fun onLeave(room: JanusVideoRoom, participant: VideoRoomParticipant)
    /** 有成员加入 */
    fun onJoining(room: JanusVideoRoom, participant: VideoRoomParticipant)
    /** 进入房间，包含房间中所有成员列表 */
    fun onJoined(room: JanusVideoRoom, publishers: List<VideoRoomParticipant>)
    /** 收到连麦成员的视频数据 */
    fun onStream(room: JanusVideoRoom, publisher: VideoRoomParticipant)
    /** 收到一个用户的网络卡顿通知(丢包过多)，弱网模式 */
    fun onBadNetwork(room: JanusVideoRoom, participant: VideoRoomParticipant)
}
