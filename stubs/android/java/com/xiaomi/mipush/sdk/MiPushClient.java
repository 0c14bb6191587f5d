// Stand-in for com.xiaomi.mipush.sdk.MiPushClient (Xiaomi MiPush SDK), which no Maven registry
// serves. A local push service: the MiPush service counts as present on a MIUI build
// (ro.miui.ui.version.name set); registerPush makes a registration id (a random UUID kept per app in
// SharedPreferences) and hands the result to the app's PushMessageReceiver by a broadcast, as the
// real SDK does. deliver() is the way in for a push sent to this device.
// Once registered it stays connected to the push service (com.velrito.stub.push.PushConnection); each push it gets
// is delivered and shown as a notification, whose tap opens the push's intent_uri.
// The app's receiver needs, in the manifest, intent filters for the actions
// com.xiaomi.mipush.RECEIVE_MESSAGE and com.xiaomi.mipush.MESSAGE_ARRIVED.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemProperties;

import com.velrito.stub.push.PushConnection;

import java.util.Arrays;
import java.util.UUID;

public abstract class MiPushClient {
    public static final String COMMAND_REGISTER = "register";

    static final String ACTION_RECEIVE_MESSAGE = "com.xiaomi.mipush.RECEIVE_MESSAGE";
    static final String ACTION_MESSAGE_ARRIVED = "com.xiaomi.mipush.MESSAGE_ARRIVED";
    static final String EXTRA_COMMAND = "mipush_command";
    static final String EXTRA_MESSAGE = "mipush_message";
    static final String EXTRA_CLICKED = "mipush_clicked";

    private static final String PREFS = "mipush_client";
    private static final String KEY_REG_ID = "regId";

    public static boolean shouldUseMIUIPush(Context context) {
        return !SystemProperties.get("ro.miui.ui.version.name").isEmpty();
    }

    public static void registerPush(Context context, String appID, String appToken) {
        final Context app = context.getApplicationContext();
        SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String regId = prefs.getString(KEY_REG_ID, null);
        if (regId == null) {
            regId = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_REG_ID, regId).commit();
        }
        MiPushCommandMessage message = new MiPushCommandMessage();
        message.setCommand(COMMAND_REGISTER);
        message.setResultCode(0);
        message.setCommandArguments(Arrays.asList(regId));
        send(app, new Intent(ACTION_RECEIVE_MESSAGE).putExtra(EXTRA_COMMAND, message));
        connect(app, regId);
    }

    private static void connect(final Context app, final String regId) {
        PushConnection.connect(regId, push -> {
            MiPushMessage message = new MiPushMessage();
            message.setMessageId(UUID.randomUUID().toString());
            message.setTitle(push.optString("title"));
            message.setDescription(push.optString("description"));
            message.getExtra().put("intent_uri", push.optString("intent_uri"));
            deliver(app, message);
            new Handler(Looper.getMainLooper()).post(() -> PushConnection.notify(app, "mipush",
                    message.getMessageId().hashCode(), message.getTitle(), message.getDescription(),
                    message.getExtra().get("intent_uri")));
        });
    }

    /** The registration id, or null until registerPush has run. */
    public static String getRegId(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_REG_ID, null);
    }

    /**
     * Delivers a push to the app's receiver: a pass-through message (passThrough 1) goes to
     * onReceivePassThroughMessage, any other to onNotificationMessageArrived.
     */
    public static void deliver(Context context, MiPushMessage message) {
        String action = message.getPassThrough() == 1 ? ACTION_RECEIVE_MESSAGE : ACTION_MESSAGE_ARRIVED;
        send(context.getApplicationContext(), new Intent(action).putExtra(EXTRA_MESSAGE, message));
    }

    /**
     * The user taps the push's notification: the app's receiver hears of it, and the push's
     * intent_uri (extra), when it has one, is opened as the SDK opens it (notify_effect 2).
     */
    public static void click(Context context, MiPushMessage message) throws java.net.URISyntaxException {
        Context app = context.getApplicationContext();
        send(app, new Intent(ACTION_RECEIVE_MESSAGE).putExtra(EXTRA_MESSAGE, message).putExtra(EXTRA_CLICKED, true));
        String uri = message.getExtra().get("intent_uri");
        if (uri != null) app.startActivity(Intent.parseUri(uri, 0).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    private static void send(final Context app, final Intent intent) {
        intent.setPackage(app.getPackageName());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                app.sendBroadcast(intent);
            }
        });
    }
}
