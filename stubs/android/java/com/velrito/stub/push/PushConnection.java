// Part of the push SDK stand-ins (MiPush, vivo push): a device's connection to the push service, which is the backend
// stand-in at the witty.backend setting (GET /push/pull?token=T, answered with the pushes queued for the token), and
// the notification a push SDK shows for a push, whose tap opens the push's intent_uri. Without the setting there is
// no push service to connect to.
package com.velrito.stub.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;
import org.json.JSONArray;

public final class PushConnection {
    private static final Set<String> CONNECTED = new HashSet<>();

    private PushConnection() {
    }

    /** Stays connected for the token (once per token) and hands each push the service sends to onPush. */
    public static synchronized void connect(String token, Consumer<org.json.JSONObject> onPush) {
        final String service = System.getProperty("witty.backend");
        if (service == null || !CONNECTED.add(token)) return;
        Thread thread = new Thread(() -> {
            while (true) {
                try {
                    HttpURLConnection http = (HttpURLConnection) new URL(service + "/push/pull?token=" + token)
                            .openConnection();
                    http.setReadTimeout(30000);
                    try (InputStream in = http.getInputStream()) {
                        JSONArray pushes = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                        for (int i = 0; i < pushes.length(); i++) onPush.accept(pushes.getJSONObject(i));
                    }
                } catch (Exception e) {
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException stop) {
                        return;
                    }
                }
            }
        }, "push-connection");
        thread.setDaemon(true);
        thread.start();
    }

    /** The notification the SDK shows for a push: a tap opens its intent_uri. */
    public static void notify(Context app, String channel, int id, String title, String text, String uri) {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(channel, channel, NotificationManager.IMPORTANCE_DEFAULT));
        Intent open;
        try {
            open = Intent.parseUri(uri, 0);
        } catch (URISyntaxException e) {
            return;
        }
        manager.notify(id, new Notification.Builder(app, channel)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(title).setContentText(text).setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(app, id, open, PendingIntent.FLAG_IMMUTABLE)).build());
    }
}
