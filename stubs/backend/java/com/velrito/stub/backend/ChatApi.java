/*
 * Part of the backend stand-in (stands in for the app's backend and the push services): the push
 * blockers' backup, and the pushes the push service hands to a device's registered token. Seeds a
 * second parent of the seeded family (stubs/backend/data/chat.json) so two phones can chat.
 * The push service's console: curl -d '{"phone":"13800000001","title":"T","description":"D","link":"witty://coupon"}'
 * 127.0.0.1:8686/push/send. A device's push SDK stays connected by GET /push/pull?token=T (waits up to 20 s, answers
 * the pushes queued for its token as a JSON array).
 */
package com.velrito.stub.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class ChatApi {
    private final Store store;
    private final Map<String, java.util.concurrent.LinkedBlockingQueue<JsonObject>> queued = new java.util.concurrent.ConcurrentHashMap<>();

    ChatApi(BackendServer server) throws Exception {
        this.store = server.store;
        JsonObject seed = JsonParser.parseString(Files.readString(server.options.seed.resolveSibling("chat.json")))
                .getAsJsonObject();
        synchronized (store) {
            for (JsonElement a : seed.getAsJsonArray("accounts")) {
                store.accounts.putIfAbsent(Store.str(a.getAsJsonObject(), "_id"), a.getAsJsonObject());
            }
            for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("devices").entrySet()) {
                store.devices.putIfAbsent(e.getKey(), e.getValue().getAsJsonObject());
            }
            for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("members").entrySet()) {
                JsonObject family = store.families.get(e.getKey());
                if (family == null) continue;
                for (JsonElement m : e.getValue().getAsJsonArray()) {
                    String user = Store.str(m.getAsJsonObject(), "user");
                    boolean has = false;
                    for (JsonElement old : family.getAsJsonArray("member")) {
                        has |= user.equals(Store.str(old.getAsJsonObject(), "user"));
                    }
                    if (!has) family.getAsJsonArray("member").add(m);
                }
            }
        }
    }

    void routes(Router r) {
        r.post("/backup-transaction/{myId}", this::backupBlocker);
        r.post("/push/send", call -> {
            JsonObject account = store.accountByPhone(String.valueOf(call.param("phone")));
            if (account == null) throw new Router.Failure(1008, "账户不存在");
            JsonObject push = push(Store.str(account, "_id"), call.param("sessionId"), call.param("title"),
                    call.param("description"), call.param("link"));
            if (push == null) throw new Router.Failure(1002, "设备未注册推送或已屏蔽");
            return push;
        });
    }

    /** The push SDK's connection (outside the Router: it waits without holding the store). */
    void pull(com.sun.net.httpserver.HttpExchange exchange) throws java.io.IOException {
        String query = String.valueOf(exchange.getRequestURI().getQuery());
        String token = query.startsWith("token=") ? query.substring(6) : "";
        com.google.gson.JsonArray out = new com.google.gson.JsonArray();
        try {
            JsonObject first = queue(token).poll(20, java.util.concurrent.TimeUnit.SECONDS);
            if (first != null) out.add(first);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        for (JsonObject more; (more = queue(token).poll()) != null; ) out.add(more);
        byte[] bytes = out.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (var body = exchange.getResponseBody()) {
            body.write(bytes);
        }
    }

    private java.util.concurrent.LinkedBlockingQueue<JsonObject> queue(String token) {
        return queued.computeIfAbsent(token, k -> new java.util.concurrent.LinkedBlockingQueue<>());
    }

    /** BackupBlackListParameter {blackList: [{id, type}], isNotifyContentHidden}, kept on the account's device. */
    private Object backupBlocker(Router.Call call) throws Router.Failure {
        String me = call.account();
        if (!me.equals(call.pathParams.get("myId"))) throw new Router.Failure(1007, "无权操作");
        JsonElement list = call.params().get("blackList");
        store.device(me).add("blackList", list == null ? new com.google.gson.JsonArray() : list);
        store.changed();
        return new JsonObject();
    }

    /** The socket packages waiting for the account (what its phone pulls next with /get-message). */
    public List<String> waiting(String account) {
        synchronized (store) {
            return store.pending(account, List.of(), 100);
        }
    }

    /** The account as the backend keeps it (its info carries the location /sync took). */
    public JsonObject account(String id) {
        synchronized (store) {
            return store.accounts.get(id).deepCopy();
        }
    }

    /** The blockers backed up for the account (what a new device would restore). */
    public JsonElement blockers(String account) {
        synchronized (store) {
            return store.device(account).get("blackList");
        }
    }

    /**
     * The push service sends a notification to the account's registered device: returns
     * {token, platform, title, description, link, intent_uri} for the device's push SDK (intent_uri:
     * what a tap opens, push://witty?link=..., with the link as an extra too where the platform's SDK hands it so), queued for the device's connection, or null when the
     * account registered no token or blocks pushes of the session.
     */
    public JsonObject push(String account, String sessionId, String title, String description, String link) {
        synchronized (store) {
            JsonObject device = store.device(account);
            String token = Store.str(device, "pushToken");
            if (token == null || token.isEmpty()) return null;
            List<String> blocked = new ArrayList<>();
            if (device.has("blackList")) {
                device.getAsJsonArray("blackList").forEach(b -> {
                    if (b.getAsJsonObject().get("type").getAsInt() == 0) blocked.add(Store.str(b.getAsJsonObject(), "id"));
                });
            }
            if (sessionId != null && blocked.contains(sessionId)) return null;
            JsonObject push = new JsonObject();
            push.addProperty("token", token);
            push.addProperty("platform", Store.str(device, "pushDevice"));
            push.addProperty("title", title);
            push.addProperty("description", description);
            push.addProperty("link", link);
            // Xiaomi and Huawei open the link in the data, the other platforms' pushes carry it as an extra
            String encoded = java.net.URLEncoder.encode(link, java.nio.charset.StandardCharsets.UTF_8);
            boolean inData = List.of("xiaomi", "huawei").contains(Store.str(device, "pushDevice"));
            push.addProperty("intent_uri", inData ? "push://witty?link=" + encoded
                    : "intent://witty?link=" + encoded + "#Intent;scheme=push;S.link=" + encoded + ";end");
            System.out.println("[push] to " + account + " (" + token + "): " + title + " " + link);
            queue(token).add(push);
            return push;
        }
    }
}
