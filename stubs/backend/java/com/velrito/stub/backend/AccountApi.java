/*
 * Part of the backend stand-in (stands in for the app's backend and its SMS gateway): sign-in and
 * accounts. /sms/login makes a 6-digit code per phone and prints it ("SMS code for <phone>: <code>");
 * /login checks it and answers LoginResultModel (no account yet: only phone and invites, the app
 * then registers with /account/new); one device per account (a new sign-in ends the others).
 */
package com.velrito.stub.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.UUID;
import java.util.regex.Pattern;

final class AccountApi {
    private static final Pattern MOBILE = Pattern.compile("1\\d{10}");
    private static final long CODE_LIFETIME = 5 * 60 * 1000L;
    private static final long VERIFIED_LIFETIME = 30 * 60 * 1000L;

    private final BackendServer server;
    private final Store store;

    AccountApi(BackendServer server) {
        this.server = server;
        this.store = server.store;
    }

    void routes(Router r) {
        r.post("/sms/login", this::sendLoginCode);
        r.post("/login", this::login);
        r.post("/account/new", this::register);
        r.post("/account/query/query-by-id", this::getAccount);
        r.put("/account-device-information/device/logout/{deviceId}", this::logout);
        r.put("/account-device-information/{phone}", this::registerToken);
    }

    /** SendSmsParameter {user} */
    private Object sendLoginCode(Router.Call call) throws Router.Failure {
        String phone = phone(call);
        String code = String.format("%06d", Store.RANDOM.nextInt(1_000_000));
        store.smsCodes.put(phone, new Store.SmsCode(code, System.currentTimeMillis()));
        System.out.println("SMS code for " + phone + ": " + code);
        return new JsonObject();
    }

    /** LoginParameter: phone under "user" (or "phone"), "code", "deviceInfo" (DeviceInfo or a device id). */
    private Object login(Router.Call call) throws Router.Failure {
        String jcode = call.param("jcode");
        String phone = jcode != null ? server.login.quickPhone(jcode) : phone(call);
        Store.SmsCode sent = store.smsCodes.get(phone);
        if (jcode == null && (sent == null || !sent.code().equals(call.param("code"))
                || System.currentTimeMillis() - sent.time() > CODE_LIFETIME)) {
            throw new Router.Failure(1006, "验证码错误或已过期");
        }
        if (jcode == null) store.smsCodes.remove(phone);
        JsonObject account = store.accountByPhone(phone);
        if (account == null) {
            store.verifiedPhones.put(phone, System.currentTimeMillis());
            JsonObject result = new JsonObject();
            result.addProperty("phone", phone);
            result.add("pendingInviteList", invites(phone, null));
            return result;
        }
        return signIn(Store.str(account, "_id"), device(call));
    }

    /** RegisterParameter {user, info, deviceInfo, type, model}: the phone must have passed /login. */
    private Object register(Router.Call call) throws Router.Failure {
        String phone = phone(call);
        Long verified = store.verifiedPhones.get(phone);
        if (verified == null || System.currentTimeMillis() - verified > VERIFIED_LIFETIME) {
            throw new Router.Failure(1009, "请先验证手机号");
        }
        if (store.accountByPhone(phone) != null) throw new Router.Failure(1010, "账号已存在");
        store.verifiedPhones.remove(phone);
        long now = System.currentTimeMillis();
        JsonObject info = call.params().has("info") ? call.params().getAsJsonObject("info") : new JsonObject();
        JsonObject account = new JsonObject();
        String id = Store.newId();
        account.addProperty("_id", id);
        account.addProperty("user", phone);
        account.addProperty("finishedLessonCnt", 0);
        account.add("info", info);
        account.addProperty("createdTime", now);
        account.addProperty("searchMe", true);
        account.addProperty("type", 0);
        account.addProperty("status", 1);
        store.accounts.put(id, account);
        store.wallet(id);
        store.changed();
        System.out.println("[backend] new account " + id + " for " + phone);
        return signIn(id, device(call));
    }

    /** GetAccountParameter {byId} */
    private Object getAccount(Router.Call call) throws Router.Failure {
        call.account();
        JsonObject account = store.accounts.get(call.param("byId"));
        if (account == null) throw new Router.Failure(1008, "账号不存在");
        return account;
    }

    /** The device signs out: its session ends and its socket closes. */
    private Object logout(Router.Call call) throws Router.Failure {
        String account = call.account();
        String device = call.pathParams.get("deviceId");
        store.signOut(account, device);
        server.socket.close(account, device);
        return new JsonObject();
    }

    /** RegisterTokenParameter {pushToken, version, device}; the path names the account (id or phone). */
    private Object registerToken(Router.Call call) throws Router.Failure {
        String account = call.account();
        String named = call.pathParams.get("phone");
        if (!named.equals(account) && !named.equals(Store.str(store.accounts.get(account), "user"))) {
            throw new Router.Failure(1007, "无权操作");
        }
        JsonObject device = store.device(account);
        device.add("pushToken", call.params().get("pushToken"));
        device.add("pushVersion", call.params().get("version"));
        device.add("pushDevice", call.params().get("device"));
        store.changed();
        return new JsonObject();
    }

    /** LoginResultModel for the account signed in on the device. */
    private JsonObject signIn(String id, String device) {
        String token = store.signIn(id, device);
        server.socket.signedOut(id, device);
        JsonObject account = store.accounts.get(id).deepCopy();
        account.addProperty("token", token);
        String phone = Store.str(account, "user");
        JsonObject result = new JsonObject();
        result.add("account", account);
        result.addProperty("deviceId", device);
        result.addProperty("phone", phone);
        result.addProperty("_id", id);
        JsonArray families = new JsonArray();
        for (String familyId : store.familiesOf(id)) families.add(store.family(familyId));
        result.add("familyList", families);
        result.add("currentChild", currentChild(id, families));
        result.add("pendingInviteList", invites(phone, id));
        result.add("walletInfo", store.wallet(id));
        return result;
    }

    /** The child the account chose last, else the first child of its families. */
    private JsonElement currentChild(String id, JsonArray families) {
        JsonObject chosen = store.accounts.get(Store.str(store.device(id), "currentChild"));
        if (chosen != null) return chosen;
        for (JsonElement family : families) {
            JsonArray children = family.getAsJsonObject().getAsJsonArray("children");
            if (children.size() > 0) return children.get(0);
        }
        return null;
    }

    /** Unanswered invites sent to the phone or the account. */
    private JsonArray invites(String phone, String id) {
        JsonArray out = new JsonArray();
        for (JsonObject invite : store.invites.values()) {
            String to = Store.str(invite, "acceptor");
            if ("0".equals(Store.str(invite, "status")) && to != null && (to.equals(phone) || to.equals(id))) out.add(invite);
        }
        return out;
    }

    private static String phone(Router.Call call) throws Router.Failure {
        String phone = call.param("user");
        if (phone == null) phone = call.param("phone");
        if (phone == null || !MOBILE.matcher(phone).matches()) throw new Router.Failure(1005, "无效的手机号");
        return phone;
    }

    private static String device(Router.Call call) {
        JsonElement info = call.params().get("deviceInfo");
        String device = null;
        if (info != null && info.isJsonObject()) device = Store.str(info.getAsJsonObject(), "device");
        else if (info != null && info.isJsonPrimitive()) device = info.getAsString();
        return device == null || device.isEmpty() ? UUID.randomUUID().toString() : device;
    }
}
