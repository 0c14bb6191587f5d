/*
 * Part of the backend stand-in (stands in for the app's backend): families. A family is kept as
 * FamilyModel JSON with its children as account ids; each child is an account of type 1 with
 * childInfo.familyId set.
 */
package com.velrito.stub.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

/**
 * Handles the family routes on the shared Store: it creates a family together with its first child
 * account, adds children, switches the device's current child, lets a member leave, grants or
 * revokes manager rights, removes members and records invites. Families live in store.families by
 * id. Their children and privilege fields are arrays of account ids, and member is an array of
 * objects with a user field, so remove() matches both shapes. Access checks go through family(),
 * which calls getFamily to require membership and, for parent-only calls, a member role of 1 or 2.
 * Every change calls store.changed(), and most answers return the updated family through
 * store.family(id).
 */
final class FamilyApi {
    private final Store store;

    FamilyApi(BackendServer server) {
        this.store = server.store;
    }

    void routes(Router r) {
        r.post("/family/new", this::createFamily);
        r.post("/family/query-by-id", this::getFamily);
        r.post("/family/all", call -> {
            JsonArray out = new JsonArray();
            for (String id : store.familiesOf(call.account())) out.add(store.family(id));
            return out;
        });
        r.post("/family/add-child", this::addChild);
        r.post("/account/switcher-child", this::switchChild);
        r.post("/family/quit", this::quit);
        r.post("/family/grant-privilege", call -> privilege(call, true));
        r.post("/family/cancel-privilege", call -> privilege(call, false));
        r.post("/family/fire", this::fire);
        r.post("/family/invite/send-invite", this::sendInvite);
    }

    /** CreateFamilyParameter {creator, creatorRoleType, creatorRoleName, child: {type, childInfo}} */
    private Object createFamily(Router.Call call) throws Router.Failure {
        String me = call.account();
        JsonObject p = call.params();
        if (!me.equals(call.param("creator"))) throw new Router.Failure(1007, "只能为自己创建家庭");
        JsonObject childInfo = p.has("child") && p.getAsJsonObject("child").has("childInfo")
                ? p.getAsJsonObject("child").getAsJsonObject("childInfo") : null;
        String name = childInfo == null ? null : Store.str(childInfo, "name");
        if (name == null || name.isEmpty()) throw new Router.Failure(1002, "无效的孩子信息");
        long now = System.currentTimeMillis();
        String familyId = Store.newId();

        String childId = newChild(childInfo, familyId, now);

        JsonObject creator = store.accounts.get(me);
        JsonObject member = new JsonObject();
        member.addProperty("role", p.has("creatorRoleType") ? p.get("creatorRoleType").getAsInt() : 0);
        member.addProperty("user", me);
        member.addProperty("avatar", Store.str(creator.getAsJsonObject("info"), "avatar"));
        member.addProperty("roleName", call.param("creatorRoleName"));
        member.addProperty("accessNum", 0);
        member.addProperty("lastAccessTime", now);
        JsonObject family = new JsonObject();
        family.addProperty("_id", familyId);
        family.addProperty("creator", me);
        JsonArray children = new JsonArray();
        children.add(childId);
        family.add("children", children);
        JsonArray members = new JsonArray();
        members.add(member);
        family.add("member", members);
        JsonArray managers = new JsonArray();
        managers.add(me);
        family.add("privilege", managers);
        family.addProperty("createdTime", now);
        store.families.put(familyId, family);
        store.device(me).addProperty("currentChild", childId);
        store.changed();

        JsonObject result = new JsonObject();
        result.add("family", store.family(familyId));
        result.add("creatorAccountInfo", creator);
        return result;
    }

    /** {familyId}: only for the family's members. */
    private Object getFamily(Router.Call call) throws Router.Failure {
        String me = call.account();
        String familyId = call.param("familyId");
        if (familyId == null || !store.families.containsKey(familyId)) throw new Router.Failure(1008, "家庭不存在");
        if (!store.familiesOf(me).contains(familyId)) throw new Router.Failure(1007, "不是该家庭的成员");
        return store.family(familyId);
    }

    /** A child account of type 1 for childInfo {name, avatar, gender, birthday...} in the family. */
    private String newChild(JsonObject childInfo, String familyId, long now) {
        String name = Store.str(childInfo, "name");
        JsonObject child = new JsonObject();
        String childId = Store.newId();
        childInfo.addProperty("createdTime", now);
        childInfo.addProperty("familyId", familyId);
        JsonObject info = new JsonObject();
        info.addProperty("name", name);
        info.addProperty("avatar", Store.str(childInfo, "avatar") == null ? "" : Store.str(childInfo, "avatar"));
        info.addProperty("cover", "");
        child.addProperty("_id", childId);
        child.addProperty("user", "");
        child.addProperty("finishedLessonCnt", 0);
        child.add("info", info);
        child.add("childInfo", childInfo);
        child.addProperty("createdTime", now);
        child.addProperty("searchMe", true);
        child.addProperty("type", 1);
        child.addProperty("status", 1);
        store.accounts.put(childId, child);
        return childId;
    }

