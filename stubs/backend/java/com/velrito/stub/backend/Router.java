/*
 * Part of the backend stand-in (stands in for the app's backend servers): HTTP routing, the
 * ApiRequest unpacking (StubProtocol) and the ApiResponse envelope {status, success, message, data}.
 */
package com.velrito.stub.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Router implements HttpHandler {
    static final int OK = 1000;
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    interface Handler {
        Object handle(Call call) throws Exception;
    }

    /** A failure the envelope carries: status is the code the app reads. */
    static final class Failure extends Exception {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** An envelope with a status other than 1000 (the upload host answers 200). */
    record Reply(int status, Object data) {
    }

    /** A plain body (files, certificate store). */
    record Raw(int code, String contentType, byte[] bytes) {
    }

    private record Route(String method, String[] segments, Handler handler) {
    }

    private final List<Route> routes = new ArrayList<>();
    private final Store store;

    Router(Store store) {
        this.store = store;
    }

    void get(String pattern, Handler handler) {
        routes.add(new Route("GET", pattern.substring(1).split("/", -1), handler));
    }

    void post(String pattern, Handler handler) {
        routes.add(new Route("POST", pattern.substring(1).split("/", -1), handler));
    }

    void put(String pattern, Handler handler) {
        routes.add(new Route("PUT", pattern.substring(1).split("/", -1), handler));
    }

    /** One request: its path parameters, query, unpacked parameters and the caller's token. */
    static final class Call {
        final String method;
        final String path;
        final Map<String, String> pathParams = new HashMap<>();
        final Map<String, String> query;
        final Headers headers;
        final byte[] body;
        final Store store;
        JsonElement params = new JsonObject();
        String token;

        Call(String method, String path, Map<String, String> query, Headers headers, byte[] body, Store store) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
            this.store = store;
        }

        JsonObject params() {
            return params.isJsonObject() ? params.getAsJsonObject() : new JsonObject();
        }

        String param(String key) {
            return Store.str(params(), key);
        }

        /** The signed-in account of the request's token; 1004 when there is none. */
        String account() throws Failure {
            String id = store.accountOfToken(token);
            if (id == null) throw new Failure(1004, "账户已过期，请重新登录");
            return id;
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String rawPath = exchange.getRequestURI().getRawPath();
        String line = method + " " + exchange.getRequestURI();
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        Call call = new Call(method, rawPath, query(exchange.getRequestURI().getRawQuery()),
                exchange.getRequestHeaders(), body, store);
        Object result;
        try {
            Handler handler = match(call);
            if (handler == null) throw new Failure(404, "接口不存在: " + rawPath);
            unpack(call);
            synchronized (store) {
                result = handler.handle(call);
                store.saveIfDirty();
            }
        } catch (Failure f) {
            result = f;
        } catch (Exception e) {
            e.printStackTrace();
            result = new Failure(500, "服务器错误: " + e);
        }
        byte[] out;
        String type = "application/json; charset=UTF-8";
        int code = 200;
        String note;
        if (result instanceof Raw raw) {
            out = raw.bytes();
            type = raw.contentType();
            code = raw.code();
            note = out.length + " bytes";
        } else {
            JsonObject envelope = new JsonObject();
            int status = OK;
            String message = "";
            JsonElement data;
            if (result instanceof Failure f) {
                status = f.status;
                message = f.getMessage();
                data = null;
                if (f.status == 404) code = 404;
            } else if (result instanceof Reply r) {
                status = r.status();
                data = GSON.toJsonTree(r.data());
            } else {
                data = GSON.toJsonTree(result);
            }
            envelope.addProperty("status", status);
            envelope.addProperty("success", !(result instanceof Failure));
            envelope.addProperty("message", message);
            envelope.add("data", data);
            out = GSON.toJson(envelope).getBytes(StandardCharsets.UTF_8);
            note = "status " + status + (message.isEmpty() ? "" : " " + message);
        }
        System.out.println("[backend] " + line + " -> " + code + " " + note);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private Handler match(Call call) {
        String[] parts = call.path.length() <= 1 ? new String[]{""} : call.path.substring(1).split("/", -1);
        for (Route route : routes) {
            if (!route.method().equals(call.method) || route.segments().length != parts.length) continue;
            Map<String, String> found = new HashMap<>();
            boolean ok = true;
            for (int i = 0; i < parts.length && ok; i++) {
                String segment = route.segments()[i];
                if (segment.startsWith("{")) {
                    found.put(segment.substring(1, segment.length() - 1), decode(parts[i]));
                } else {
                    ok = segment.equals(parts[i]);
                }
            }
            if (ok) {
                call.pathParams.putAll(found);
                return route.handler();
            }
        }
        return null;
    }

    /**
     * A body that is an ApiRequest ({appVersion, osVersion, appId, timestamp, platform, token,
     * data}) has its data unpacked and checked against the plain fields; any other JSON body is
     * taken as it is (requests sent with DISABLE_ENCRYPT, the upload host's resolve).
     */
    private static void unpack(Call call) throws Failure {
        String contentType = call.headers.getFirst("Content-Type");
        if (call.body.length == 0 || (contentType != null && contentType.startsWith("multipart/"))) return;
        JsonElement json;
        try {
            json = JsonParser.parseString(new String(call.body, StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            return;
        }
        if (!json.isJsonObject()) {
            call.params = json;
            return;
        }
        JsonObject request = json.getAsJsonObject();
        if (!(request.has("data") && request.has("timestamp") && request.has("token"))) {
            call.params = request;
            return;
        }
        call.token = Store.str(request, "token");
        String data = Store.str(request, "data");
        if (data == null || data.isEmpty()) return;
        StubProtocol.Packet packet = StubProtocol.unpack(data);
        if (packet == null || packet.fields.length != 5) throw new Failure(1001, "请求数据解包失败");
        String[] plain = {Store.str(request, "appVersion"), Store.str(request, "osVersion"),
                Store.str(request, "appId"), Store.str(request, "platform")};
        boolean same = packet.timestamp == request.get("timestamp").getAsLong();
        for (int i = 0; i < plain.length; i++) {
            same &= plain[i] != null && plain[i].equals(packet.fields[i + 1]);
        }
        if (!same) throw new Failure(1001, "请求数据校验失败");
        try {
            call.params = JsonParser.parseString(packet.fields[0]);
        } catch (RuntimeException e) {
            throw new Failure(1001, "请求参数不是JSON");
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) map.put(decode(pair), "");
            else map.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
        }
        return map;
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }
}
