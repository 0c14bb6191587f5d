/*
 * Lists the playback states STOP, PLAY and PAUSE.
 */
package com.velrito.witty.model.chat

enum class MessagePlayStatus {
    STOP, PLAY, PAUSE,
}
