/*
 * Part of the backend stand-in (stands in for the app's backend servers): the in-memory data,
 * seeded from stubs/backend/data/seed.json and, with a data folder, kept in <data>/state.json and
 * <data>/files/. Objects are kept in the JSON shapes the app parses (AccountModel, FamilyModel, ...).
 */
package com.velrito.stub.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Store {
    static final SecureRandom RANDOM = new SecureRandom();

    record StoredFile(String ext, byte[] bytes) {
    }

    record SmsCode(String code, long time) {
    }

    final JsonObject settings;
    final JsonObject home;
    final JsonObject me;
    /** AccountModel JSON by _id (parents and children; no token). */
    final Map<String, JsonObject> accounts = new LinkedHashMap<>();
    /** Per account: deviceId of the signed-in device, pushToken, appVersion, currentChild. */
    final Map<String, JsonObject> devices = new LinkedHashMap<>();
    /** token -> {account, device, time} */
    final Map<String, JsonObject> sessions = new LinkedHashMap<>();
    /** FamilyModel JSON by _id, with children kept as account ids. */
    final Map<String, JsonObject> families = new LinkedHashMap<>();
    final Map<String, JsonObject> invites = new LinkedHashMap<>();
    final Map<String, JsonObject> wallets = new LinkedHashMap<>();
    /** The Me tab's records (favourites, complaints, feedback, invite rewards) by _id. */
    final Map<String, JsonObject> records = new LinkedHashMap<>();
    /** Socket packages (WSBodyContent JSON) waiting per receiver, by package id. */
    final Map<String, LinkedHashMap<String, String>> queues = new LinkedHashMap<>();
    final Map<String, StoredFile> files = new HashMap<>();
    final Map<String, SmsCode> smsCodes = new HashMap<>();
    /** Phones that passed the SMS check without an account yet, with the time. */
    final Map<String, Long> verifiedPhones = new HashMap<>();
    /** Upload blocks: requestId -> blockName -> bytes. */
    final Map<String, Map<String, byte[]>> blocks = new HashMap<>();

    private final Path dataDir;
    private boolean dirty;

    /** self replaces "{self}" in the seed: the stand-in's own http://host:port. */
    Store(Path seed, Path dataDir, String self) throws IOException {
        this.dataDir = dataDir;
        JsonObject json = JsonParser.parseString(Files.readString(seed).replace("{self}", self)).getAsJsonObject();
        settings = json.getAsJsonObject("settings");
        home = json.getAsJsonObject("home");
        me = json.getAsJsonObject("me");
        for (Map.Entry<String, JsonElement> e : json.getAsJsonObject("files").entrySet()) {
            JsonObject f = e.getValue().getAsJsonObject();
            files.put(e.getKey(), new StoredFile(str(f, "ext"), Base64.getDecoder().decode(str(f, "base64"))));
        }
        Path state = dataDir == null ? null : dataDir.resolve("state.json");
        if (state != null && Files.exists(state)) {
            json = JsonParser.parseString(Files.readString(state)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : json.getAsJsonObject("queues").entrySet()) {
                LinkedHashMap<String, String> queue = new LinkedHashMap<>();
                for (Map.Entry<String, JsonElement> p : e.getValue().getAsJsonObject().entrySet()) {
                    queue.put(p.getKey(), p.getValue().getAsString());
                }
                queues.put(e.getKey(), queue);
            }
            readMap(json, "sessions", sessions);
        }
        readList(json, "accounts", accounts);
        readList(json, "families", families);
        readList(json, "invites", invites);
        readList(json, "records", records);
        readMap(json, "wallets", wallets);
        readMap(json, "devices", devices);
        if (dataDir != null && Files.isDirectory(dataDir.resolve("files"))) {
            try (var list = Files.list(dataDir.resolve("files"))) {
                for (Path p : (Iterable<Path>) list::iterator) {
                    String name = p.getFileName().toString();
                    int dot = name.indexOf('.');
                    files.put(dot < 0 ? name : name.substring(0, dot),
                            new StoredFile(dot < 0 ? "" : name.substring(dot + 1), Files.readAllBytes(p)));
                }
            }
        }
    }

    private static void readList(JsonObject json, String key, Map<String, JsonObject> into) {
        if (!json.has(key)) return;
        for (JsonElement e : json.getAsJsonArray(key)) {
            into.put(str(e.getAsJsonObject(), "_id"), e.getAsJsonObject());
        }
    }

    private static void readMap(JsonObject json, String key, Map<String, JsonObject> into) {
        if (!json.has(key)) return;
        for (Map.Entry<String, JsonElement> e : json.getAsJsonObject(key).entrySet()) {
            into.put(e.getKey(), e.getValue().getAsJsonObject());
        }
    }

    void changed() {
        dirty = true;
    }

    synchronized void saveIfDirty() {
        if (!dirty || dataDir == null) return;
        dirty = false;
        JsonObject json = new JsonObject();
        json.add("accounts", array(accounts.values()));
        json.add("families", array(families.values()));
        json.add("invites", array(invites.values()));
        json.add("records", array(records.values()));
        json.add("wallets", Router.GSON.toJsonTree(wallets));
        json.add("devices", Router.GSON.toJsonTree(devices));
        json.add("sessions", Router.GSON.toJsonTree(sessions));
        json.add("queues", Router.GSON.toJsonTree(queues));
        try {
            Files.createDirectories(dataDir);
            Files.writeString(dataDir.resolve("state.json"), Router.GSON.toJson(json));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    synchronized void saveFile(String id, StoredFile file) throws IOException {
        files.put(id, file);
        if (dataDir == null) return;
        Files.createDirectories(dataDir.resolve("files"));
        Files.write(dataDir.resolve("files").resolve(file.ext().isEmpty() ? id : id + "." + file.ext()), file.bytes());
    }

    // ---- helpers ----

    static String str(JsonObject o, String key) {
        if (o == null || !o.has(key) || o.get(key).isJsonNull()) return null;
        JsonElement e = o.get(key);
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static JsonArray array(Iterable<? extends JsonElement> items) {
        JsonArray a = new JsonArray();
        items.forEach(a::add);
        return a;
    }

    /** A 24-hex id like the ids the app's URLs carry. */
    static String newId() {
        byte[] b = new byte[12];
        RANDOM.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    // ---- accounts and sessions ----

    synchronized String accountOfToken(String token) {
        JsonObject session = token == null ? null : sessions.get(token);
        return session == null ? null : str(session, "account");
    }

    synchronized JsonObject accountByPhone(String phone) {
        for (JsonObject a : accounts.values()) {
            if (phone.equals(str(a, "user"))) return a;
        }
        return null;
    }

    JsonObject device(String accountId) {
        return devices.computeIfAbsent(accountId, k -> new JsonObject());
    }

    /** Signs the account in on one device: other devices' sessions end. Returns the new token. */
    synchronized String signIn(String accountId, String deviceId) {
        sessions.values().removeIf(s -> accountId.equals(str(s, "account")));
        String token = newId() + newId();
        JsonObject session = new JsonObject();
        session.addProperty("account", accountId);
        session.addProperty("device", deviceId);
        session.addProperty("time", System.currentTimeMillis());
        sessions.put(token, session);
        device(accountId).addProperty("deviceId", deviceId);
        accounts.get(accountId).getAsJsonObject("info").addProperty("lastLoginTime", System.currentTimeMillis());
        changed();
        return token;
    }

    synchronized void signOut(String accountId, String deviceId) {
        sessions.values().removeIf(s -> accountId.equals(str(s, "account")) && deviceId.equals(str(s, "device")));
        if (deviceId.equals(str(device(accountId), "deviceId"))) device(accountId).remove("deviceId");
        changed();
    }

    /** Whether the socket's id and deviceId are the account's signed-in device. */
    synchronized boolean deviceSignedIn(String accountId, String deviceId) {
        return accountId != null && deviceId != null && accounts.containsKey(accountId)
                && deviceId.equals(str(device(accountId), "deviceId"));
    }

    JsonObject wallet(String accountId) {
        return wallets.computeIfAbsent(accountId, k -> {
            JsonObject w = JsonParser.parseString(
                    "{\"balance\":0,\"coin\":0,\"couponList\":[],\"feed\":0,\"credits\":{\"used\":0,\"free\":0}}")
                    .getAsJsonObject();
            w.addProperty("user", accountId);
            changed();
            return w;
        });
    }

    // ---- families ----

    /** The family as FamilyModel JSON, children as AccountModel objects. */
    synchronized JsonObject family(String id) {
        JsonObject stored = families.get(id);
        if (stored == null) return null;
        JsonObject out = stored.deepCopy();
        JsonArray children = new JsonArray();
        for (JsonElement child : stored.getAsJsonArray("children")) {
            JsonObject account = accounts.get(child.getAsString());
            if (account != null) children.add(account);
        }
        out.add("children", children);
        return out;
    }

    synchronized List<String> familiesOf(String accountId) {
        List<String> ids = new ArrayList<>();
        for (JsonObject f : families.values()) {
            boolean member = accountId.equals(str(f, "creator"));
            for (JsonElement m : f.getAsJsonArray("member")) {
                member |= accountId.equals(str(m.getAsJsonObject(), "user"));
            }
            if (member) ids.add(str(f, "_id"));
        }
        return ids;
    }

    // ---- socket packages ----

    synchronized void enqueue(String receiver, String packageId, String json) {
        queues.computeIfAbsent(receiver, k -> new LinkedHashMap<>()).put(packageId, json);
        changed();
    }

    /** Drops the packages the receiver has read and gives up to max of the rest. */
    synchronized List<String> pending(String receiver, List<String> read, int max) {
        LinkedHashMap<String, String> queue = queues.getOrDefault(receiver, new LinkedHashMap<>());
        if (queue.keySet().removeAll(read)) changed();
        List<String> out = new ArrayList<>();
        for (String json : queue.values()) {
            if (out.size() == max) break;
            out.add(json);
        }
        return out;
    }
}
