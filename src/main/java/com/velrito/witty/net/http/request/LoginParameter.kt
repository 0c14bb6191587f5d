/*
 * Login request body: the user and code, plus the device info paired with the push platform's
 * description.
 */
package com.velrito.witty.net.http.request

import com.velrito.push.PushAgent

class LoginParameter(user: String, code: String, deviceInfo: String) {
    var user: String = user
    var code: String = code
    var deviceInfo: DeviceInfo = DeviceInfo(deviceInfo, PushAgent.INSTANCE.platform.desc)
}
