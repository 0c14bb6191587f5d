/*
 * Part of the backend stand-in (stands in for the app's backend): the home and "me" pages, from the
 * seed's "home" (HomeModel) and "me" (MeModel lists) with the caller's wallet.
 */
package com.velrito.stub.backend;

import com.google.gson.JsonObject;

final class DisplayApi {
    private final Store store;

    DisplayApi(BackendServer server) {
        this.store = server.store;
    }

    void routes(Router r) {
        r.post("/home/un-login/init", call -> store.home);
        r.post("/home/logined/init", call -> {
            call.account();
            return store.home;
        });
        r.post("/home/login/init", this::getMe);
    }

    /** MeModel {walletInfo, bannerList, mallList} */
    private Object getMe(Router.Call call) throws Router.Failure {
        String me = call.account();
        JsonObject result = store.me.deepCopy();
        result.add("walletInfo", store.wallet(me));
        return result;
    }
}
