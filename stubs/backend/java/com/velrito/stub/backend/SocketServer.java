/*
 * Part of the backend stand-in (stands in for the app's websocket server): wss:// on loopback.
 * Connect: ?id=<account>&deviceId=<device>&os=ANDROID&version=<app version>; the server answers
 * {"response":{"uri":"/auth","type":3,"code":200|403}} (403: the device is not the account's
 * signed-in one). Requests {"request":{"uri","id"},"data":{...}} get
 * {"response":{"uri","id","type":1,"code"},"data":[...]}: /get-message {receiver, readed} gives the
 * waiting packages (WSBodyContent JSON strings), /send-message queues its content for each receiver
 * and tells online receivers {"response":{"type":0}}, /user-online and /user-offline are noted.
 * Pings are answered by the library (keepalive).
 */
package com.velrito.stub.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;

final class SocketServer extends LoopbackSocketServer {
    private static final int BATCH = 20;

    private record Peer(String account, String device) {
    }

    private final Store store;
    private final Map<WebSocket, Peer> peers = new ConcurrentHashMap<>();

    SocketServer(int port, Store store, Tls tls) {
        super("socket", port, List.of(new Draft_6455()));
        this.store = store;
        setWebSocketFactory(new DefaultSSLWebSocketServerFactory(tls.context));
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        Map<String, String> query = query(handshake.getResourceDescriptor());
        String account = query.get("id");
        String device = query.get("deviceId");
        boolean ok = store.deviceSignedIn(account, device);
        log("open id=" + account + " deviceId=" + device + " os=" + query.get("os") + " version="
                + query.get("version") + " -> " + (ok ? 200 : 403));
        conn.send(header("/auth", "", 3, ok ? 200 : 403, ok ? null : "你的账号已在其他设备登录").toString());
        if (ok) {
            peers.put(conn, new Peer(account, device));
        } else {
            conn.close(1000);
        }
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        Peer peer = peers.get(conn);
        JsonObject request;
        try {
            request = JsonParser.parseString(message).getAsJsonObject();
        } catch (RuntimeException e) {
            log("unreadable message: " + message);
            return;
        }
        JsonObject head = request.getAsJsonObject("request");
        String uri = head == null ? "" : Store.str(head, "uri");
        String id = head == null ? "" : Store.str(head, "id");
        JsonObject data = request.has("data") && request.get("data").isJsonObject()
                ? request.getAsJsonObject("data") : new JsonObject();
        log(uri + " id=" + id + " from " + (peer == null ? "unauthenticated" : peer.account()));
        if (peer == null) {
            conn.send(header(uri, id, 1, 403, "未认证").toString());
            return;
        }
        JsonObject reply;
        synchronized (store) {
            reply = switch (uri == null ? "" : uri) {
                case "/get-message" -> getMessage(peer, uri, id, data);
                case "/send-message" -> sendMessage(uri, id, data);
                case "/user-online", "/user-offline" -> header(uri, id, 1, 200, null);
                default -> header(uri, id, 1, 404, "unknown uri");
            };
            store.saveIfDirty();
        }
        conn.send(reply.toString());
    }

    private JsonObject getMessage(Peer peer, String uri, String id, JsonObject data) {
        if (!peer.account().equals(Store.str(data, "receiver"))) return header(uri, id, 1, 403, "receiver");
        List<String> read = new ArrayList<>();
        if (data.has("readed")) data.getAsJsonArray("readed").forEach(e -> read.add(e.getAsString()));
        JsonArray packages = new JsonArray();
        store.pending(peer.account(), read, BATCH).forEach(packages::add);
        JsonObject reply = header(uri, id, 1, 200, null);
        reply.add("data", packages);
        return reply;
    }

    /** data is WSMessageRequestData: {"content": {"prop": {...}, "content": {...}}} (or the body itself). */
    private JsonObject sendMessage(String uri, String id, JsonObject data) {
        JsonObject body = data.has("prop") ? data
                : data.has("content") && data.get("content").isJsonObject() ? data.getAsJsonObject("content") : null;
        JsonObject prop = body == null ? null : body.getAsJsonObject("prop");
        JsonElement content = body == null ? null : body.get("content");
        if (prop == null || content == null || !content.isJsonObject()) return header(uri, id, 1, 400, "no message body");
        JsonArray receivers = prop.has("receivers") ? prop.getAsJsonArray("receivers") : prop.getAsJsonArray("receiver");
        String packageId = Store.str(content.getAsJsonObject(), "id");
        if (receivers != null) {
            for (JsonElement receiver : receivers) {
                deliver(receiver.getAsString(), packageId == null ? UUID.randomUUID().toString() : packageId,
                        content.toString());
            }
        }
        return header(uri, id, 1, 200, null);
    }

    /** Queues a package for the receiver and tells the receiver's open sockets to pull. */
    void deliver(String receiver, String packageId, String json) {
        store.enqueue(receiver, packageId, json);
        String push = header("/push", UUID.randomUUID().toString(), 0, 200, null).toString();
        peers.forEach((conn, peer) -> {
            if (peer.account().equals(receiver) && conn.isOpen()) conn.send(push);
        });
    }

    /** Ends the account's sockets on other devices than keep (null: all), telling them 403. */
    void signedOut(String account, String keep) {
        String message = header("/auth", "", 3, 403, "你的账号已在其他设备登录").toString();
        peers.forEach((conn, peer) -> {
            if (peer.account().equals(account) && !peer.device().equals(keep)) {
                peers.remove(conn);
                if (conn.isOpen()) conn.send(message);
                conn.close(1000);
            }
        });
    }

    /** Closes the device's sockets without a message (the device signed out). */
    void close(String account, String device) {
        peers.forEach((conn, peer) -> {
            if (peer.account().equals(account) && peer.device().equals(device)) {
                peers.remove(conn);
                conn.close(1000);
            }
        });
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        Peer peer = peers.remove(conn);
        if (peer != null) log("close id=" + peer.account() + " code=" + code);
    }

    private static JsonObject header(String uri, String id, int type, int code, String error) {
        JsonObject head = new JsonObject();
        head.addProperty("uri", uri);
        head.addProperty("id", id);
        head.addProperty("type", type);
        head.addProperty("code", code);
        if (error != null) head.addProperty("error", error);
        JsonObject out = new JsonObject();
        out.add("response", head);
        return out;
    }

    private static Map<String, String> query(String descriptor) {
        Map<String, String> map = new HashMap<>();
        int q = descriptor.indexOf('?');
        if (q < 0) return map;
        for (String pair : descriptor.substring(q + 1).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }
}
