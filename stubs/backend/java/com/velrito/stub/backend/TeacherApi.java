/*
 * Part of the backend stand-in: the teacher's side of a live lesson, done here as the teacher's app (not part of
 * this project) would do it, on plain JSON POSTs whose "lesson" is a lesson id or name (the first not finished):
 *   /teacher/join    the lesson runs (status 1) and the teacher publishes in its Janus room (id: the teacher's
 *                    phone, display: the teacher's account id);
 *   /teacher/sync    {type, action, mid, desc}: a room sync package (socket intent 11) to the accounts of the
 *                    child's family; type 7 without mid begins the class now;
 *   /teacher/finish  the lesson ends (status 2), sync type 8, the teacher leaves the room.
 * E.g. curl -d '{"lesson":"三字经","type":1,"action":1,"mid":"人之初"}' 127.0.0.1:8686/teacher/sync
 * The student's app reports here: /lesson/report/event (kept in the lesson's events), /lesson/record (records).
 */
package com.velrito.stub.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class TeacherApi {
    private final BackendServer server;

    TeacherApi(BackendServer server) {
        this.server = server;
    }

    void routes(Router r) {
        r.post("/teacher/join", call -> join(lesson(call)));
        r.post("/teacher/sync", this::sync);
        r.post("/teacher/finish", call -> finish(lesson(call)));
        r.post("/lesson/report/event", call -> add(call, "events", call.params().get("event")));
        r.post("/lesson/record", call -> add(call, "records", call.params().get("record")));
    }

    private Map.Entry<String, JsonObject> lesson(Router.Call call) throws Router.Failure {
        String key = call.param("lesson");
        if (key == null) key = call.param("lessonId");
        Map.Entry<String, JsonObject> found = key == null ? null : server.child.find(key);
        if (found == null) throw new Router.Failure(1008, "课程不存在");
        return found;
    }

    private JsonObject teacher(JsonObject lesson) throws Router.Failure {
        if (!lesson.has("teaching")) throw new Router.Failure(1002, "该课程未预约");
        return lesson.getAsJsonObject("teaching").getAsJsonObject("teacher");
    }

    private static long room(JsonObject lesson) {
        return Long.parseLong(Store.str(lesson.getAsJsonObject("teaching"), "roomId"));
    }

    private Object join(Map.Entry<String, JsonObject> found) throws Router.Failure {
        JsonObject lesson = found.getValue();
        JsonObject teacher = teacher(lesson);
        if (lesson.get("status").getAsInt() == 2) throw new Router.Failure(1002, "课程已结束");
        lesson.addProperty("status", 1);
        if (!lesson.has("runningTime")) lesson.addProperty("runningTime", System.currentTimeMillis());
        server.child.save();
        server.janus.teacherJoins(room(lesson), Store.str(teacher, "user"), Store.str(teacher, "_id"));
        return lesson;
    }

    private Object sync(Router.Call call) throws Router.Failure {
        Map.Entry<String, JsonObject> found = lesson(call);
        int type = call.params().has("type") ? call.params().get("type").getAsInt() : 0;
        String mid = call.param("mid");
        if (type == 7 && mid == null) mid = String.valueOf(System.currentTimeMillis());
        int action = call.params().has("action") ? call.params().get("action").getAsInt() : 0;
        JsonElement desc = call.params().get("desc");
        return send(found, type, action, mid, desc != null && desc.isJsonObject() ? desc.getAsJsonObject() : null);
    }

    private Object finish(Map.Entry<String, JsonObject> found) throws Router.Failure {
        JsonObject lesson = found.getValue();
        JsonObject teacher = teacher(lesson);
        lesson.addProperty("status", 2);
        lesson.addProperty("finishedTime", System.currentTimeMillis());
        server.child.save();
        send(found, 8, 0, null, null);
        server.janus.teacherLeaves(room(lesson), Store.str(teacher, "user"));
        return lesson;
    }

    /** A RoomSyncPackage in a WSBodyContent (intent 11) to each account of the child's family. */
    private JsonObject send(Map.Entry<String, JsonObject> found, int type, int action, String mid, JsonObject desc) {
        JsonObject lesson = found.getValue();
        JsonObject pkg = new JsonObject();
        pkg.addProperty("rid", Store.str(lesson.getAsJsonObject("teaching"), "roomId"));
        pkg.addProperty("type", type);
        pkg.addProperty("action", action);
        if (mid != null) pkg.addProperty("mid", mid);
        if (desc != null) pkg.add("desc", desc);
        JsonObject body = new JsonObject();
        String id = UUID.randomUUID().toString();
        body.addProperty("id", id);
        body.addProperty("intent", 11);
        body.add("package", pkg);
        body.addProperty("pushID", Store.str(pkg, "rid"));
        body.addProperty("pushType", 0);
        Set<String> receivers = new LinkedHashSet<>();
        JsonObject family = server.store.families.get(Store.str(lesson.getAsJsonObject("receiverInfo"), "familyId"));
        if (family != null) {
            receivers.add(Store.str(family, "creator"));
            for (JsonElement m : family.getAsJsonArray("member")) receivers.add(Store.str(m.getAsJsonObject(), "user"));
        }
        for (String receiver : receivers) if (receiver != null) server.deliver(receiver, id, body.toString());
        return pkg;
    }

    /** Keeps what the student's app reports on the lesson, under key. */
    private Object add(Router.Call call, String key, JsonElement item) throws Router.Failure {
        call.account();
        Map.Entry<String, JsonObject> found = server.child.find(String.valueOf(call.param("lessonId")));
        if (found == null) throw new Router.Failure(1008, "课程不存在");
        JsonObject lesson = found.getValue();
        if (!lesson.has(key) || !lesson.get(key).isJsonArray()) lesson.add(key, new JsonArray());
        if (item != null) lesson.getAsJsonArray(key).add(item);
        server.child.save();
        return new JsonObject();
    }
}
