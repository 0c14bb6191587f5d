// Stand-in for com.heytap.msp.push.callback.ICallBackResultService (HeyTap/OPPO push SDK, not served
// by any Maven registry): the callbacks the app's anonymous implementation overrides.
package com.heytap.msp.push.callback;

public interface ICallBackResultService {
    void onRegister(int responseCode, String registerID);

    void onUnRegister(int responseCode);

    void onSetPushTime(int responseCode, String pushTime);

    void onGetPushStatus(int responseCode, int status);

    void onGetNotificationStatus(int responseCode, int status);
}
