/*
 * Part of the backend stand-in (stands in for the app's backend): child mode. Per child it keeps
 * the lessons of its courses (the seeded child's made from stubs/backend/data/child.json when it is
 * first seen, times relative to then; another child has none), its owned goods (avatar frames, medals), the head widget worn,
 * and its fish (wallet "feed") and medal records; kept in <data>/child.json.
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
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ChildApi {
    private final Store store;
    private final JsonObject seed;
    private final Path saved;
    /** By child account id: {lessons, owned, feedRecords, medalRecords, widget}. */
    private final Map<String, JsonObject> kids = new LinkedHashMap<>();

    ChildApi(BackendServer server) throws IOException {
        store = server.store;
        seed = JsonParser.parseString(Files.readString(server.options.seed.resolveSibling("child.json")).replace("{self}", server.baseUrl()))
                .getAsJsonObject();
        saved = server.options.dataDir == null ? null : server.options.dataDir.resolve("child.json");
        if (saved != null && Files.exists(saved)) {
            for (Map.Entry<String, JsonElement> e : JsonParser.parseString(Files.readString(saved))
                    .getAsJsonObject().entrySet()) {
                kids.put(e.getKey(), e.getValue().getAsJsonObject());
            }
        }
    }

    void routes(Router r) {
        r.post("/child/switch-to-parent", call -> mode(call, false));
        r.post("/lesson/query/child/dir", this::courses);
        r.post("/lesson/query/child/dir/unique-id", this::courseLessons);
        // teaching complaints (Me): the current child's courses, then the lessons of one that have been taught
        r.post("/teach-quality/coursera/dir", this::courses);
        r.post("/teach-quality/coursera/dir/unique-id", call -> {
            JsonArray taught = new JsonArray();
            for (JsonElement l : ((JsonArray) courseLessons(call))) if (l.getAsJsonObject().get("status").getAsInt() == 2) taught.add(l);
            return taught;
        });
        r.post("/lesson/query/id", this::lesson);
        r.post("/lesson/query/finished", call -> page(call, lessons(call, 2), "finishedTime"));
        r.post("/lesson/query/waiting", call -> page(call, lessons(call, 0), "createdTime"));
        r.post("/child/query/roadmap/avatar", call -> owned(kid(call), 1));
        r.post("/child/select-head-widget", this::selectWidget);
        r.post("/child/query/shopping", this::goods);
        r.post("/child/shopping", this::buy);
        r.post("/child/query/feed", call -> page(call, kid(call).getAsJsonArray("feedRecords"), "createdTime"));
        r.post("/child/query/medal", call -> page(call, kid(call).getAsJsonArray("medalRecords"), "createdTime"));
        r.post("/child/query/roadmap/medal", this::medals);
    }

    /** The device's child mode flag; only with a current child. */
    private Object mode(Router.Call call, boolean child) throws Router.Failure {
        String me = call.account();
        if (child && Store.str(store.device(me), "currentChild") == null) throw new Router.Failure(1002, "你还没有添加孩子");
        store.device(me).addProperty("childMode", child);
        store.changed();
        return new JsonObject();
    }

    private String childId(Router.Call call) throws Router.Failure {
        String child = Store.str(store.device(call.account()), "currentChild");
        if (child == null || !store.accounts.containsKey(child)) throw new Router.Failure(1002, "你还没有添加孩子");
        return child;
    }

    /** The child's kept data, made at first sight: seeded lessons, fish earned by finished ones. */
    private synchronized JsonObject kid(Router.Call call) throws Router.Failure {
        String childId = childId(call);
        JsonObject kid = kids.get(childId);
        if (kid != null) return kid;
        kid = new JsonObject();
        JsonArray lessons = new JsonArray();
        JsonArray feedRecords = new JsonArray();
        long now = System.currentTimeMillis();
        JsonObject account = store.accounts.get(childId);
        JsonObject receiver = new JsonObject();
        receiver.add("receiver", account);
        receiver.addProperty("familyId", Store.str(account.getAsJsonObject("childInfo"), "familyId"));
        int n = 0;
        for (JsonElement c : childId.equals(Store.str(seed, "child")) ? seed.getAsJsonArray("courses") : new JsonArray()) {
            JsonObject course = c.getAsJsonObject();
            String courseId = Store.newId();
            int index = 0;
            for (JsonElement l : course.getAsJsonArray("lessons")) {
                JsonObject t = l.getAsJsonObject();
                JsonObject lesson = new JsonObject();
                lesson.addProperty("_id", Store.newId());
                lesson.addProperty("lessonUniqueId", Store.str(course, "uniqueId") + "-" + index);
                lesson.addProperty("name", Store.str(t, "name"));
                lesson.addProperty("index", index++);
                lesson.addProperty("status", t.get("status").getAsInt());
                lesson.addProperty("createdTime", now - n++);
                lesson.addProperty("courseraId", courseId);
                lesson.addProperty("courseraName", Store.str(course, "name"));
                lesson.addProperty("courseUniqueId", Store.str(course, "uniqueId"));
                lesson.add("categoryInfo", course.get("category"));
                lesson.add("receiverInfo", receiver);
                lesson.addProperty("classtime", 25 * 60000);
                if (t.has("ware")) lesson.add("ware", t.get("ware"));
                if (!t.get("offsetMinutes").isJsonNull()) {
                    long start = now + t.get("offsetMinutes").getAsLong() * 60000;
                    JsonObject teaching = new JsonObject();
                    teaching.addProperty("startTS", start);
                    teaching.addProperty("endTS", start + 25 * 60000);
                    teaching.addProperty("roomId", String.valueOf(1000 + n));
                    teaching.add("teacher", seed.get("teacher"));
                    lesson.add("teaching", teaching);
                    if (t.get("status").getAsInt() == 2) {
                        lesson.addProperty("runningTime", start);
                        lesson.addProperty("finishedTime", start + 25 * 60000);
                        JsonObject acquire = new JsonObject();
                        acquire.addProperty("feed", t.get("feed").getAsInt());
                        lesson.add("acquire", acquire);
                        feedRecords.add(record(0, "上课获得：" + Store.str(t, "name"), t.get("feed").getAsInt(), start));
                        addFeed(call, t.get("feed").getAsInt());
                    }
                }
                lessons.add(lesson);
            }
        }
        kid.add("lessons", lessons);
        kid.add("owned", new JsonArray());
        kid.add("feedRecords", feedRecords);
        kid.add("medalRecords", new JsonArray());
        kids.put(childId, kid);
        save();
        return kid;
    }

    private void addFeed(Router.Call call, int delta) throws Router.Failure {
        JsonObject wallet = store.wallet(call.account());
        wallet.addProperty("feed", wallet.get("feed").getAsInt() + delta);
        store.changed();
    }

    private static JsonObject record(int type, String desc, int num, long time) {
        JsonObject r = new JsonObject();
        r.addProperty("_id", Store.newId());
        r.addProperty("type", type);
        r.addProperty("desc", desc);
        r.addProperty("num", num);
        r.addProperty("createdTime", time);
        return r;
    }

    /** A kept lesson by id, or by name the first one not finished: {childId: lesson}; null when none. */
    synchronized Map.Entry<String, JsonObject> find(String key) {
        for (Map.Entry<String, JsonObject> kid : kids.entrySet()) {
            for (JsonElement l : kid.getValue().getAsJsonArray("lessons")) {
                JsonObject lesson = l.getAsJsonObject();
                if (key.equals(Store.str(lesson, "_id"))
                        || key.equals(Store.str(lesson, "name")) && lesson.get("status").getAsInt() < 2) {
                    return Map.entry(kid.getKey(), lesson);
                }
            }
        }
        return null;
    }

    /** The child's kept lesson now running (status 1), or null. */
    synchronized JsonObject running(String childId) {
        JsonObject kid = kids.get(childId);
        if (kid == null) return null;
        for (JsonElement l : kid.getAsJsonArray("lessons")) {
            if (l.getAsJsonObject().get("status").getAsInt() == 1) return l.getAsJsonObject();
        }
        return null;
    }

    synchronized void save() {
        if (saved == null) return;
        try {
            Files.createDirectories(saved.getParent());
            Files.writeString(saved, Router.GSON.toJson(Router.GSON.toJsonTree(kids)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** CourseDirModel per course the child has lessons of; isLast on the course of the next lesson. */
    private Object courses(Router.Call call) throws Router.Failure {
        JsonObject kid = kid(call);
        JsonArray out = new JsonArray();
        String next = null;
        long best = Long.MAX_VALUE;
        for (JsonElement l : kid.getAsJsonArray("lessons")) {
            JsonObject lesson = l.getAsJsonObject();
            if (lesson.get("status").getAsInt() < 2 && lesson.has("teaching")
                    && lesson.getAsJsonObject("teaching").get("endTS").getAsLong() < best) {
                best = lesson.getAsJsonObject("teaching").get("endTS").getAsLong();
                next = Store.str(lesson, "courseUniqueId");
            }
        }
        for (JsonElement c : seed.getAsJsonArray("courses")) {
            JsonObject course = c.getAsJsonObject();
            String uniqueId = Store.str(course, "uniqueId");
            JsonObject info = new JsonObject();
            for (JsonElement l : kid.getAsJsonArray("lessons")) {
                if (uniqueId.equals(Store.str(l.getAsJsonObject(), "courseUniqueId"))) {
                    info.addProperty("_id", Store.str(l.getAsJsonObject(), "courseraId"));
                }
            }
            if (!info.has("_id")) continue;
            info.addProperty("name", Store.str(course, "name"));
            info.add("categoryInfo", course.get("category"));
            JsonObject dir = new JsonObject();
            dir.addProperty("uniqueId", uniqueId);
            dir.add("courseraInfo", info);
            dir.addProperty("isLast", uniqueId.equals(next));
            out.add(dir);
        }
        return out;
    }

    /** {uniqueId}: the child's lessons of that course, in order. */
    private Object courseLessons(Router.Call call) throws Router.Failure {
        String uniqueId = call.param("uniqueId");
        JsonArray out = new JsonArray();
        for (JsonElement l : kid(call).getAsJsonArray("lessons")) {
            if (uniqueId != null && uniqueId.equals(Store.str(l.getAsJsonObject(), "courseUniqueId"))) out.add(l);
        }
        return out;
    }

    /** A lesson of any child seen so far, by id (null: none). */
    synchronized JsonObject lessonById(String id) {
        for (JsonObject kid : kids.values()) {
            for (JsonElement l : kid.getAsJsonArray("lessons")) if (Store.str(l.getAsJsonObject(), "_id").equals(id)) return l.getAsJsonObject();
        }
        return null;
    }

    /** {lessonId}: one of the current child's lessons. */
    private Object lesson(Router.Call call) throws Router.Failure {
        String id = call.param("lessonId");
        for (JsonElement l : kid(call).getAsJsonArray("lessons")) {
            if (Store.str(l.getAsJsonObject(), "_id").equals(id)) return l;
        }
        throw new Router.Failure(1008, "课程不存在");
    }

    private JsonArray lessons(Router.Call call, int status) throws Router.Failure {
        JsonArray out = new JsonArray();
        for (JsonElement l : kid(call).getAsJsonArray("lessons")) {
            int s = l.getAsJsonObject().get("status").getAsInt();
            if (status == 2 ? s == 2 : s < 2) out.add(l);
        }
        return out;
    }

    /** PageParameter {limit, mode, timestamp}, newest first by key: mode 0 older than timestamp, mode 1 newer (0: from the newest). */
    private Object page(Router.Call call, JsonArray items, String key) throws Router.Failure {
        int limit = call.params().has("limit") ? call.params().get("limit").getAsInt() : 20;
        int mode = call.params().has("mode") ? call.params().get("mode").getAsInt() : 1;
        long time = call.params().has("timestamp") ? call.params().get("timestamp").getAsLong() : 0;
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : items) {
            long t = e.getAsJsonObject().has(key) ? e.getAsJsonObject().get(key).getAsLong() : 0;
            if (mode == 0 ? t < time : time == 0 || t > time) list.add(e.getAsJsonObject());
        }
        list.sort(Comparator.comparingLong((JsonObject o) -> o.has(key) ? o.get(key).getAsLong() : 0).reversed());
        return Store.array(list.subList(0, Math.min(limit, list.size())));
    }

    /** OwnedGoods of one type (0 medal, 1 avatar frame), the frame worn marked. */
    private JsonArray owned(JsonObject kid, int type) {
        JsonArray out = new JsonArray();
        for (JsonElement g : kid.getAsJsonArray("owned")) {
            if (g.getAsJsonObject().get("type").getAsInt() == type) out.add(g);
        }
        return out;
    }

    /** {widgetId}: an owned frame's OwnedGoods id; it goes onto the child's avatar. */
    private Object selectWidget(Router.Call call) throws Router.Failure {
        JsonObject kid = kid(call);
        String id = call.param("widgetId");
        for (JsonElement g : owned(kid, 1)) {
            if (Store.str(g.getAsJsonObject(), "_id").equals(id)) {
                kid.addProperty("widget", id);
                store.accounts.get(childId(call)).getAsJsonObject("childInfo").add("avatarWidgetInfo", g);
                store.changed();
                save();
                return new JsonObject();
            }
        }
        throw new Router.Failure(1008, "未拥有该头像框");
    }

    private boolean owns(JsonObject kid, int type, String productId) {
        for (JsonElement g : owned(kid, type)) {
            if (Store.str(g.getAsJsonObject().getAsJsonObject("target"), "_id").equals(productId)) return true;
        }
        return false;
    }

    /** ExchangeGoods: the frames and medals for fish, each marked _owned. */
    private Object goods(Router.Call call) throws Router.Failure {
        JsonObject kid = kid(call);
        JsonObject out = new JsonObject();
        JsonArray avatars = new JsonArray();
        for (JsonElement a : seed.getAsJsonArray("avatars")) {
            JsonObject frame = a.getAsJsonObject().deepCopy();
            frame.addProperty("_owned", owns(kid, 1, Store.str(frame, "_id")));
            avatars.add(frame);
        }
        JsonArray medals = new JsonArray();
        for (JsonElement m : seed.getAsJsonArray("medals")) {
            JsonObject medal = m.getAsJsonObject().deepCopy();
            if (medal.get("action").getAsInt() != 2) continue;
            medal.addProperty("_owned", owns(kid, 0, Store.str(medal, "_id")));
            medals.add(medal);
        }
        out.add("avatarList", avatars);
        out.add("medalList", medals);
        return out;
    }

    /** {productId, type}: pays the price in fish and keeps the goods. */
    private Object buy(Router.Call call) throws Router.Failure {
        JsonObject kid = kid(call);
        String productId = call.param("productId");
        int type = call.params().has("type") ? call.params().get("type").getAsInt() : -1;
        JsonObject product = null;
        for (JsonElement e : seed.getAsJsonArray(type == 1 ? "avatars" : "medals")) {
            if (Store.str(e.getAsJsonObject(), "_id").equals(productId)) product = e.getAsJsonObject();
        }
        if (product == null || (type == 0 && product.get("action").getAsInt() != 2)) throw new Router.Failure(1002, "商品不存在");
        if (owns(kid, type, productId)) throw new Router.Failure(1002, "已经拥有了");
        JsonObject extra = product.getAsJsonObject("extra");
        int price = extra.has(type == 1 ? "price" : "consume") ? extra.get(type == 1 ? "price" : "consume").getAsInt() : 0;
        if (store.wallet(call.account()).get("feed").getAsInt() < price) throw new Router.Failure(1002, "小鱼干不够哦");
        long now = System.currentTimeMillis();
        addFeed(call, -price);
        JsonObject goods = new JsonObject();
        goods.addProperty("_id", Store.newId());
        goods.addProperty("type", type);
        goods.addProperty("createdTime", now);
        goods.add("target", product);
        kid.getAsJsonArray("owned").add(goods);
        if (price > 0) kid.getAsJsonArray("feedRecords").add(record(1, "兑换：" + Store.str(product, "name"), price, now));
        if (type == 0) {
            JsonObject info = store.accounts.get(childId(call)).getAsJsonObject("childInfo");
            if (!info.has("medalList")) info.add("medalList", new JsonArray());
            info.getAsJsonArray("medalList").add(goods);
            store.changed();
        }
        if (type == 0) kid.getAsJsonArray("medalRecords").add(record(0, "兑换获得：" + Store.str(product, "name"), 1, now));
        save();
        return new JsonObject();
    }

    /** ChildMedalResult: the ranking over all children kept, owned and not yet owned medals. */
    private Object medals(Router.Call call) throws Router.Failure {
        JsonObject kid = kid(call);
        JsonObject out = new JsonObject();
        out.add("owned", owned(kid, 0));
        JsonArray unowned = new JsonArray();
        for (JsonElement m : seed.getAsJsonArray("medals")) {
            if (!owns(kid, 0, Store.str(m.getAsJsonObject(), "_id"))) unowned.add(m);
        }
        out.add("unowned", unowned);
        List<JsonObject> rank = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<String, JsonObject> e : kids.entrySet()) {
                int count = owned(e.getValue(), 0).size();
                if (count == 0 || !store.accounts.containsKey(e.getKey())) continue;
                JsonObject r = new JsonObject();
                r.addProperty("sum", count);
                r.add("account", store.accounts.get(e.getKey()));
                rank.add(r);
            }
        }
        rank.sort(Comparator.comparingInt((JsonObject o) -> o.get("sum").getAsInt()).reversed());
        out.add("rank", Store.array(rank));
        return out;
    }
}
