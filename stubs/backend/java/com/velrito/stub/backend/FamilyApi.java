/*
 * Part of the backend stand-in (stands in for the app's backend): families. A family is kept as
 * FamilyModel JSON with its children as account ids; each child is an account of type 1 with
 * childInfo.familyId set.
 */
package com.velrito.stub.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

final class FamilyApi {
    private final Store store;

    FamilyApi(BackendServer server) {
        this.store = server.store;
    }

    void routes(Router r) {
        r.post("/family/new", this::createFamily);
        r.post("/family/query-by-id", this::getFamily);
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
}
