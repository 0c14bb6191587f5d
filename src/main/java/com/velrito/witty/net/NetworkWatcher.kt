/*
 * Singleton that registers on the default EventBus when first used. It keeps the last WSState
 * posted with WSClient's connection-change event. networkStatus asks ConnectivityManager afresh on
 * each read.
 */
package com.velrito.witty.net

import android.content.Context
import android.net.ConnectivityManager
import com.velrito.witty.common.Event
import com.velrito.witty.common.ext.appContext
import com.velrito.witty.net.websocket.core.WSClient
import com.velrito.witty.net.websocket.core.WSState
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 网络与 Socket 状态
 */
class NetworkWatcher private constructor() {
    companion object {
        /**
         * Lazy, so the constructor, and with it the bus registration, runs once on first access.
         */
        val INSTANCE by lazy { NetworkWatcher() }
    }

    /**
     * Follows the socket state that WSClient posts.
     */
    var socketStatus = WSState.NONE
        private set

    val networkStatus: Boolean
        @Suppress("DEPRECATION")
        get() = (appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
                .activeNetworkInfo?.isConnected == true

    init {
        EventBus.getDefault().register(this)
    }

    /**
     * POSTING runs this on whichever thread posts the event.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onEventBus(event: Event) {
        if (event.action == WSClient.EVENT_SOCKET_CONNECTION_CHANGED) {
            // An event whose obj1 is not a WSState returns early and keeps the previous status.
            socketStatus = event.obj1 as? WSState ?: return
        }
    }
}
