/*
 * Stand-in for Alipay's com.alipay.sdk.app.PayTask under Robolectric: with no Alipay app on the
 * device the served SDK would open its H5 cashier and wait for it, reaching Alipay's servers. Here
 * payV2 answers at once as a user who closes the cashier does: resultStatus 6001, unpaid.
 */
package com.velrito.host;

import android.app.Activity;
import com.alipay.sdk.app.PayTask;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PayTask.class)
public class ShadowPayTask {
    /** The order strings payV2 was given, newest last. */
    public static final java.util.List<String> orders = new java.util.ArrayList<>();

    @Implementation
    protected void __constructor__(Activity activity) {
    }

    @Implementation
    protected synchronized Map<String, String> payV2(String orderInfo, boolean showLoading) {
        orders.add(orderInfo);
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "6001");
        result.put("result", "");
        result.put("memo", "用户中途取消");
        return result;
    }
}
