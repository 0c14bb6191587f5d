/*
 * Intent codes for websocket packages; contains accepts any value from -1 to 12, named or not.
 */
package com.velrito.witty.net.websocket

object WSPackageIntent {
    const val INVITE = 12
    const val ROOM_SYNC = 11
    const val NORMAL_MESSAGE = 0
    const val OPERATION_MESSAGE = 1
    const val NOTICE = 3
    const val REFRESH_HORN = 2
    const val UNKNOWN = -1

    fun contains(value: Int): Boolean {
        return value in UNKNOWN..INVITE
    }
}
