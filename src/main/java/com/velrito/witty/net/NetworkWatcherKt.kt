/*
 * Top-level shortcuts over NetworkWatcher's singleton: whether there is a network, and whether the
 * socket state is OPEN.
 */
@file:JvmName("NetworkWatcherKt")

package com.velrito.witty.net

import com.velrito.witty.net.websocket.core.WSState

val hasNetwork: Boolean
    get() = NetworkWatcher.INSTANCE.networkStatus

val hasSocket: Boolean
    get() = NetworkWatcher.INSTANCE.socketStatus == WSState.OPEN
