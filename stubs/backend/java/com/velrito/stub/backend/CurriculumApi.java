/*
 * Part of the backend stand-in (stands in for the app's backend): the curriculum tab. Lessons,
 * teachers with their timetables, bookings, evaluations, homework, notices and the course
 * catalogue, seeded from data/curriculum.json ("{now+Nh}": N hours from this hour) and kept in
 * curriculum.json in the data folder. Teachers are accounts (type 2), so /account/query/query-by-id
 * finds them. Lessons keep receiver and teacher as account ids; answers expand them.
 */
package com.velrito.stub.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves the lesson, booking, evaluation, homework and notice routes from one JSON object that the
 * constructor loads. It loads the saved curriculum.json in the data folder when one exists;
 * otherwise it reads the seed file beside the main seed and replaces each "{now±Nh}" with epoch
 * millis counted from the current whole hour. Seeded teachers are also put into store.accounts, so
 * account lookups find them. Every route handler is synchronized on this instance and works on
 * that shared object, and the handlers that change it call save(), which rewrites the whole object
 * when a data folder is set. Lessons are reached through familyLessons, which keeps those whose
 * receiverInfo.familyId belongs to one of the caller's families. chooseTeacher books a lesson only
 * after checking manager rights, lesson state, the change count, the 12-hour cutoff, the teacher's
 * block list, the half-hour timetable through free and overlaps through booked; it then records
 * the teaching and appends a notice.
 */
final class CurriculumApi {
    private static final long HOUR = 3600_000L, PIECE = 1800_000L;
    private final Store store;
    private final BackendServer server;
    private final Path saveFile;
    private final JsonObject data;

    CurriculumApi(BackendServer server) throws IOException {
        store = server.store;
        this.server = server;
        saveFile = server.options.dataDir == null ? null : server.options.dataDir.resolve("curriculum.json");
        String text;
        if (saveFile != null && Files.exists(saveFile)) {
            text = Files.readString(saveFile);
        } else {
            text = Files.readString(server.options.seed.resolveSibling("curriculum.json")).replace("{self}", server.baseUrl());
            long hour = System.currentTimeMillis() / HOUR * HOUR;
            Matcher m = Pattern.compile("\"\\{now([+-]\\d+)h}\"").matcher(text);
            StringBuilder sb = new StringBuilder();
            while (m.find()) m.appendReplacement(sb, String.valueOf(hour + Long.parseLong(m.group(1)) * HOUR));
            text = m.appendTail(sb).toString();
        }
        data = JsonParser.parseString(text).getAsJsonObject();
        for (JsonElement t : data.getAsJsonArray("teachers")) store.accounts.put(Store.str(t.getAsJsonObject(), "_id"), t.getAsJsonObject());
    }

    void routes(Router r) {
        r.post("/lesson/query", this::myLessons);
        r.post("/lesson/query/running", this::runningLesson);
        r.post("/lesson/get-teachers", this::teachers);
        r.post("/lesson/preview/teacher-timetable", this::teacherTimetable);
        r.post("/lesson/preview/choose-teacher", this::checkTime);
        r.post("/lesson/choose-teacher", this::chooseTeacher);
        r.post("/evaluation", this::evaluate);
        r.post("/evaluation/update", this::updateEvaluation);
        r.post("/homework/query", this::works);
        r.post("/notice/parent/query", this::notices);
        r.post("/notice/del-by-id", this::deleteNotice);
    }

    private synchronized void save() {
        if (saveFile == null) return;
        try {
            Files.createDirectories(saveFile.getParent());
            Files.writeString(saveFile, Router.GSON.toJson(data));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static long num(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsLong() : 0;
    }

    private List<JsonObject> list(String key) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray(key)) list.add(e.getAsJsonObject());
        return list;
    }

    /** The lesson with receiver and teacher as accounts. */
    private JsonObject expand(JsonObject lesson) {
        JsonObject out = lesson.deepCopy();
        JsonObject receiver = out.getAsJsonObject("receiverInfo");
        receiver.add("receiver", store.accounts.get(Store.str(receiver, "receiver")));
        if (out.has("teaching")) {
            JsonObject teaching = out.getAsJsonObject("teaching");
            teaching.add("teacher", store.accounts.get(Store.str(teaching, "teacher")));
        }
        return out;
    }

