/*
 * Stand-in for the native half of com.velrito.api_tools.SZAPITool (libapi-tools.so, missing):
 * request packaging shared with the backend stand-in (com.velrito.stub.backend.StubProtocol),
 * the token of the registered app, and the certificate download from the backend stand-in.
 */
package com.velrito.api_tools;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velrito.stub.backend.StubProtocol;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SZAPITool.class)
public class ShadowSZAPITool {
    /**
     * registerApp(appId, appKey) gets the account id and its login token (or device id). Like the
     * native library's state, it lasts as long as the process (no reset between tests).
     */
    private static String appKey;

    @Implementation
    protected static void __staticInitializer__() {
        // System.loadLibrary("api-tools") is not run.
    }

    @Implementation
    protected static synchronized void registerApp(String id, String key) {
        appKey = key;
    }

    @Implementation
    protected static synchronized void unregisterApp() {
        appKey = null;
    }

    /** The key registered for the current account; empty while no account is registered. */
    @Implementation
    protected static synchronized String token() {
        return appKey == null ? "" : appKey;
    }

    /** Packs data with the timestamp the caller passes (ApiRequest passes its own timestamp). */
    @Implementation
    protected static String packaging(long timestamp, String[] data) {
        return StubProtocol.pack(timestamp, data);
    }

    /**
     * Unpacks data[0] and returns its first field. outLen is the timestamp the packet must carry
     * (0 accepts any); a packet that does not match gives null.
     */
    @Implementation
    protected static String unpackaging(long outLen, String[] data) {
        StubProtocol.Packet packet = data == null || data.length == 0 ? null : StubProtocol.unpack(data[0]);
        if (packet == null || packet.fields.length == 0) return null;
        if (outLen != 0 && outLen != packet.timestamp) return null;
        return packet.fields[0];
    }

    /** Downloads the certificate store (PKCS12) that the URL names, from the backend stand-in. */
    @Implementation
    protected static byte[] certData(String cond) {
        try {
            return exchange(cond, null);
        } catch (Exception e) {
            return null;
        }
    }

    /** Posts the key request to the URL in data and gives the store's password, or null. */
    @Implementation
    protected static String certKey(String key, String data) {
        try {
            byte[] answer = exchange(data, key);
            if (answer == null) return null;
            JsonObject json = JsonParser.parseString(new String(answer, StandardCharsets.UTF_8)).getAsJsonObject();
            if (!json.has("success") || !json.get("success").getAsBoolean() || !json.has("data")) return null;
            return json.get("data").getAsString();
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] exchange(String url, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(StubProtocol.local(url)).openConnection();
        connection.setConnectTimeout(2000);
        connection.setReadTimeout(5000);
        if (body != null) {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try {
            if (connection.getResponseCode() != 200) return null;
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                in.transferTo(bytes);
                return bytes.toByteArray();
            }
        } finally {
            connection.disconnect();
        }
    }
}
