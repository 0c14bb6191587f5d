/*
 * Part of the backend stand-in (stands in for the app's backend and the carrier's one-tap sign-in
 * gateway): answering family invites, cancelling an account, and quick login (/login with a jcode
 * that the carrier gateway issued for a phone). Seeds a second inviting family from data/login.json.
 */
package com.velrito.stub.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

final class LoginApi {
    private final BackendServer server;
    private final Store store;
    /** jcode -> phone, as the carrier gateway hands them out. */
    private final Map<String, String> jcodes = new HashMap<>();

    LoginApi(BackendServer server) throws IOException {
        this.server = server;
        this.store = server.store;
        Path seed = server.options.seed.resolveSibling("login.json");
        if (!Files.exists(seed)) return;
        JsonObject json = JsonParser.parseString(Files.readString(seed)).getAsJsonObject();
        seed(json, "accounts", store.accounts);
        seed(json, "families", store.families);
        seed(json, "invites", store.invites);
    }

    private static void seed(JsonObject json, String key, Map<String, JsonObject> into) {
        for (JsonElement e : json.getAsJsonArray(key)) into.putIfAbsent(Store.str(e.getAsJsonObject(), "_id"), e.getAsJsonObject());
    }

    void routes(Router r) {
        r.post("/family/invite/finish-invite", this::replyInvite);
        r.put("/cancel/account", this::cancel);
    }

    /** The carrier gateway's one-tap code for a phone (what its SDK would give the app). */
    synchronized String jcode(String phone) {
        String code = Store.newId();
        jcodes.put(code, phone);
        System.out.println("one-tap code for " + phone + ": " + code);
        return code;
    }

    /** QuickLoginParameter {jcode, deviceInfo}: the phone the code stands for (each code once). */
    synchronized String quickPhone(String jcode) throws Router.Failure {
        String phone = jcodes.remove(jcode);
        if (phone == null) throw new Router.Failure(1006, "一键登录失败");
        return phone;
    }

    /** ReplyInviteParameter {inviteId, action: 1 accept, -1 refuse}: answers with the family. */
    private Object replyInvite(Router.Call call) throws Router.Failure {
        String me = call.account();
        JsonObject invite = store.invites.get(call.param("inviteId"));
        JsonObject account = store.accounts.get(me);
        String to = invite == null ? null : Store.str(invite, "acceptor");
        if (invite == null || !(me.equals(to) || to.equals(Store.str(account, "user")))) throw new Router.Failure(1008, "邀请不存在");
        if (!"0".equals(Store.str(invite, "status"))) throw new Router.Failure(1002, "邀请已处理");
        JsonObject family = store.families.get(Store.str(invite, "familyId"));
        if (family == null) throw new Router.Failure(1008, "家庭不存在");
        boolean accept = "1".equals(call.param("action"));
        invite.addProperty("status", accept ? 2 : 1);
        if (accept) {
            JsonObject role = invite.getAsJsonObject("memberInfo");
            JsonObject member = new JsonObject();
            member.add("role", role.get("memberRoleType"));
            member.addProperty("user", me);
            member.addProperty("avatar", Store.str(account.getAsJsonObject("info"), "avatar"));
            member.add("roleName", role.get("memberRoleName"));
            member.addProperty("accessNum", 0);
            member.addProperty("lastAccessTime", System.currentTimeMillis());
            family.getAsJsonArray("member").add(member);
        }
        store.changed();
        return store.family(Store.str(family, "_id"));
    }

    /** The account is removed with its sessions, sockets and family memberships. */
    private Object cancel(Router.Call call) throws Router.Failure {
        String me = call.account();
        String device = Store.str(store.device(me), "deviceId");
        synchronized (store) {
            store.sessions.values().removeIf(s -> me.equals(Store.str(s, "account")));
            store.accounts.remove(me);
            store.devices.remove(me);
            for (JsonObject f : store.families.values()) {
                f.getAsJsonArray("member").asList().removeIf(m -> me.equals(Store.str(m.getAsJsonObject(), "user")));
            }
            store.changed();
        }
        if (device != null) server.socket.close(me, device);
        System.out.println("[backend] account " + me + " cancelled");
        return new JsonObject();
    }
}