    private List<JsonObject> familyLessons(String me) {
        List<String> families = store.familiesOf(me);
        List<JsonObject> lessons = new ArrayList<>();
        for (JsonObject l : list("lessons")) {
            if (families.contains(Store.str(l.getAsJsonObject("receiverInfo"), "familyId"))) lessons.add(l);
        }
        return lessons;
    }

    private JsonObject lesson(String me, String id) throws Router.Failure {
        for (JsonObject l : familyLessons(me)) if (l.get("_id").getAsString().equals(id)) return l;
        throw new Router.Failure(1008, "课程不存在");
    }

    /** {index, limit}: the current child's lessons, by course and index. */
    private synchronized Object myLessons(Router.Call call) throws Router.Failure {
        String me = call.account();
        String child = Store.str(store.device(me), "currentChild");
        List<JsonObject> lessons = new ArrayList<>();
        for (JsonObject l : familyLessons(me)) {
            if (child == null || child.equals(Store.str(l.getAsJsonObject("receiverInfo"), "receiver"))) lessons.add(l);
        }
        lessons.sort(Comparator.comparingLong((JsonObject l) -> num(l, "createdTime")).thenComparingLong(l -> num(l, "index")));
        int index = Math.max(1, call.params().get("index").getAsInt()), limit = call.params().get("limit").getAsInt();
        JsonArray page = new JsonArray();
        for (int i = (index - 1) * limit; i < Math.min(lessons.size(), index * limit); i++) page.add(expand(lessons.get(i)));
        JsonObject result = new JsonObject(), info = new JsonObject();
        info.addProperty("total", lessons.size());
        info.addProperty("index", index);
        info.addProperty("pageSize", limit);
        result.add("page", info);
        result.add("data", page);
        return result;
    }

    /** {receiver}: the child's lesson now running, or null. */
    private synchronized Object runningLesson(Router.Call call) throws Router.Failure {
        // first a lesson of child mode's path that its teacher runs now (TeacherApi)
        JsonObject taught = server.child.running(call.param("receiver"));
        if (taught != null) return taught;
        for (JsonObject l : familyLessons(call.account())) {
            if (num(l, "status") == 1 && call.param("receiver").equals(Store.str(l.getAsJsonObject("receiverInfo"), "receiver"))) return expand(l);
        }
        return null;
    }

    /** {courseraId}: teachers who teach the course. */
    private synchronized Object teachers(Router.Call call) throws Router.Failure {
        call.account();
        JsonArray result = new JsonArray();
        for (JsonObject t : list("teachers")) {
            if (!t.getAsJsonObject("teacherInfo").getAsJsonArray("blockList").contains(call.params().get("courseraId"))) {
                result.add(store.accounts.get(Store.str(t, "_id")));
            }
        }
        return result;
    }

