// Stand-in for com.heytap.msp.push.HeytapPushManager (HeyTap/OPPO push SDK), which no Maven registry
// serves. A local push service: push is supported on a ColorOS build (ro.build.version.opporom set)
// once init() has run; register() makes a registration id (a random UUID kept per app in
// SharedPreferences) and hands it to the callback's onRegister with code 0 on the main thread. Once registered it
// stays connected to the push service (com.velrito.stub.push.PushConnection) and shows each push it gets as a
// notification, whose tap opens the push's intent_uri.
package com.heytap.msp.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemProperties;

import com.heytap.msp.push.callback.ICallBackResultService;
import com.velrito.stub.push.PushConnection;

import java.util.UUID;

public class HeytapPushManager {
    private static final String PREFS = "heytap_push_manager";
    private static final String KEY_REG_ID = "registerId";
    private static Context appContext;

    public static void init(Context context, boolean needLog) {
        appContext = context.getApplicationContext();
    }

    public static boolean isSupportPush() {
        return appContext != null && !SystemProperties.get("ro.build.version.opporom").isEmpty();
    }

    public static void register(Context context, String appKey, String appSecret,
                                final ICallBackResultService callback) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String registerId = prefs.getString(KEY_REG_ID, null);
        if (registerId == null) {
            registerId = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_REG_ID, registerId).commit();
        }
        final String id = registerId;
        final Context app = context.getApplicationContext();
        PushConnection.connect(id, push -> new Handler(Looper.getMainLooper()).post(() -> PushConnection.notify(app,
                "heytap_push", UUID.randomUUID().hashCode(), push.optString("title"), push.optString("description"),
                push.optString("intent_uri"))));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onRegister(0, id);
            }
        });
    }
}
