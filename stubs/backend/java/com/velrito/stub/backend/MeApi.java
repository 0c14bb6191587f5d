/*
 * Part of the backend stand-in (stands in for the app's backend): the Me tab's own records, kept in
 * Store.records with a "kind" and an "owner": teaching complaints, feedback and
 * invite rewards; also the profile update, the phone change and the switch to child mode.
 */
package com.velrito.stub.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

final class MeApi {
    private final Store store;

    private final BackendServer server;
    MeApi(BackendServer server) throws IOException {
        this.server = server;
        this.store = server.store;
        // seed (stubs/backend/data/me.json beside seed.json): records not kept yet
        Path seed = server.options.seed.resolveSibling("me.json");
        for (JsonElement e : JsonParser.parseString(Files.readString(seed)).getAsJsonObject().getAsJsonArray("records")) {
            store.records.putIfAbsent(Store.str(e.getAsJsonObject(), "_id"), e.getAsJsonObject());
        }
    }

    void routes(Router r) {
        r.post("/complaint/lesson/teacher", this::complain);
        r.post("/complaint/lesson/teacher/query", call -> page(call, "complaint"));
        r.post("/invite-popular/query/in", call -> page(call, "credit"));
        r.post("/invite-popular/query/history", call -> page(call, "invited"));
        r.post("/feedback", this::feedback);
        r.post("/account/update/info", this::updateInfo);
        r.post("/account/update/child/avatar", this::childAvatar);
        r.post("/sms/change-phone", this::changePhoneCode);
        r.post("/account/change-phonenumber", this::changePhone);
        r.post("/child/switch-to-child", call -> {
            store.device(call.account()).addProperty("childMode", true);
            store.changed();
            return new JsonObject();
        });
    }

    private JsonObject record(String owner, String kind) {
        JsonObject o = new JsonObject();
        o.addProperty("_id", Store.newId());
        o.addProperty("createdTime", System.currentTimeMillis());
        o.addProperty("kind", kind);
        o.addProperty("owner", owner);
        store.records.put(Store.str(o, "_id"), o);
        store.changed();
        return o;
    }

    /** PageParameter {limit, mode (1: from timestamp on, 0: before it), timestamp}: newest first. */
    private Object page(Router.Call call, String kind) throws Router.Failure {
        String me = call.account();
        JsonObject p = call.params();
        int limit = p.has("limit") ? p.get("limit").getAsInt() : 20;
        boolean after = p.has("mode") && p.get("mode").getAsInt() == 1;
        long time = p.has("timestamp") ? p.get("timestamp").getAsLong() : 0;
        List<JsonObject> all = new ArrayList<>(store.records.values());
        JsonArray out = new JsonArray();
        for (int i = all.size() - 1; i >= 0 && out.size() < limit; i--) {
            JsonObject o = all.get(i);
            long t = o.get("createdTime").getAsLong();
            if (!kind.equals(Store.str(o, "kind")) || !me.equals(Store.str(o, "owner"))) continue;
            if (time > 0 && (after ? t < time : t >= time)) continue;
            out.add(o);
        }
        return out;
    }

    /** {lessonId, content, typeList}: kept as a TeachComplaintModel with status 0 (pending). */
    private Object complain(Router.Call call) throws Router.Failure {
        String me = call.account();
        JsonObject p = call.params();
        if (call.param("lessonId") == null || !p.has("typeList") || p.getAsJsonArray("typeList").isEmpty()) {
            throw new Router.Failure(1002, "请选择投诉类型");
        }
        JsonObject o = record(me, "complaint");
        o.addProperty("lessonId", call.param("lessonId"));
        o.add("lesson", server.child.lessonById(call.param("lessonId"))); // the lesson complained of, with its teacher
        o.addProperty("content", call.param("content") == null ? "" : call.param("content"));
        o.add("typeList", p.get("typeList"));
        o.addProperty("status", 0);
        return new JsonObject();
    }

    /** FeedbackParameter {contact, content, images, ...} */
    private Object feedback(Router.Call call) throws Router.Failure {
        String me = call.account();
        String content = call.param("content");
        if (content == null || content.isBlank()) throw new Router.Failure(1002, "请输入反馈内容");
        JsonObject o = record(me, "feedback");
        for (String key : call.params().keySet()) o.add(key, call.params().get(key));
        System.out.println("[backend] feedback from " + me + ": " + content);
        return new JsonObject();
    }

    /** {byUser, field: "info", info}: the caller's own info. */
    private Object updateInfo(Router.Call call) throws Router.Failure {
        String me = call.account();
        if (!me.equals(call.param("byUser")) || !call.params().has("info")) throw new Router.Failure(1007, "无权操作");
        store.accounts.get(me).add("info", call.params().getAsJsonObject("info"));
        store.changed();
        return new JsonObject();
    }

    /** {url}: the avatar of the caller's current child. */
    private Object childAvatar(Router.Call call) throws Router.Failure {
        JsonObject child = store.accounts.get(Store.str(store.device(call.account()), "currentChild"));
        if (child == null) throw new Router.Failure(1008, "你还没有添加孩子");
        String url = call.param("url");
        child.getAsJsonObject("info").addProperty("avatar", url);
        child.getAsJsonObject("childInfo").addProperty("avatar", url);
        store.changed();
        return new JsonObject();
    }

    /** {phone}: a code for a new number or the caller's own. */
    private Object changePhoneCode(Router.Call call) throws Router.Failure {
        call.account();
        String phone = call.param("phone");
        if (phone == null || !phone.matches("1\\d{10}")) throw new Router.Failure(1005, "无效的手机号");
        String code = String.format("%06d", Store.RANDOM.nextInt(1_000_000));
        store.smsCodes.put(phone, new Store.SmsCode(code, System.currentTimeMillis()));
        System.out.println("SMS code for " + phone + ": " + code);
        return new JsonObject();
    }

    /** {old, oldCode, new, newCode} */
    private Object changePhone(Router.Call call) throws Router.Failure {
        JsonObject me = store.accounts.get(call.account());
        String old = call.param("old"), now = call.param("new");
        if (old == null || !old.equals(Store.str(me, "user"))) throw new Router.Failure(1005, "原手机号错误");
        if (now == null || !now.matches("1\\d{10}")) throw new Router.Failure(1005, "无效的手机号");
        if (store.accountByPhone(now) != null) throw new Router.Failure(1010, "该手机号已注册");
        if (!codeOk(old, call.param("oldCode")) || !codeOk(now, call.param("newCode"))) {
            throw new Router.Failure(1006, "验证码错误或已过期");
        }
        store.smsCodes.remove(old);
        store.smsCodes.remove(now);
        me.addProperty("user", now);
        store.changed();
        return new JsonObject();
    }

    private boolean codeOk(String phone, String code) {
        Store.SmsCode sent = store.smsCodes.get(phone);
        return sent != null && sent.code().equals(code) && System.currentTimeMillis() - sent.time() < 5 * 60 * 1000L;
    }
}