    private List<JsonObject> booked(String teacher, long start, long end, String exceptLesson) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject l : list("lessons")) {
            JsonObject t = l.getAsJsonObject("teaching");
            if (t == null || num(l, "status") == 2 || l.get("_id").getAsString().equals(exceptLesson)) continue;
            if ((teacher == null || teacher.equals(Store.str(t, "teacher"))) && num(t, "startTS") < end && num(t, "endTS") > start) result.add(l);
        }
        return result;
    }

    /** {teacher, startTS, endTS}: the teacher's booked lesson times in the range. */
    private synchronized Object teacherTimetable(Router.Call call) throws Router.Failure {
        call.account();
        JsonObject p = call.params();
        JsonArray result = new JsonArray();
        for (JsonObject l : booked(call.param("teacher"), num(p, "startTS"), num(p, "endTS"), null)) {
            result.add(expand(l).get("teaching"));
        }
        return result;
    }

    /** {startTS, endTS}: 1015 when another lesson of the account's families is booked in that time. */
    private synchronized Object checkTime(Router.Call call) throws Router.Failure {
        String me = call.account();
        JsonObject p = call.params();
        if (num(p, "startTS") <= System.currentTimeMillis()) throw new Router.Failure(1002, "该时间已过，请重新选择");
        for (JsonObject l : booked(null, num(p, "startTS"), num(p, "endTS"), null)) {
            if (familyLessons(me).contains(l)) throw new Router.Failure(1015, "你的其他宝贝已预约该时段");
        }
        return new JsonObject();
    }

    /** Whether every half hour of start..end is in the teacher's timetable. */
    private static boolean free(JsonObject timetable, long start, long end) {
        Calendar c = Calendar.getInstance();
        for (long t = start; t < end; t += PIECE) {
            c.setTimeInMillis(t);
            int day = c.get(Calendar.DAY_OF_WEEK) == 1 ? 7 : c.get(Calendar.DAY_OF_WEEK) - 1;
            long piece = (c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE)) / 30;
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            long date = c.getTimeInMillis();
            boolean found = false;
            for (JsonElement e : timetable.getAsJsonArray("table")) {
                JsonObject el = e.getAsJsonObject();
                boolean sameDay = timetable.has("autoRepeat") && timetable.get("autoRepeat").getAsBoolean()
                        ? num(el, "day") == day : num(el, "date") >= date && num(el, "date") < date + 24 * HOUR;
                for (JsonElement p : el.getAsJsonArray("piece")) found |= sameDay && p.getAsLong() == piece;
            }
            if (!found) return false;
        }
        return true;
    }

    /** {lessonId, teacher, familyId, startTS, endTS}: a family manager books (or changes) teacher and time. */
    private synchronized Object chooseTeacher(Router.Call call) throws Router.Failure {
        String me = call.account();
        JsonObject p = call.params();
        JsonObject lesson = lesson(me, call.param("lessonId"));
        JsonObject family = store.families.get(Store.str(lesson.getAsJsonObject("receiverInfo"), "familyId"));
        if (!family.getAsJsonArray("privilege").contains(new JsonPrimitive(me)) || !family.get("_id").getAsString().equals(call.param("familyId"))) throw new Router.Failure(1007, "只有家庭管理员可以预约");
        if (num(lesson, "status") != 0) throw new Router.Failure(1002, "课程已开始或已结束");
        if (lesson.has("isRefunding") && lesson.get("isRefunding").getAsBoolean()) throw new Router.Failure(1002, "当前课程正在退款中，不能进行选择或更换！");
        long start = num(p, "startTS"), end = num(p, "endTS"), now = System.currentTimeMillis();
        JsonObject old = lesson.getAsJsonObject("teaching");
        if (old != null && num(old, "chooseTeacherCnt") >= 2) throw new Router.Failure(1002, "你已经使用过更换资格，无法再次更换");
        if (old != null && now > num(old, "startTS") - 12 * HOUR) throw new Router.Failure(1002, "离开课不足12小时，无法更换");
        JsonObject teacher = store.accounts.get(call.param("teacher"));
        if (teacher == null || !teacher.has("teacherInfo")) throw new Router.Failure(1008, "老师不存在");
        JsonObject info = teacher.getAsJsonObject("teacherInfo");
        if (info.getAsJsonArray("blockList").contains(lesson.get("courseraId"))) throw new Router.Failure(1002, "该老师已关闭此课程教学");
        if (start <= now || end <= start || !free(info.getAsJsonObject("timetable"), start, end)
                || !booked(call.param("teacher"), start, end, call.param("lessonId")).isEmpty()) {
            throw new Router.Failure(1002, "该老师此时段不可预约，请重新选择");
        }
        JsonObject teaching = new JsonObject();
        teaching.addProperty("startTS", start);
        teaching.addProperty("endTS", end);
        teaching.addProperty("roomId", old != null ? Store.str(old, "roomId") : String.valueOf(1000 + data.getAsJsonArray("lessons").size()));
        teaching.addProperty("teacher", call.param("teacher"));
        teaching.addProperty("chooseTeacherCnt", (old == null ? 0 : num(old, "chooseTeacherCnt")) + 1);
        lesson.add("teaching", teaching);
        JsonObject notice = new JsonObject();
        notice.addProperty("_id", Store.newId());
        notice.addProperty("triggerTime", now);
        notice.addProperty("type", 1);
        notice.addProperty("sender", call.param("teacher"));
        notice.addProperty("target", me);
        notice.addProperty("title", "课程预约成功");
        notice.addProperty("content", Store.str(lesson, "name") + " 已预约" + Store.str(teacher.getAsJsonObject("info"), "name"));
        notice.addProperty("sound", "0");
        JsonArray flow = new JsonArray();
        flow.add(1);
        notice.add("flow", flow);
        data.getAsJsonArray("notices").add(notice);
        save();
        return new JsonObject();
    }

    /** EvaluateParameter: once per finished lesson, for its teacher. */
    private synchronized Object evaluate(Router.Call call) throws Router.Failure {
        JsonObject p = call.params();
        JsonObject lesson = lesson(call.account(), call.param("lessonId"));
        JsonObject teaching = lesson.getAsJsonObject("teaching");
        if (num(lesson, "status") != 2 || teaching == null) throw new Router.Failure(1002, "这节课还没有结束~");
        if (!Store.str(teaching, "teacher").equals(call.param("teacher"))) throw new Router.Failure(1002, "不是这节课的老师");
        if (lesson.has("evaluation")) throw new Router.Failure(1002, "你已经评价过了");
        long now = System.currentTimeMillis();
        JsonObject evaluation = new JsonObject();
        evaluation.addProperty("_id", Store.newId());
        for (String k : new String[]{"score1", "score2", "score3", "score4"}) evaluation.add(k, p.get(k));
        evaluation.add("content", p.get("content"));
        evaluation.addProperty("createdTime", now);
        lesson.add("evaluation", evaluation);
        save();
        JsonObject result = new JsonObject();
        result.addProperty("createdTime", now);
        return result;
    }

    /** UpdateEvaluateParameter: the account's own evaluation. */
    private synchronized Object updateEvaluation(Router.Call call) throws Router.Failure {
        JsonObject p = call.params();
        for (JsonObject l : familyLessons(call.account())) {
            JsonObject e = l.getAsJsonObject("evaluation");
            if (e == null || !e.get("_id").getAsString().equals(call.param("evaluationId"))) continue;
            for (String k : new String[]{"score1", "score2", "score3", "score4", "content"}) e.add(k, p.get(k));
            e.addProperty("updatedTime", System.currentTimeMillis());
            save();
            return new JsonObject();
        }
        throw new Router.Failure(1008, "评价不存在");
    }

    /** Newest first, at most limit, created after (mode 1) or before (mode 0) timestamp. */
    private static List<JsonObject> page(List<JsonObject> items, String timeKey, JsonObject p) {
        long ts = num(p, "timestamp");
        boolean after = num(p, "mode") == 1;
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject o : items) if (after ? num(o, timeKey) > ts : num(o, timeKey) < ts) result.add(o);
        result.sort(Comparator.comparingLong((JsonObject o) -> num(o, timeKey)).reversed());
        return result.subList(0, Math.min(result.size(), (int) num(p, "limit")));
    }

    private List<JsonObject> page(JsonArray items, String timeKey, JsonObject p) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : items) list.add(e.getAsJsonObject());
        return page(list, timeKey, p);
    }

    /** GetWorksParameter: a child of the account's families. */
    private synchronized Object works(Router.Call call) throws Router.Failure {
        String me = call.account();
        String child = call.param("childId");
        JsonObject account = store.accounts.get(child);
        if (account == null || !account.has("childInfo")
                || !store.familiesOf(me).contains(Store.str(account.getAsJsonObject("childInfo"), "familyId"))) {
            throw new Router.Failure(1007, "不是你的宝贝");
        }
        List<JsonObject> works = new ArrayList<>();
        for (JsonObject w : list("works")) if (child.equals(Store.str(w, "child"))) works.add(w);
        return page(works, "createdTime", call.params());
    }

    /** GetNoticeParameter: the account's notices of the given types and flows. */
    private synchronized Object notices(Router.Call call) throws Router.Failure {
        String me = call.account();
        JsonObject p = call.params();
        List<JsonObject> notices = new ArrayList<>();
        for (JsonObject n : list("notices")) {
            if (!me.equals(Store.str(n, "target"))) continue;
            if (p.has("type") && !p.getAsJsonArray("type").isEmpty() && !p.getAsJsonArray("type").contains(n.get("type"))) continue;
            boolean flow = !p.has("flowType") || p.getAsJsonArray("flowType").isEmpty();
            for (JsonElement f : n.getAsJsonArray("flow")) flow |= p.getAsJsonArray("flowType").contains(f);
            if (flow) notices.add(n);
        }
        return page(notices, "triggerTime", p);
    }

    /** {id}: the account's own notice. */
    private synchronized Object deleteNotice(Router.Call call) throws Router.Failure {
        String me = call.account();
        JsonArray notices = data.getAsJsonArray("notices");
        for (int i = 0; i < notices.size(); i++) {
            JsonObject n = notices.get(i).getAsJsonObject();
            if (n.get("_id").getAsString().equals(call.param("id")) && me.equals(Store.str(n, "target"))) {
                notices.remove(i);
                save();
                return new JsonObject();
            }
        }
        throw new Router.Failure(1008, "通知不存在");
    }
}
