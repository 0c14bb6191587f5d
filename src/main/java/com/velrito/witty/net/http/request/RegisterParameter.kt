/*
 * Builds a registration request from a user, account info and a raw device string, and records the
 * device's maker and model.
 */
package com.velrito.witty.net.http.request

import android.os.Build
import com.velrito.push.PushAgent
import com.velrito.witty.model.account.AccountInfo

class RegisterParameter(
    user: String,
    info: AccountInfo,
    deviceInfo: String
) {
    var user: String = ""
    var info: AccountInfo = AccountInfo()
    var deviceInfo: DeviceInfo?
    var type: Int = 0
    var model = ""

    /**
     * Arguments replace the property defaults, and the device string is wrapped with the push
     * platform description. type stays 0, and model joins maker and model with one space, so "M"
     * and "X1" give "M X1".
     */
    init {
        this.user = user
        this.info = info
        this.deviceInfo = DeviceInfo(deviceInfo, PushAgent.INSTANCE.platform.desc)
        model = Build.MANUFACTURER + " " + Build.MODEL
    }

}
