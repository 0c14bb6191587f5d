/*
 * Part of the backend stand-in (stands in for the app's backend): the home and "me" pages, from the
 * seed's "home" (HomeModel, with the first pages of moments) and "me" (MeModel lists) with the caller's wallet.
 */
package com.velrito.stub.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.Map;

final class DisplayApi {
    private final BackendServer server;
    private final Store store;

    DisplayApi(BackendServer server) {
        this.server = server;
        this.store = server.store;
    }

    void routes(Router r) {
        r.post("/home/un-login/init", call -> home(null));
        r.post("/home/logined/init", call -> home(call.account()));
        r.post("/home/login/init", this::getMe);
    }

    /** HomeModel: the seed's sections with the first pages of child and teacher moments. */
    private JsonObject home(String me) {
        JsonObject home = store.home.deepCopy();
        for (Map.Entry<String, JsonElement> page : server.moment.homePages(me, 4).entrySet()) home.add(page.getKey(), page.getValue());
        return home;
    }

    /** MeModel {walletInfo, bannerList, mallList} */
    private Object getMe(Router.Call call) throws Router.Failure {
        String me = call.account();
        JsonObject result = store.me.deepCopy();
        result.add("walletInfo", store.wallet(me));
        return result;
    }
}
