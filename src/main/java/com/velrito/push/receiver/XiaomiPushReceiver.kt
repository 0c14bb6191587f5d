/*
 * Receives Xiaomi push callbacks and logs each one. Only the registration result changes state: it
 * writes the current Xiaomi registration id into the shared PushAgent, completing the Xiaomi path
 * that registerXiaomiPush starts.
 */
package com.velrito.push.receiver

import android.content.Context
import android.util.Log
import com.velrito.push.PushAgent
import com.xiaomi.mipush.sdk.MiPushClient
import com.xiaomi.mipush.sdk.MiPushCommandMessage
import com.xiaomi.mipush.sdk.MiPushMessage
import com.xiaomi.mipush.sdk.PushMessageReceiver

class XiaomiPushReceiver : PushMessageReceiver() {
    override fun onReceivePassThroughMessage(context: Context, message: MiPushMessage) {
        Log.d(TAG, "onReceivePassThroughMessage: $message")
    }

    override fun onNotificationMessageArrived(context: Context, message: MiPushMessage) {
        Log.d(TAG, "onNotificationMessageArrived: $message")
    }

    override fun onNotificationMessageClicked(context: Context, message: MiPushMessage) {
        Log.d(TAG, "onNotificationMessageClicked: $message")
    }

    override fun onReceiveRegisterResult(context: Context, message: MiPushCommandMessage) {
        Log.d(TAG, "onReceiveRegisterResult: $message")
        // The id is read from MiPushClient rather than from message; the assignment runs
        // PushAgent's token observer, so a new non-empty id reaches the callback given to init.
        PushAgent.INSTANCE.token = MiPushClient.getRegId(context)
    }

    override fun onCommandResult(context: Context, message: MiPushCommandMessage) {
        Log.d(TAG, "onCommandResult: $message")
    }

    companion object {
        private const val TAG = "XiaomiPushReceiver"
    }
}
