/*
 * Stand-in for the request packaging of the missing native library libapi-tools
 * (com.velrito.api_tools.SZAPITool.packaging/unpackaging), shared by the app-side shadow
 * (ShadowSZAPITool) and the backend stand-in, plus the one place both read the stand-in's address.
 *
 * Encoding: packaging(timestamp, fields) = Base64 (RFC 4648, with padding) of the UTF-8 JSON
 * {"timestamp": <timestamp>, "fields": [<fields...>]}. ApiRequest packs
 * [parameters, appVersion, osVersion, appId, platform] with its own timestamp, so the server
 * checks the packet against the ApiRequest's plain fields.
 */
package com.velrito.stub.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class StubProtocol {
    /** System property with the stand-in's base URL, e.g. http://127.0.0.1:8686 */
    public static final String BACKEND_PROPERTY = "witty.backend";
    public static final String DEFAULT_BACKEND = "http://127.0.0.1:8686";

    private StubProtocol() {
    }

    /** An unpacked packet: the timestamp it was packed with and its fields. */
    public static final class Packet {
        public final long timestamp;
        public final String[] fields;

        Packet(long timestamp, String[] fields) {
            this.timestamp = timestamp;
            this.fields = fields;
        }
    }

    public static String pack(long timestamp, String[] fields) {
        JsonObject json = new JsonObject();
        json.addProperty("timestamp", timestamp);
        JsonArray array = new JsonArray();
        for (String field : fields) {
            array.add(field);
        }
        json.add("fields", array);
        return Base64.getEncoder().encodeToString(json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Returns null when the text is not a packet made by {@link #pack}. */
    public static Packet unpack(String packed) {
        if (packed == null || packed.isEmpty()) return null;
        try {
            String text = new String(Base64.getDecoder().decode(packed), StandardCharsets.UTF_8);
            JsonObject json = JsonParser.parseString(text).getAsJsonObject();
            JsonArray array = json.getAsJsonArray("fields");
            String[] fields = new String[array.size()];
            for (int i = 0; i < fields.length; i++) {
                fields[i] = array.get(i).isJsonNull() ? null : array.get(i).getAsString();
            }
            return new Packet(json.get("timestamp").getAsLong(), fields);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The stand-in's base URL (no trailing slash). */
    public static String backend() {
        String value = System.getProperty(BACKEND_PROPERTY);
        if (value == null || value.isEmpty()) value = DEFAULT_BACKEND;
        return value.endsWith("/") ? value.substring(0, value.length() - 1) : value;
    }

    /** Maps a URL of a host the app names to the same path and query on the stand-in. */
    public static String local(String url) {
        URI uri = URI.create(url);
        String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
        return backend() + path + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
    }
}
