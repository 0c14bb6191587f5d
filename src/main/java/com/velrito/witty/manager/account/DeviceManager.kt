/*
 * Keeps a per-id device identifier in MMKV storage and checks WebSocket response headers for a 403
 * status. The identifier is stored under the key "deviceId" in the MMKV instance named by id, so
 * it survives restarts. setDeviceId overwrites the stored value, but an instance whose lazy
 * deviceId was already read keeps the old value.
 */
package com.velrito.witty.manager.account

import com.velrito.witty.common.Event
import com.velrito.witty.net.websocket.core.WSResponse
import com.tencent.mmkv.MMKV
import java.util.UUID
import org.greenrobot.eventbus.EventBus

class DeviceManager(val id: String) {

    val deviceId: String by lazy {
        deviceId(id)
    }

    fun deinit() {

    }

    /**
     * Returns the header code and, when it is 403, also posts the device-invalid event carrying
     * OTHER_LOGIN. A missing header returns 997.
     */
    fun authDevice(response: WSResponse): Int {
        return response.header?.let {
            it.code.apply {
                if (this == 403) {
                    EventBus.getDefault()
                        .post(Event(EVENT_CURRENT_DEVICE_INVALID, AuthResult.OTHER_LOGIN))
                }
            }
        } ?: 997
    }

    companion object {

        const val EVENT_CURRENT_DEVICE_INVALID = "event_current_device_invalid"

        const val EVENT_CURRENT_VERSION_INVALID = "event_current_version_invalid"

        fun deviceId(id: String): String {
            val mmkv = MMKV.mmkvWithID(id)
            var deviceId = mmkv.decodeString("deviceId", "")
            // A null or empty stored value counts as missing, so a new random UUID is created and
            // saved.
            if (deviceId.isNullOrEmpty()) {
                deviceId = UUID.randomUUID().toString()
                mmkv.encode("deviceId", deviceId)
            }
            return deviceId
        }

        fun setDeviceId(deviceId: String, id: String) {
            MMKV.mmkvWithID(id).encode("deviceId", deviceId)
        }
    }

}
