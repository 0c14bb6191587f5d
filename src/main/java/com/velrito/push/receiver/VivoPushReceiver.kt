/*
 * Receives vivo push callbacks and only logs them; the registration id is not written to PushAgent
 * here, since PushAgent reads it in its turnOnPush callback.
 */
package com.velrito.push.receiver

import android.content.Context
import android.util.Log
import com.vivo.push.model.UnvarnishedMessage
import com.vivo.push.sdk.OpenClientPushMessageReceiver

class VivoPushReceiver : OpenClientPushMessageReceiver() {
    override fun onTransmissionMessage(context: Context?, message: UnvarnishedMessage?) {
        Log.d(TAG, "onTransmissionMessage: ${message?.unpackToJson().toString()}")
    }

    override fun onReceiveRegId(context: Context, regId: String) {
        Log.d(TAG, "onReceiveRegId: $regId")
    }

    companion object {
        private const val TAG = "VivoPushReceiver"
    }
}
