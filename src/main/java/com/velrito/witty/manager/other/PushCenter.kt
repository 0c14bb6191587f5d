/*
 * Registers this device's push token for a stored account id, skipping the request when token, app
 * version and platform match the last successful registration. Both the id and that match string
 * persist in the "Push" MMKV store.
 */
package com.velrito.witty.manager.other

import com.velrito.push.PushAgent
import com.velrito.witty.common.ext.appContext
import com.velrito.witty.common.ext.getAppVersionName
import com.velrito.witty.common.util.L
import com.velrito.witty.net.http.ApiHelper
import com.velrito.witty.net.http.registerToken
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.GlobalScope

class PushCenter {

    private val mmkv: MMKV by lazy {
        MMKV.mmkvWithID("Push")
    }

    /**
     * Holds token + version + platform from the last successful registration; empty means none
     * yet.
     */
    private var verification: String
        get() = mmkv.decodeString("verification") ?: ""
        set(value) {
            mmkv.encode("verification", value)
        }

    private var id: String
        get() = mmkv.decodeString("id") ?: ""
        set(value) {
            mmkv.encode("id", value)
        }

    companion object {
        private const val TAG = "PushCenter"

        /**
         * Reading INSTANCE initializes Singleton, which constructs PushCenter and runs init.
         */
        val INSTANCE: PushCenter = Singleton.value
    }

    private object Singleton {
        val value = PushCenter()
    }


    init {
        if (id.isNotEmpty())
            preparePush(id)
    }

    fun preparePush(forId: String) {
        // A changed id clears verification, so registration runs even if the token data is
        // unchanged.
        if (id != forId) {
            verification = ""
            id = forId
        }
        registerToken()
    }

    fun clean() {
        id = ""
        verification = ""
    }


    private fun registerToken() {
        val token = pushToken
        val version = getAppVersionName(appContext)
        val platform = PushAgent.INSTANCE.platform.desc

        // Token "t", version "2.1" and platform "p" give "t2.1p". verification updates only on
        // success, so a failed request is retried on the next call.
        val temp = token + version + platform
        if (verification != temp && id.isNotEmpty()) {
            ApiHelper.INSTANCE.registerToken(
                GlobalScope,
                mmid = id,
                token = token,
                version = version,
                platform = platform
            ) { result ->
                if (result.isSuccess) {
                    verification = temp
                    L.i(TAG, "register token success: $temp")
                }
            }
        }
        L.i(TAG, "PushToken: $token")
    }


    private val pushToken
        get() = PushAgent.INSTANCE.token
}
