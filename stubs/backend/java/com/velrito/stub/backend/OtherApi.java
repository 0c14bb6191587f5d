/*
 * Part of the backend stand-in (stands in for the app's backend): activity report, sync (the socket
 * address, version check 1003 with the update link as message), version update, and the
 * certificate the app downloads through SZAPITool.certData/certKey.
 */
package com.velrito.stub.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class OtherApi {
    private final BackendServer server;
    private final Store store;

    OtherApi(BackendServer server) {
        this.server = server;
        this.store = server.store;
    }

    void routes(Router r) {
        r.post("/action-stat/login", this::sendActive);
        r.post("/sync", this::sync);
        r.post("/sync/version/update", this::updateVersion);
        r.get("/setting", this::certData);
        r.post("/setting/s-pwd", this::certKey);
    }

    private Object sendActive(Router.Call call) throws Router.Failure {
        String me = call.account();
        JsonObject device = store.device(me);
        device.addProperty("activeCount", device.has("activeCount") ? device.get("activeCount").getAsInt() + 1 : 1);
        device.addProperty("activeTime", System.currentTimeMillis());
        store.changed();
        System.out.println("[backend] active: account " + me + " (" + Store.str(store.accounts.get(me), "user")
                + "), count " + device.get("activeCount").getAsInt());
        return new JsonObject();
    }

    /** SyncParameter {coordinates, platform, appVersion} -> URIResultModel {domain, port} */
    private Object sync(Router.Call call) throws Router.Failure {
        String me = call.account();
        checkVersion(call.param("appVersion"));
        JsonElement coordinates = call.params().get("coordinates");
        if (coordinates != null && coordinates.isJsonArray() && coordinates.getAsJsonArray().size() == 2) {
            JsonObject location = new JsonObject();
            location.add("coordinates", coordinates);
            store.accounts.get(me).getAsJsonObject("info").add("location", location);
            store.changed();
        }
        JsonObject uri = new JsonObject();
        uri.addProperty("domain", server.options.wsHost);
        uri.addProperty("port", String.valueOf(server.wsPort()));
        return uri;
    }

    private Object updateVersion(Router.Call call) throws Router.Failure {
        String me = call.account();
        checkVersion(call.param("appVersion"));
        store.device(me).addProperty("appVersion", call.param("appVersion"));
        store.changed();
        return new JsonObject();
    }

    /** GET /setting?get=ssl: the PKCS12 store (client certificate and the socket's trusted certificate). */
    private Object certData(Router.Call call) throws Router.Failure {
        if (!"ssl".equals(call.query.get("get"))) throw new Router.Failure(1002, "unknown setting");
        return new Router.Raw(200, "application/x-pkcs12", server.tls.store);
    }

    /** CertKeyRequest {appVersion, osVersion, appId, timestamp, platform} -> the store's password. */
    private Object certKey(Router.Call call) throws Router.Failure {
        if (!"witty".equals(call.param("appId")) || call.param("platform") == null || call.param("timestamp") == null) {
            throw new Router.Failure(1007, "无效的证书请求");
        }
        return server.tls.password;
    }

    /** 1003 with the update link when the app is older than settings.minAppVersion. */
    private void checkVersion(String version) throws Router.Failure {
        String min = Store.str(store.settings, "minAppVersion");
        if (min != null && compare(version == null ? "0" : version, min) < 0) {
            throw new Router.Failure(1003, Store.str(store.settings, "updateUrl"));
        }
    }

    private static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(number(x, i), number(y, i));
            if (d != 0) return d;
        }
        return 0;
    }

    private static int number(String[] parts, int i) {
        try {
            return i < parts.length ? Integer.parseInt(parts[i].replaceAll("\\D.*", "")) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
