// Stand-in for com.vivo.push.sdk.OpenClientPushMessageReceiver (vivo push SDK, not served by any
// Maven registry): a BroadcastReceiver that turns the stand-in PushClient's broadcasts into the
// callbacks the app's receiver overrides.
package com.vivo.push.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.vivo.push.PushClient;
import com.vivo.push.model.UnvarnishedMessage;

public abstract class OpenClientPushMessageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String regId = intent.getStringExtra(PushClient.EXTRA_REG_ID);
        if (regId != null) {
            onReceiveRegId(context, regId);
        }
        UnvarnishedMessage message = (UnvarnishedMessage) intent.getSerializableExtra(PushClient.EXTRA_MESSAGE);
        if (message != null) {
            onTransmissionMessage(context, message);
        }
    }

    public abstract void onTransmissionMessage(Context context, UnvarnishedMessage message);

    public abstract void onReceiveRegId(Context context, String regId);
}
