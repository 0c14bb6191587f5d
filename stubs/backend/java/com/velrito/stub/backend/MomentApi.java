/*
 * Part of the backend stand-in (stands in for the app's backend): moments, comments and replies,
 * likes, rewards (feeding costs one coin of the wallet), shares, complaints, the child's visitor
 * label and the moment searches. Moments are kept as MomentModel JSON with their likes (LikeModel)
 * and comments (CommentModel) beside them; teacher moments are seeded from data/moment.json.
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
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

final class MomentApi {
    private final Store store;
    final Map<String, JsonObject> moments = new LinkedHashMap<>();
    /** momentId -> likeId -> LikeModel */
    private final Map<String, Map<String, JsonObject>> likes = new LinkedHashMap<>();
    /** commentId -> CommentModel (replies too, with commentInfo.originId set) */
    private final Map<String, JsonObject> comments = new LinkedHashMap<>();
    final List<JsonObject> complaints = new ArrayList<>();
    /** child id -> the last visitor label */
    private final Map<String, JsonObject> visitors = new LinkedHashMap<>();

    MomentApi(BackendServer server) throws IOException {
        this.store = server.store;
        Path seed = server.options.seed.resolveSibling("moment.json");
        if (Files.exists(seed)) {
            for (JsonElement e : JsonParser.parseString(Files.readString(seed).replace("{self}", server.baseUrl())).getAsJsonArray()) {
                JsonObject m = e.getAsJsonObject();
                moments.put(Store.str(m, "_id"), m);
            }
        }
    }

    void routes(Router r) {
        r.post("/moment/new", this::publish);
        r.post("/moment/query", c -> page(c, m -> category(m) != 2, hot()));
        r.post("/moment/query/time-sort", c -> page(c, m -> category(m) != 2, newest()));
        r.post("/moment/query/hot", c -> list(c, m -> category(m) != 2, hot(), 10));
        r.post("/moment/query/child", this::childMoments);
        r.post("/moment/query/teacher/all", c -> page(c, m -> category(m) == 2, newest()));
        r.post("/moment/query/teacher/by-rank-id",
                c -> list(c, m -> category(m) == 2 && c.param("rankId").equals(Store.str(m, "rankId")), newest(), 100));
        r.post("/moment/query/by-id", c -> view(c.account(), moment(c.param("momentId"))));
        r.post("/moment/del-by-id", this::delete);
        r.post("/moment/like", this::like);
        r.post("/moment/unlike", this::unlike);
        r.post("/moment/share", this::share);
        r.post("/moment/reward/feed", this::reward);
        r.post("/moment/comment", this::comment);
        r.post("/moment/comment/del-by-id", this::deleteComment);
        r.post("/moment/comment/like", c -> likeComment(c, true));
        r.post("/moment/comment/unlike", c -> likeComment(c, false));
        r.post("/moment/comment/query", this::queryComments);
        r.post("/moment/comment/re/query", this::queryReplies);
        r.post("/moment/query/moment-and-comment", this::momentAndComment);
        r.post("/search/child/moment", c -> search(c, false));
        r.post("/search/teacher/moment", c -> search(c, true));
        r.post("/complaint/moment", this::complain);
        r.post("/action-stat/view/child/moment", this::visit);
    }

    private static int category(JsonObject m) {
        return m.has("category") ? m.get("category").getAsInt() : 0;
    }

    private Comparator<JsonObject> newest() {
        return Comparator.comparingLong((JsonObject m) -> m.get("createdTime").getAsLong()).reversed();
    }

    private Comparator<JsonObject> hot() {
        return Comparator.comparingInt((JsonObject m) -> likes.getOrDefault(Store.str(m, "_id"), Map.of()).size()
                + commentsOf(Store.str(m, "_id")).size() + m.get("_feedNum").getAsInt()).reversed()
                .thenComparing(newest());
    }

    private List<JsonObject> select(Predicate<JsonObject> filter, Comparator<JsonObject> order) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject m : moments.values()) if (filter.test(m)) out.add(m);
        out.sort(order);
        return out;
    }

    /** {index (from 1), limit} -> PageResult */
    private Object page(Router.Call c, Predicate<JsonObject> filter, Comparator<JsonObject> order) throws Router.Failure {
        return page(c.account(), filter, order, Math.max(1, c.params().get("index").getAsInt()), c.params().get("limit").getAsInt());
    }

    /** The home feed's first pages: {child, teacher} as /moment/query and /moment/query/teacher/all give them. */
    synchronized JsonObject homePages(String me, int limit) {
        JsonObject pages = new JsonObject();
        pages.add("child", page(me, m -> category(m) != 2, hot(), 1, limit));
        pages.add("teacher", page(me, m -> category(m) == 2, newest(), 1, limit));
        return pages;
    }

    private JsonObject page(String me, Predicate<JsonObject> filter, Comparator<JsonObject> order, int index, int limit) {
        List<JsonObject> all = select(filter, order);
        JsonArray data = new JsonArray();
        for (int i = (index - 1) * limit; i < Math.min(all.size(), index * limit); i++) data.add(view(me, all.get(i)));
        JsonObject page = new JsonObject();
        page.addProperty("total", all.size());
        page.addProperty("index", index);
        page.addProperty("pageSize", limit);
        JsonObject result = new JsonObject();
        result.add("page", page);
        result.add("data", data);
        return result;
    }

    private Object list(Router.Call c, Predicate<JsonObject> filter, Comparator<JsonObject> order, int max) throws Router.Failure {
        String me = c.account();
        JsonArray out = new JsonArray();
        for (JsonObject m : select(filter, order)) if (out.size() < max) out.add(view(me, m));
        return out;
    }

    private String currentChild(String me) {
        String child = Store.str(store.device(me), "currentChild");
        if (child != null) return child;
        for (String f : store.familiesOf(me)) {
            JsonArray children = store.families.get(f).getAsJsonArray("children");
            if (!children.isEmpty()) return children.get(0).getAsString();
        }
        return null;
    }

    private Object childMoments(Router.Call c) throws Router.Failure {
        String child = currentChild(c.account());
        return page(c, m -> child != null && child.equals(Store.str(m, "child")), newest());
    }

    private JsonObject moment(String id) throws Router.Failure {
        JsonObject m = id == null ? null : moments.get(id);
        if (m == null) throw new Router.Failure(1008, "风采不存在");
        return m;
    }

    private List<JsonObject> commentsOf(String momentId) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject c : comments.values()) if (momentId.equals(Store.str(c, "momentId"))) out.add(c);
        return out;
    }

    /** The moment as MomentModel JSON for the caller: sender accounts, like/comment counts, the caller's likeId. */
    private JsonObject view(String me, JsonObject stored) {
        JsonObject m = stored.deepCopy();
        String id = Store.str(m, "_id");
        if (Store.str(m, "child") != null) m.add("childInfo", store.accounts.get(Store.str(m, "child")));
        if (store.accounts.containsKey(Store.str(m, "user"))) m.add("userInfo", store.accounts.get(Store.str(m, "user")));
        JsonObject likeInfo = new JsonObject();
        Map<String, JsonObject> ls = likes.getOrDefault(id, Map.of());
        likeInfo.addProperty("count", ls.size());
        for (JsonObject l : ls.values()) if (Objects.equals(me, Store.str(l, "user"))) likeInfo.addProperty("likeId", Store.str(l, "_id"));
        JsonObject commentInfo = new JsonObject();
        List<JsonObject> cs = commentsOf(id);
        commentInfo.addProperty("count", cs.size());
        // the pinned (isTop) comments, shown as 精彩评论; none is pinned here
        commentInfo.addProperty("topCount", cs.stream().filter(x -> x.has("isTop") && x.get("isTop").getAsBoolean()).count());
        JsonObject info = new JsonObject();
        info.add("likeInfo", likeInfo);
        info.add("commentInfo", commentInfo);
        m.add("_info", info);
        return m;
    }

    private JsonObject result(String me, JsonObject moment, int coin) {
        JsonObject r = new JsonObject();
        r.add("moment", view(me, moment));
        JsonObject acquire = new JsonObject();
        acquire.addProperty("coin", coin);
        r.add("acquire", acquire);
        if (coin != 0) store.wallet(me).addProperty("coin", store.wallet(me).get("coin").getAsInt() + coin);
        store.changed();
        return r;
    }

    /** MomentModel {user, role, category, lesson, text, contents} */
    private Object publish(Router.Call c) throws Router.Failure {
        String me = c.account();
        JsonObject m = c.params().deepCopy();
        String child = currentChild(me);
        if (child == null) throw new Router.Failure(1002, "你还没有添加宝贝，不能发布宝贝风采");
        if (!m.has("contents") || !m.get("contents").isJsonArray() || m.getAsJsonArray("contents").isEmpty()) {
            throw new Router.Failure(1002, "没有媒体内容");
        }
        String id = Store.newId();
        m.addProperty("_id", id);
        m.addProperty("user", me);
        m.addProperty("child", child);
        m.addProperty("createdTime", System.currentTimeMillis());
        m.add("feedList", new JsonArray());
        m.addProperty("_feedNum", 0);
        m.addProperty("shareNum", 0);
        moments.put(id, m);
        System.out.println("[backend] moment " + id + " published by " + me + ": " + Store.str(m, "text"));
        return result(me, m, 2);
    }

    private Object delete(Router.Call c) throws Router.Failure {
        String me = c.account();
        JsonObject m = moment(c.param("momentId"));
        if (!me.equals(Store.str(m, "user"))) throw new Router.Failure(1007, "只能删除自己的风采");
        moments.remove(Store.str(m, "_id"));
        likes.remove(Store.str(m, "_id"));
        comments.values().removeIf(x -> Store.str(m, "_id").equals(Store.str(x, "momentId")));
        return new JsonObject();
    }

    /** LikeModel {momentId, user, likeInfo} -> {moment, like} */
    private Object like(Router.Call c) throws Router.Failure {
        String me = c.account();
        JsonObject m = moment(c.param("momentId"));
        Map<String, JsonObject> ls = likes.computeIfAbsent(Store.str(m, "_id"), k -> new LinkedHashMap<>());
        for (JsonObject l : ls.values()) if (me.equals(Store.str(l, "user"))) throw new Router.Failure(1009, "已经点过赞了");
        JsonObject like = c.params().deepCopy();
        like.addProperty("_id", Store.newId());
        like.addProperty("user", me);
        like.addProperty("createdTime", System.currentTimeMillis());
        ls.put(Store.str(like, "_id"), like);
        JsonObject r = result(me, m, 0);
        r.add("like", like);
        return r;
    }

    private Object unlike(Router.Call c) throws Router.Failure {
        String me = c.account();
        JsonObject m = moment(c.param("momentId"));
        JsonObject like = likes.getOrDefault(Store.str(m, "_id"), Map.of()).get(c.param("likeId"));
        if (like == null || !me.equals(Store.str(like, "user"))) throw new Router.Failure(1008, "没有点过赞");
        likes.get(Store.str(m, "_id")).remove(c.param("likeId"));
        return result(me, m, 0);
    }

    private Object share(Router.Call c) throws Router.Failure {
        String me = c.account();
        JsonObject m = moment(c.param("momentId"));
        m.addProperty("shareNum", m.get("shareNum").getAsInt() + 1);
        return result(me, m, 1);
    }

    /** {momentId, feedName}: one coin of the caller's wallet becomes one fish of the moment. */
    private Object reward(Router.Call c) throws Router.Failure {
        String me = c.account();
        JsonObject m = moment(c.param("momentId"));
        if (category(m) == 2) throw new Router.Failure(1002, "教师风采不能投喂");
        if (store.wallet(me).get("coin").getAsInt() <= 0) throw new Router.Failure(1012, "喵饼不足");
        JsonObject feed = null;
        for (JsonElement f : m.getAsJsonArray("feedList")) {
            if (me.equals(Store.str(f.getAsJsonObject(), "user"))) feed = f.getAsJsonObject();
        }
        if (feed == null) {
            feed = new JsonObject();
            feed.addProperty("user", me);
            feed.addProperty("feedNum", 0);
            m.getAsJsonArray("feedList").add(feed);
        }
        feed.addProperty("feedName", c.param("feedName"));
        feed.addProperty("feedNum", feed.get("feedNum").getAsInt() + 1);
        m.addProperty("_feedNum", m.get("_feedNum").getAsInt() + 1);
        return result(me, m, -1);
    }

    /** CommentModel {momentId, user, commentInfo {content, originId...}}; originId makes it a reply. */
    private Object comment(Router.Call c) throws Router.Failure {
        String me = c.account();
        JsonObject m = moment(c.param("momentId"));
        JsonObject comment = c.params().deepCopy();
        String content = Store.str(comment.getAsJsonObject("commentInfo"), "content");
        if (content == null || content.isEmpty() || content.length() > 200) throw new Router.Failure(1002, "评论内容无效");
        String origin = Store.str(comment.getAsJsonObject("commentInfo"), "originId");
        if (origin != null && !comments.containsKey(origin)) throw new Router.Failure(1008, "评论不存在");
        comment.addProperty("_id", Store.newId());
        comment.addProperty("user", me);
        comment.addProperty("createdTime", System.currentTimeMillis());
        comment.add("likeList", new JsonArray());
        comments.put(Store.str(comment, "_id"), comment);
        JsonObject r = result(me, m, 1);
        r.add("comment", commentView(comment));
        return r;
    }

    /** The top comment a reply belongs to (a reply to a reply belongs to the same top comment). */
    private String topOf(JsonObject comment) {
        String origin = Store.str(comment.getAsJsonObject("commentInfo"), "originId");
        return origin == null || !comments.containsKey(origin) ? Store.str(comment, "_id") : topOf(comments.get(origin));
    }

    private List<JsonObject> repliesOf(String commentId) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject x : comments.values()) {
            if (!commentId.equals(Store.str(x, "_id")) && commentId.equals(topOf(x))) out.add(x);
        }
        return out;
    }

    private JsonObject commentView(JsonObject stored) {
        JsonObject out = stored.deepCopy();
        List<JsonObject> replies = repliesOf(Store.str(stored, "_id"));
        JsonObject re = new JsonObject();
        re.addProperty("count", replies.size());
        JsonArray data = new JsonArray();
        for (JsonObject x : replies) if (data.size() < 2) data.add(x);
        re.add("data", data);
        out.add("_reInfo", re);
        return out;
    }

    private JsonObject storedComment(Router.Call c) throws Router.Failure {
        JsonObject comment = comments.get(c.param("commentId"));
        if (comment == null) throw new Router.Failure(1008, "评论不存在");
        return comment;
    }

    private Object deleteComment(Router.Call c) throws Router.Failure {
        String me = c.account();
        JsonObject comment = storedComment(c);
        JsonObject m = moment(Store.str(comment, "momentId"));
        if (!me.equals(Store.str(comment, "user")) && !me.equals(Store.str(m, "user"))) {
            throw new Router.Failure(1007, "只能删除自己的评论");
        }
        for (JsonObject x : repliesOf(Store.str(comment, "_id"))) comments.remove(Store.str(x, "_id"));
        comments.remove(Store.str(comment, "_id"));
        return result(me, m, 0);
    }

    private Object likeComment(Router.Call c, boolean like) throws Router.Failure {
        String me = c.account();
        JsonObject comment = storedComment(c);
        JsonArray list = comment.getAsJsonArray("likeList");
        JsonArray next = new JsonArray();
        for (JsonElement u : list) if (!me.equals(u.getAsString())) next.add(u);
        if (like) next.add(me);
        comment.add("likeList", next);
        JsonObject r = result(me, moment(Store.str(comment, "momentId")), 0);
        r.add("comment", commentView(comment));
        return r;
    }

    /** Time-cursor paging, newest first: mode 1 gives items newer than timestamp (0: from the newest); mode 0 older ones. */
    private static List<JsonObject> cursor(Router.Call c, List<JsonObject> newestFirst) {
        long ts = c.params().get("timestamp").getAsLong();
        boolean after = c.params().get("mode").getAsInt() == 1;
        int limit = c.params().get("limit").getAsInt();
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject x : newestFirst) {
            long t = x.get("createdTime").getAsLong();
            if (out.size() < limit && (after ? t > ts : t < ts)) out.add(x);
        }
        return out;
    }

    private Object queryComments(Router.Call c) throws Router.Failure {
        c.account();
        List<JsonObject> top = new ArrayList<>();
        for (JsonObject x : commentsOf(moment(c.param("momentId")).get("_id").getAsString())) {
            if (Store.str(x.getAsJsonObject("commentInfo"), "originId") == null) top.add(x);
        }
        top.sort(newest());
        JsonArray out = new JsonArray();
        for (JsonObject x : cursor(c, top)) out.add(commentView(x));
        return out;
    }

    private Object queryReplies(Router.Call c) throws Router.Failure {
        c.account();
        return Store.array(repliesOf(Store.str(storedComment(c), "_id")));
    }

    private Object momentAndComment(Router.Call c) throws Router.Failure {
        String me = c.account();
        JsonObject r = new JsonObject();
        r.add("moment", view(me, moment(c.param("momentId"))));
        r.add("comment", commentView(storedComment(c)));
        return r;
    }

    /** {keyword, limit, mode, timestamp}: moments whose text or sender name holds the keyword ("老师": all teachers). */
    private Object search(Router.Call c, boolean teacher) throws Router.Failure {
        String me = c.account();
        String keyword = c.param("keyword") == null ? "" : c.param("keyword");
        List<JsonObject> found = select(m -> {
            if ((category(m) == 2) != teacher) return false;
            if (teacher && keyword.equals("老师")) return true;
            JsonObject v = view(me, m);
            String names = Store.str(v, "text") + " " + (v.has("childInfo") ? Store.str(v.getAsJsonObject("childInfo").getAsJsonObject("info"), "name") : "")
                    + " " + (v.has("userInfo") ? Store.str(v.getAsJsonObject("userInfo").getAsJsonObject("info"), "name") : "");
            return names.contains(keyword);
        }, newest());
        JsonArray out = new JsonArray();
        for (JsonObject m : cursor(c, found)) out.add(view(me, m));
        return out;
    }

    private Object complain(Router.Call c) throws Router.Failure {
        JsonObject complaint = c.params().deepCopy();
        complaint.addProperty("user", c.account());
        moment(c.param("momentId"));
        complaint.addProperty("createdTime", System.currentTimeMillis());
        complaints.add(complaint);
        System.out.println("[backend] complaint on moment " + c.param("momentId") + ": " + Store.str(complaint, "content"));
        return new JsonObject();
    }

    /** {text: the visitor's role name}: records this visit to the current child's works, answers the one before. */
    private Object visit(Router.Call c) throws Router.Failure {
        String child = currentChild(c.account());
        JsonObject now = new JsonObject();
        now.addProperty("createdTime", System.currentTimeMillis());
        now.addProperty("text", c.param("text"));
        JsonObject last = visitors.put(child == null ? "" : child, now);
        return last == null ? now : last;
    }
}
