/*
 * Builds a quick-login request from a code and attaches device info that has no device string and
 * only the push platform description.
 */
package com.velrito.witty.net.http.request

import com.velrito.push.PushAgent

class QuickLoginParameter(jcode: String) {
    var deviceInfo: DeviceInfo

    init {
        deviceInfo = DeviceInfo(null, PushAgent.INSTANCE.platform.desc)
    }

    var jcode: String? = jcode
}
