/*
 * No-op SdpObserver base: subclasses override only the callbacks they need, and create and set
 * failures are ignored unless overridden.
 */
package com.velrito.witty.manager.janus

import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

abstract class SimpleSdpObserver : SdpObserver {
    override fun onCreateSuccess(sdp: SessionDescription) {}

    override fun onSetSuccess() {}

    override fun onCreateFailure(e: String) {}

    override fun onSetFailure(e: String) {}
}