    /** The family the caller belongs to (familyId param); parentOnly: the caller must be its father or mother. */
    private JsonObject family(Router.Call call, boolean parentOnly) throws Router.Failure {
        getFamily(call);
        JsonObject family = store.families.get(call.param("familyId"));
        if (parentOnly) {
            JsonObject m = member(family, call.account());
            int role = m == null ? 0 : m.get("role").getAsInt();
            if (role != 1 && role != 2) throw new Router.Failure(1007, "只有父母才能操作");
        }
        return family;
    }

    private static JsonObject member(JsonObject family, String user) {
        for (JsonElement m : family.getAsJsonArray("member")) {
            if (user.equals(Store.str(m.getAsJsonObject(), "user"))) return m.getAsJsonObject();
        }
        return null;
    }

    private static void remove(JsonArray array, String value) {
        for (int i = array.size() - 1; i >= 0; i--) {
            JsonElement e = array.get(i);
            String v = e.isJsonObject() ? Store.str(e.getAsJsonObject(), "user") : e.getAsString();
            if (value.equals(v)) array.remove(i);
        }
    }

    /** AddChildParameter {familyId, child: {type, childInfo}}: at most 5 children. */
    private Object addChild(Router.Call call) throws Router.Failure {
        JsonObject family = family(call, true);
        JsonObject child = call.params().getAsJsonObject("child");
        JsonObject childInfo = child == null ? null : child.getAsJsonObject("childInfo");
        String name = childInfo == null ? null : Store.str(childInfo, "name");
        if (name == null || name.isEmpty()) throw new Router.Failure(1002, "无效的孩子信息");
        if (family.getAsJsonArray("children").size() >= 5) throw new Router.Failure(1002, "一个家庭最多只能添加5个孩子");
        family.getAsJsonArray("children").add(newChild(childInfo, Store.str(family, "_id"), System.currentTimeMillis()));
        store.changed();
        return store.family(Store.str(family, "_id"));
    }

    /** SwitchChildParameter {familyId, childId} */
    private Object switchChild(Router.Call call) throws Router.Failure {
        JsonObject family = family(call, false);
        String childId = call.param("childId");
        if (!family.getAsJsonArray("children").contains(new JsonPrimitive(childId == null ? "" : childId))) {
            throw new Router.Failure(1008, "孩子不存在");
        }
        store.device(call.account()).addProperty("currentChild", childId);
        store.changed();
        return new JsonObject();
    }

    /** {familyId}: the caller leaves the family (parents cannot). */
    private Object quit(Router.Call call) throws Router.Failure {
        String me = call.account();
        JsonObject family = family(call, false);
        JsonObject m = member(family, me);
        if (m != null && (m.get("role").getAsInt() == 1 || m.get("role").getAsInt() == 2)) {
            throw new Router.Failure(1007, "父母不能解绑孩子");
        }
        remove(family.getAsJsonArray("member"), me);
        remove(family.getAsJsonArray("privilege"), me);
        store.device(me).remove("currentChild");
        store.changed();
        return store.family(Store.str(family, "_id"));
    }

    /** {familyId, target}: the target member becomes (or stops being) a manager. */
    private Object privilege(Router.Call call, boolean grant) throws Router.Failure {
        JsonObject family = family(call, true);
        String target = call.param("target");
        if (target == null || member(family, target) == null) throw new Router.Failure(1008, "成员不存在");
        JsonArray managers = family.getAsJsonArray("privilege");
        remove(managers, target);
        if (grant) managers.add(target);
        store.changed();
        return store.family(Store.str(family, "_id"));
    }

    /** {familyId, member}: removes a member other than the caller. */
    private Object fire(Router.Call call) throws Router.Failure {
        JsonObject family = family(call, true);
        String target = call.param("member");
        if (target == null || target.equals(call.account()) || member(family, target) == null) {
            throw new Router.Failure(1008, "成员不存在");
        }
        remove(family.getAsJsonArray("member"), target);
        remove(family.getAsJsonArray("privilege"), target);
        store.changed();
        return store.family(Store.str(family, "_id"));
    }

    /** InviteParameter {inviteUser (phone), familyId, senderName, memberRoleName, memberRoleType} */
    private Object sendInvite(Router.Call call) throws Router.Failure {
        JsonObject family = family(call, true);
        String phone = call.param("inviteUser");
        if (phone == null || !phone.matches("1\\d{10}")) throw new Router.Failure(1005, "无效的手机号");
        JsonObject invitee = store.accountByPhone(phone);
        if (invitee != null && member(family, Store.str(invitee, "_id")) != null) throw new Router.Failure(1010, "已经是家庭成员");
        JsonObject invite = new JsonObject();
        invite.addProperty("_id", Store.newId());
        invite.addProperty("createdTime", System.currentTimeMillis());
        invite.addProperty("status", 0);
        invite.addProperty("senderName", call.param("senderName"));
        invite.addProperty("originator", call.account());
        invite.addProperty("acceptor", phone);
        invite.addProperty("familyId", Store.str(family, "_id"));
        JsonObject role = new JsonObject();
        role.add("memberRoleType", call.params().get("memberRoleType"));
        role.addProperty("memberRoleName", call.param("memberRoleName"));
        invite.add("memberInfo", role);
        store.invites.put(Store.str(invite, "_id"), invite);
        store.changed();
        return invite;
    }
}
