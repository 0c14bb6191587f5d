/*
 * Part of the backend stand-in (stands in for the app's backend): the course catalogue (groups of
 * stages, packages, the home discount/recommend sections, teachers) seeded from data/home.json,
 * favourites, and the shop: order preview and creation with coupons and credits, the third-party
 * payment (Alipay / WeChat Pay answer unpaid: only markPaid, a test's own call, pays an order), the
 * zero-pay path, orders, refund and complaint, coin orders and coin records. Kept in memory.
 */
package com.velrito.stub.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public final class HomeApi {
    static final int REBUY = 1013;
    /** The one promotion on offer (优惠活动): this many cents off an order that costs more, when the order asks for it. */
    static final int PROMOTION = 1000;
    private final Store store;
    private final JsonObject data;
    private final Map<String, JsonObject> groups = new LinkedHashMap<>();
    private final Map<String, JsonObject> packages = new LinkedHashMap<>();
    private final Map<String, JsonObject> orders = new LinkedHashMap<>();
    private final Map<String, List<JsonObject>> favorites = new LinkedHashMap<>();
    private final Map<String, List<JsonObject>> coinRecords = new LinkedHashMap<>();

    HomeApi(BackendServer server) throws IOException {
        this.store = server.store;
        data = JsonParser.parseString(Files.readString(server.options.seed.resolveSibling("home.json"))
                .replace("{self}", server.baseUrl())).getAsJsonObject();
        for (JsonElement g : data.getAsJsonArray("groups")) groups.put(key(g.getAsJsonObject()), g.getAsJsonObject());
        for (JsonElement p : data.getAsJsonArray("packages")) {
            JsonObject pack = p.getAsJsonObject();
            JsonArray list = new JsonArray();
            for (JsonElement remark : pack.getAsJsonArray("pack")) list.add(groupByRemark(remark.getAsString()));
            pack.add("pack", list);
            packages.put(Store.str(pack, "_id"), pack);
        }
        store.home.add("banner", data.get("banner"));
        store.home.add("discount", containers(data.getAsJsonArray("discount")));
        store.home.add("recommend", containers(data.getAsJsonArray("recommend")));
    }

    void routes(Router r) {
        r.post("/coursera/open/query/stage/", this::courses);
        r.post("/coursera/open/query/stage/un-login", this::courses);
        r.post("/coursera/open/query/popular", call -> list(data.getAsJsonArray("recommend"), call));
        r.post("/coursera/open/query/scope", this::scopeCourses);
        r.post("/coursera/open/query/name", this::course);
        r.post("/coursera-pack/query", call -> page(new ArrayList<>(packages.values()), call.params()));
        r.post("/coursera-pack/query/id", this::coursePackage);
        r.post("/my/favorite/create", this::collect);
        r.post("/my/favorite/delete", this::uncollect);
        r.post("/my/favorite/query", call -> page(listed(call.account()), call.params()));
        r.post("/wallet/query/self", call -> wallet(call.account()));
        r.post("/wallet/pay/preview", call -> price(call.account(), call.params(), false));
        r.post("/wallet/pay/shopping-cart", this::createOrder);
        r.post("/order/coin", this::createCoinOrder);
        r.post("/third-party-payment/pre", this::preparePay);
        r.post("/third-party-payment/finished", this::finished);
        r.post("/wallet/pay/zero-pay", this::zeroPay);
        r.post("/wallet/history/order/query", this::orders);
        r.post("/wallet/history/coin/query", call -> page(coinRecords.getOrDefault(call.account(), List.of()), call.params()));
        r.post("/complaint/coursera/order", this::complaint);
    }

    // ---- catalogue ----

    private static String key(JsonObject group) {
        return Store.str(group, "name") + "\n" + Store.str(group, "remark");
    }

    private JsonObject groupByRemark(String remark) {
        return groups.values().stream().filter(g -> remark.equals(Store.str(g, "remark"))).findFirst().orElseThrow();
    }

    private JsonArray containers(JsonArray refs) {
        JsonArray out = new JsonArray();
        for (JsonElement e : refs) {
            JsonArray ref = e.getAsJsonArray();
            boolean group = "group".equals(ref.get(0).getAsString());
            JsonObject c = new JsonObject();
            c.addProperty("_id", Store.newId());
            c.addProperty("type", group ? 0 : 1);
            c.addProperty("createdTime", 1700000000000L);
            c.add("target", group ? groupByRemark(ref.get(1).getAsString()) : packages.get(ref.get(1).getAsString()));
            out.add(c);
        }
        return out;
    }

    private Object list(JsonArray refs, Router.Call call) {
        JsonArray out = new JsonArray();
        for (JsonElement c : containers(refs)) out.add(c.getAsJsonObject().get("target"));
        return out;
    }

    /** The caller's favourite id on a copy of the group or package, when signed in. */
    private JsonObject withFavorite(Router.Call call, JsonObject item, int type) {
        JsonObject copy = item.deepCopy();
        String token = call.token;
        String me = store.accountOfToken(token);
        if (me != null) {
            for (JsonObject f : favorites(me)) {
                if (f.get("type").getAsInt() == type && f.get("target").equals(item)) copy.addProperty("_favoriteId", Store.str(f, "_id"));
            }
        }
        return copy;
    }

    /** GetCourseParameter {level, typeList, childValue, limit, mode, timestamp}: groups newest first. */
    private Object courses(Router.Call call) {
        JsonObject p = call.params();
        List<String> types = strings(p.get("typeList")), ages = strings(p.get("childValue"));
        Integer level = p.has("level") && !p.get("level").isJsonNull() ? p.get("level").getAsInt() : null;
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject g : groups.values()) {
            JsonObject cat = g.getAsJsonObject("categoryInfo");
            if (types != null && !types.isEmpty() && !types.contains(Store.str(cat, "value"))) continue;
            if (ages != null && !ages.isEmpty() && !ages.contains(Store.str(cat.getAsJsonObject("child"), "value"))) continue;
            if (level != null && level != g.get("level").getAsInt()) continue;
            found.add(withFavorite(call, g, 0));
        }
        return page(found, p);
    }

    /** {scope: CouponScope, limit, mode, timestamp}: the groups whose stages a coupon of that scope takes. */
    private Object scopeCourses(Router.Call call) {
        JsonObject scope = call.params().has("scope") ? call.params().getAsJsonObject("scope") : null;
        String type = scope == null ? "" : Store.str(scope, "courseraType");
        List<String> targets = scope == null ? null : strings(scope.get("target"));
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject g : groups.values()) {
            if (type == null || type.isEmpty()) { found.add(g); continue; }
            if (!type.equals(Store.str(g.getAsJsonObject("categoryInfo"), "value"))) continue;
            for (JsonElement s : g.getAsJsonArray("stageList")) {
                if (targets == null || targets.isEmpty() || targets.contains(Store.str(s.getAsJsonObject(), "_id"))) { found.add(g); break; }
            }
        }
        return page(found, call.params());
    }

    private Object course(Router.Call call) throws Router.Failure {
        JsonObject g = groups.get(call.param("name") + "\n" + call.param("remark"));
        if (g == null) throw new Router.Failure(1002, "课程不存在");
        return withFavorite(call, g, 0);
    }

    private Object coursePackage(Router.Call call) throws Router.Failure {
        JsonObject p = packages.get(call.param("courseraPackId"));
        if (p == null) throw new Router.Failure(1002, "课程包不存在");
        return withFavorite(call, p, 1);
    }

    /** {limit, mode (1: newer than timestamp, 0: older; 0 = from the newest), timestamp}, newest first. */
    /** mode 1 refreshes: from the newest down to the timestamp (the oldest item shown), that one included; mode 0
     *  loads more: older than the timestamp. */
    private static JsonArray page(List<JsonObject> items, JsonObject p) {
        long ts = p.has("timestamp") ? p.get("timestamp").getAsLong() : 0;
        boolean after = p.has("mode") && p.get("mode").getAsInt() == 1;
        int limit = p.has("limit") && !p.get("limit").isJsonNull() ? p.get("limit").getAsInt() : 20;
        JsonArray out = new JsonArray();
        items.stream().sorted(Comparator.comparingLong((JsonObject o) -> o.get("createdTime").getAsLong()).reversed())
                .filter(o -> ts == 0 || (after ? o.get("createdTime").getAsLong() >= ts : o.get("createdTime").getAsLong() < ts))
                .limit(limit).forEach(out::add);
        return out;
    }

    private static List<String> strings(JsonElement e) {
        if (e == null || !e.isJsonArray()) return null;
        List<String> out = new ArrayList<>();
        for (JsonElement x : e.getAsJsonArray()) out.add(x.getAsString());
        return out;
    }

    // ---- favourites ----

    private List<JsonObject> favorites(String me) {
        return favorites.computeIfAbsent(me, k -> new ArrayList<>());
    }

    /** The caller's favourites, each target carrying its favourite's id (_favoriteId) as the app reads it. */
    private List<JsonObject> listed(String me) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject f : favorites(me)) {
            JsonObject copy = f.deepCopy();
            copy.getAsJsonObject("target").addProperty("_favoriteId", Store.str(f, "_id"));
            out.add(copy);
        }
        return out;
    }

    /** {type 0, target {name, remark}} or {type 1, target packId} -> CreateResultModel {_id, createdTime} */
    private synchronized Object collect(Router.Call call) throws Router.Failure {
        String me = call.account();
        JsonObject p = call.params();
        int type = p.get("type").getAsInt();
        JsonObject target = type == 0
                ? groups.get(Store.str(p.getAsJsonObject("target"), "name") + "\n" + Store.str(p.getAsJsonObject("target"), "remark"))
                : packages.get(p.get("target").getAsString());
        if (target == null) throw new Router.Failure(1002, "课程不存在");
        JsonObject f = new JsonObject();
        f.addProperty("_id", Store.newId());
        f.addProperty("type", type);
        f.add("target", target);
        f.addProperty("createdTime", System.currentTimeMillis());
        favorites(me).removeIf(o -> o.get("target").equals(target));
        favorites(me).add(f);
        return f;
    }

    private synchronized Object uncollect(Router.Call call) throws Router.Failure {
        String id = call.param("favoriteId");
        if (!favorites(call.account()).removeIf(f -> id.equals(Store.str(f, "_id")))) throw new Router.Failure(1002, "收藏不存在");
        return new JsonObject();
    }

    // ---- wallet and orders ----

    /** The caller's wallet; a new wallet gets the seed's coupons and credits once. */
    synchronized JsonObject wallet(String me) {
        JsonObject w = store.wallet(me);
        if (!w.has("seeded")) {
            w.addProperty("seeded", true);
            if (w.getAsJsonArray("couponList").size() == 0) w.add("couponList", data.getAsJsonArray("coupons").deepCopy());
            if (w.getAsJsonObject("credits").get("free").getAsInt() == 0) w.getAsJsonObject("credits").add("free", data.get("credits"));
            store.changed();
        }
        return w;
    }

    private JsonObject stage(String id) {
        for (JsonObject g : groups.values()) {
            for (JsonElement s : g.getAsJsonArray("stageList")) {
                if (id.equals(Store.str(s.getAsJsonObject(), "_id"))) {
                    JsonObject course = s.getAsJsonObject().deepCopy();
                    for (String k : new String[]{"name", "remark", "cover", "intro", "level", "type", "status"}) course.add(k, g.get(k));
                    return course;
                }
            }
        }
        return null;
    }

    private static long real(JsonObject item) {
        return item.getAsJsonObject("price").getAsJsonObject("android").get("real").getAsLong();
    }

    private static long original(JsonObject item) {
        return item.getAsJsonObject("price").getAsJsonObject("android").get("original").getAsLong();
    }

    private static JsonObject price(long original, long real) {
        JsonObject android = new JsonObject();
        android.addProperty("original", original);
        android.addProperty("real", real);
        JsonObject price = new JsonObject();
        price.add("android", android);
        return price;
    }

    /** A coupon's reduction on an amount (fen); 0 when its condition is not met. */
    private static long reduction(JsonObject c, long amount) {
        int type = c.get("type").getAsInt();
        if (type == 1 && c.has("discountCond") && amount < c.get("discountCond").getAsLong()) return 0;
        long r = type == 3 ? Math.round(amount * (1 - c.get("discountRate").getAsDouble())) : c.get("discountAmount").getAsLong();
        if (type == 3 && c.has("maxDiscount") && !c.get("maxDiscount").isJsonNull()) r = Math.min(r, c.get("maxDiscount").getAsLong());
        return Math.min(r, amount);
    }

    /**
     * Prices {goodsList [{type, target}], couponIdList, tryUseCredit, tryFindMaxCoupon}: AdvanceOrderModel
     * {activity, price, couponPrice, credit {exchange, isUseCredit}, snapshot [{couponInfo}]}, plus "goods"
     * (the order's extra) for createOrder.
     */
    private synchronized JsonObject price(String me, JsonObject p, boolean withGoods) throws Router.Failure {
        JsonObject w = wallet(me);
        JsonArray goods = new JsonArray();
        long original = 0, real = 0;
        for (JsonElement e : p.getAsJsonArray("goodsList")) {
            JsonObject item = e.getAsJsonObject();
            int type = item.get("type").getAsInt();
            JsonObject target = type == 0 ? stage(Store.str(item, "target")) : packages.get(Store.str(item, "target"));
            if (target == null) throw new Router.Failure(1002, "商品不存在");
            original += original(target);
            real += real(target);
            JsonObject g = new JsonObject();
            g.addProperty("type", type);
            g.add("target", target);
            g.add("price", target.get("price"));
            goods.add(g);
        }
        if (goods.size() == 0) throw new Router.Failure(1002, "请选择商品");
        JsonObject coupon = null;
        long couponPrice = 0;
        List<String> chosen = strings(p.get("couponIdList"));
        boolean findMax = p.has("tryFindMaxCoupon") && p.get("tryFindMaxCoupon").getAsBoolean();
        for (JsonElement e : w.getAsJsonArray("couponList")) {
            JsonObject c = e.getAsJsonObject();
            boolean mine = chosen != null && chosen.contains(Store.str(c, "_id"));
            long r = reduction(c, real);
            if (mine && r == 0) throw new Router.Failure(1002, "优惠券不可用");
            if (mine || (findMax && (chosen == null || chosen.isEmpty()) && r > couponPrice)) {
                coupon = c;
                couponPrice = r;
                if (mine) break;
            }
        }
        long rest = real - couponPrice;
        JsonArray activity = new JsonArray();
        if (rest > PROMOTION) {
            activity.add(PROMOTION);
            if (p.has("activity") && !p.get("activity").isJsonNull() && p.get("activity").getAsInt() == PROMOTION) rest -= PROMOTION;
        }
        boolean useCredit = !p.has("tryUseCredit") || p.get("tryUseCredit").getAsBoolean();
        long exchange = Math.min(w.getAsJsonObject("credits").get("free").getAsLong(), rest / 100); // 1 credit = 1 yuan
        JsonObject result = new JsonObject();
        result.add("activity", activity);
        result.add("price", price(original, rest - (useCredit ? exchange * 100 : 0)));
        result.addProperty("couponPrice", couponPrice);
        JsonObject credit = new JsonObject();
        credit.addProperty("exchange", exchange);
        credit.addProperty("isUseCredit", useCredit);
        result.add("credit", credit);
        JsonArray snapshot = new JsonArray();
        JsonObject shot = new JsonObject();
        shot.add("couponInfo", coupon);
        snapshot.add(shot);
        result.add("snapshot", snapshot);
        if (withGoods) {
            if (coupon != null) goods.get(0).getAsJsonObject().add("couponInfo", coupon);
            result.add("goods", goods);
        }
        return result;
    }

    private JsonObject newOrder(String me, JsonObject price, JsonArray goods) {
        long now = System.currentTimeMillis();
        JsonObject o = new JsonObject();
        o.addProperty("_id", Store.newId());
        o.addProperty("user", me);
        o.addProperty("identifier", String.valueOf(now));
        o.add("price", price);
        o.addProperty("payType", 2);
        o.addProperty("status", 0);
        o.addProperty("createdTime", now);
        o.addProperty("expiredTime", now + 30 * 60_000L);
        JsonObject receiver = new JsonObject();
        String child = Store.str(store.device(me), "currentChild");
        JsonObject childAccount = child == null ? null : store.accounts.get(child);
        receiver.addProperty("receiver", child == null ? "" : child);
        receiver.addProperty("familyId", childAccount == null ? "" : Store.str(childAccount.getAsJsonObject("childInfo"), "familyId"));
        o.add("receiverInfo", receiver);
        o.add("extra", goods);
        orders.put(Store.str(o, "_id"), o);
        return o;
    }

    /** As the preview; 1013 when a stage was bought before and force is not set. Takes the coupon and credits. */
    private synchronized Object createOrder(Router.Call call) throws Router.Failure {
        String me = call.account();
        JsonObject p = call.params();
        JsonObject priced = price(me, p, true);
        boolean force = p.has("force") && p.get("force").getAsBoolean();
        if (!force) {
            for (JsonElement g : priced.getAsJsonArray("goods")) {
                String id = Store.str(g.getAsJsonObject().getAsJsonObject("target"), "_id");
                for (JsonObject o : orders.values()) {
                    int status = o.get("status").getAsInt();
                    if (!me.equals(Store.str(o, "user")) || status < 1 || status > 4) continue;
                    for (JsonElement x : o.getAsJsonArray("extra")) {
                        if (id.equals(Store.str(x.getAsJsonObject().getAsJsonObject("target"), "_id"))) {
                            throw new Router.Failure(REBUY, "您已购买过该课程，确定再次购买吗？");
                        }
                    }
                }
            }
        }
        JsonObject w = wallet(me);
        JsonObject coupon = priced.getAsJsonArray("snapshot").get(0).getAsJsonObject().get("couponInfo").isJsonNull() ? null
                : priced.getAsJsonArray("snapshot").get(0).getAsJsonObject().getAsJsonObject("couponInfo");
        if (coupon != null) w.getAsJsonArray("couponList").remove(coupon);
        JsonObject credit = priced.getAsJsonObject("credit");
        if (credit.get("isUseCredit").getAsBoolean()) {
            JsonObject credits = w.getAsJsonObject("credits");
            long used = credit.get("exchange").getAsLong();
            credits.addProperty("free", credits.get("free").getAsLong() - used);
            credits.addProperty("used", credits.get("used").getAsLong() + used);
        }
        store.changed();
        return newOrder(me, priced.getAsJsonObject("price"), priced.getAsJsonArray("goods"));
    }

    /** {price (coins), name, desc}: an order of price coins at 1 yuan each. */
    private synchronized Object createCoinOrder(Router.Call call) throws Router.Failure {
        String me = call.account();
        int coins = call.params().get("price").getAsInt();
        if (coins <= 0) throw new Router.Failure(1002, "无效的数量");
        JsonObject o = newOrder(me, price(coins * 100L, coins * 100L), new JsonArray());
        o.addProperty("coin", coins);
        o.addProperty("name", call.param("desc"));
        return o;
    }

    private JsonObject order(Router.Call call) throws Router.Failure {
        JsonObject o = orders.get(call.param("orderId"));
        if (o == null || !call.account().equals(Store.str(o, "user"))) throw new Router.Failure(1002, "订单不存在");
        return o;
    }

    /** {orderId, payMethod 0 WeChat / 1 Alipay} -> PayModel {type, orderId, params}. */
    private synchronized Object preparePay(Router.Call call) throws Router.Failure {
        JsonObject o = order(call);
        if (o.get("status").getAsInt() != 0) throw new Router.Failure(1002, "订单状态错误");
        int method = call.params().get("payMethod").getAsInt();
        String id = Store.str(o, "_id");
        JsonObject pay = new JsonObject();
        pay.addProperty("type", method);
        pay.addProperty("orderId", id);
        if (method == 1) {
            // The sign field here is a fixed value, and the order fields sit at the top level of
            // the string. Alipay's app-pay order string instead carries the merchant's own app_id
            // and an RSA2 signature over its parameters, with the order details inside
            // biz_content.
            pay.addProperty("params", "app_id=witty&method=alipay.trade.app.pay&out_trade_no=" + id
                    + "&total_amount=" + real(o) / 100.0 + "&sign_type=RSA2&sign=stub");
        } else if (method == 0) {
            // WeChat Pay's app request takes partnerid as the merchant number, prepayid from
            // WeChat's own prepay order, and a sign computed over the other fields. Here all three
            // are made up, the prepay id being "wx" plus the order id. The extra orderId field is
            // not part of WeChat's request.
            JsonObject wx = new JsonObject();
            wx.addProperty("appid", "YOUR_WECHAT_APP_ID");
            wx.addProperty("partnerid", "witty");
            wx.addProperty("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
            wx.addProperty("prepayid", "wx" + id);
            wx.addProperty("noncestr", Store.newId());
            wx.addProperty("package", "Sign=WXPay");
            wx.addProperty("sign", "stub");
            wx.addProperty("orderId", id);
            pay.addProperty("params", wx.toString());
        } else {
            throw new Router.Failure(1002, "不支持的支付方式");
        }
        o.addProperty("payType", method);
        return pay;
    }

    /** Paid orders answer {}; an unpaid one fails (the billing stand-ins never pay). */
    private synchronized Object finished(Router.Call call) throws Router.Failure {
        JsonObject o = order(call);
        if (o.get("status").getAsInt() == 0) throw new Router.Failure(1002, "订单未支付");
        return new JsonObject();
    }

    private synchronized Object zeroPay(Router.Call call) throws Router.Failure {
        JsonObject o = order(call);
        if (real(o) > 0) throw new Router.Failure(1002, "订单需要支付");
        if (o.get("status").getAsInt() == 0) markPaid(Store.str(o, "_id"));
        JsonObject pay = new JsonObject();
        pay.addProperty("type", 2);
        pay.addProperty("orderId", Store.str(o, "_id"));
        pay.addProperty("params", "");
        return pay;
    }

    /** Pays an order as a finished third-party payment would: a course order is paid (1, its lessons to come), a coin
     *  order is finished and adds its coins. Only tests call it. */
    public synchronized void markPaid(String orderId) {
        JsonObject o = orders.get(orderId);
        o.addProperty("status", o.has("coin") ? 3 : 1);
        o.addProperty("completedTime", System.currentTimeMillis());
        if (o.has("coin")) {
            String me = Store.str(o, "user");
            JsonObject w = wallet(me);
            int coins = o.get("coin").getAsInt();
            w.addProperty("coin", w.get("coin").getAsInt() + coins);
            JsonObject r = new JsonObject();
            r.addProperty("_id", Store.newId());
            r.addProperty("type", 0);
            r.addProperty("desc", Store.str(o, "name"));
            r.addProperty("value", coins);
            r.addProperty("createdTime", System.currentTimeMillis());
            coinRecords.computeIfAbsent(me, k -> new ArrayList<>()).add(r);
            store.changed();
        }
    }

    /** GetOrdersParameter {statusList, limit, mode, timestamp} */
    private synchronized Object orders(Router.Call call) throws Router.Failure {
        String me = call.account();
        List<String> statuses = strings(call.params().get("statusList"));
        Predicate<JsonObject> mine = o -> me.equals(Store.str(o, "user"))
                && (statuses == null || statuses.contains(o.get("status").getAsString()));
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject o : orders.values()) if (mine.test(o)) list.add(o);
        return page(list, call.params());
    }

    /** {orderId, typeList, content}: type 3 applies for a refund of a paid order, the others file a complaint. */
    private synchronized Object complaint(Router.Call call) throws Router.Failure {
        JsonObject o = order(call);
        List<String> types = strings(call.params().get("typeList"));
        String content = call.param("content");
        if (types == null || types.isEmpty() || content == null || content.isEmpty()) throw new Router.Failure(1002, "请填写内容");
        if (types.contains("3")) {
            if (!List.of(1, 2, 4).contains(o.get("status").getAsInt())) throw new Router.Failure(1002, "该订单不能退款");
            o.addProperty("status", 9);
            o.addProperty("applyRefundTime", System.currentTimeMillis());
            o.addProperty("refundPrice", real(o));
            o.addProperty("refundReportId", Store.newId());
        } else {
            o.addProperty("reportId", Store.newId());
        }
        return new JsonObject();
    }
}
