// Stand-in for com.alipay.sdk.app.PayTask (Alipay SDK). The served class cannot be instrumented by
// Robolectric (ASM frame error), so this one replaces it in the build. It keeps the members the app
// calls and answers as Alipay does on a phone without the Alipay app when nobody pays on its page:
// resultStatus 6001, the user left the payment. No order is ever paid here.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    public PayTask(Activity activity) {
    }

    /** orderInfo: the signed order string from the app's backend; isShowPayLoading is ignored. */
    public synchronized Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "6001");
        result.put("memo", "用户中途取消");
        result.put("result", "");
        return result;
    }
}
