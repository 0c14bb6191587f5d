/*
 * States of the connection for display, from no network through receiving.
 */
package com.velrito.witty.net

enum class NetworkDisplayStatus {
    NONE, CONNECTING, CONNECTED, RECEIVING
}
