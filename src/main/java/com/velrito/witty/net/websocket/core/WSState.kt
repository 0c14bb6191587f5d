/*
 * Names the states a socket connection can be in, from CONNECTING to NONE.
 */
package com.velrito.witty.net.websocket.core

enum class WSState {
    CONNECTING,
    OPEN,
    DEAD,
    CLOSED,
    NONE
}
