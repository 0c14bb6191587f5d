// Stand-in for com.vivo.push.PushClient (vivo push SDK), which no Maven registry serves. A local
// push service: it is supported on a vivo build (ro.vivo.os.name set) once initialize() has run;
// turnOnPush makes a registration id (a random UUID kept per app in SharedPreferences), answers the
// listener with state 0 and hands the id to the app's OpenClientPushMessageReceiver by a broadcast.
// deliver() is the way in for a pass-through push sent to this device. Once push is on it stays connected to the
// push service (com.velrito.stub.push.PushConnection) and shows each push it gets as a notification, whose tap
// opens the push's intent_uri.
// The app's receiver needs, in the manifest, an intent filter for com.vivo.pushclient.action.RECEIVE.
package com.vivo.push;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemProperties;

import com.velrito.stub.push.PushConnection;
import com.vivo.push.model.UnvarnishedMessage;

import java.util.UUID;

public class PushClient {
    public static final String ACTION_RECEIVE = "com.vivo.pushclient.action.RECEIVE";
    public static final String EXTRA_REG_ID = "vivo_reg_id";
    public static final String EXTRA_MESSAGE = "vivo_message";

    private static final String PREFS = "vivo_push_client";
    private static final String KEY_REG_ID = "regId";
    private static PushClient instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean initialized;

    private PushClient(Context context) {
        this.context = context;
    }

    public static synchronized PushClient getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new PushClient(context.getApplicationContext());
        }
        return instance;
    }

    public void initialize() {
        initialized = true;
    }

    public boolean isSupport() {
        return initialized && !SystemProperties.get("ro.vivo.os.name").isEmpty();
    }

    public String getRegId() {
        return prefs().getString(KEY_REG_ID, null);
    }

    public void turnOnPush(final IPushActionListener listener) {
        if (!isSupport()) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onStateChanged(101);
                }
            });
            return;
        }
        String regId = getRegId();
        if (regId == null) {
            regId = UUID.randomUUID().toString();
            prefs().edit().putString(KEY_REG_ID, regId).commit();
        }
        final Intent intent = new Intent(ACTION_RECEIVE).putExtra(EXTRA_REG_ID, regId);
        PushConnection.connect(regId, push -> post(() -> PushConnection.notify(context, "vivo_push",
                UUID.randomUUID().hashCode(), push.optString("title"), push.optString("description"),
                push.optString("intent_uri"))));
        post(new Runnable() {
            @Override
            public void run() {
                listener.onStateChanged(0);
                send(intent);
            }
        });
    }

    /** Delivers a pass-through push to the app's receiver (onTransmissionMessage). */
    public static void deliver(Context context, UnvarnishedMessage message) {
        final PushClient client = getInstance(context);
        final Intent intent = new Intent(ACTION_RECEIVE).putExtra(EXTRA_MESSAGE, message);
        client.post(new Runnable() {
            @Override
            public void run() {
                client.send(intent);
            }
        });
    }

    private void send(Intent intent) {
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    private void post(Runnable runnable) {
        handler.post(runnable);
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
