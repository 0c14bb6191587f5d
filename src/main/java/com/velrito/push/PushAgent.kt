/*
 * Chooses one vendor push service from the device ROM, registers with it and holds the resulting
 * token. init dispatches on rom; each vendor method sets platform when its SDK reports support,
 * otherwise it falls through to registerOtherPush. Ids arrive later through SDK callbacks, here
 * for OPPO and vivo and from XiaomiPushReceiver for Xiaomi, and are written to token, whose
 * observer forwards them to the callback given to init.
 */
package com.velrito.push

import android.app.Application
import android.content.Context
import com.heytap.msp.push.HeytapPushManager
import com.heytap.msp.push.callback.ICallBackResultService
import com.velrito.push.util.Rom
import com.velrito.push.util.RomChecker
import com.vivo.push.IPushActionListener
import com.vivo.push.PushClient
import com.xiaomi.mipush.sdk.MiPushClient
import kotlin.properties.Delegates

class PushAgent private constructor() {
    /**
     * Evaluated once, when the single instance is constructed.
     */
    val rom = RomChecker().getRom()

    var platform = PushPlatform.OTHER
    /**
     * The observer fires only for a different, non-null, non-empty value: null to "a1" invokes
     * tokenChanged, but "a1" to "a1" or "a1" to "" does not.
     */
    var token: String? by Delegates.observable(null) { p, old, new ->
        if (old != new && !new.isNullOrEmpty()) {
            tokenChanged?.invoke(new!!)
        }
    }
    private var tokenChanged: ((String) -> Unit)? = null

    fun init(context: Application, tokenChanged: ((String) -> Unit)?) {
        // Any Rom value not listed here leaves platform as OTHER.
        when (rom) {
            Rom.EMUI -> registerHuaweiPush(context)
            Rom.MIUI -> registerXiaomiPush(context)
            Rom.ColorOS -> registerOppoPush(context)
            Rom.FuntouchOS -> registerVivoPush(context)
            Rom.OTHER -> registerOtherPush(context)
            else -> {
            }
        }

        this.tokenChanged = tokenChanged
    }

    private fun registerHuaweiPush(context: Application) {
        platform = PushPlatform.HUAWEI
    }

    private fun registerXiaomiPush(context: Application) {
        // When the SDK says MIUI push should not be used, platform stays unchanged and the generic
        // path runs.
        if (MiPushClient.shouldUseMIUIPush(context)) {
            MiPushClient.registerPush(context, "YOUR_XIAOMI_APP_ID", "YOUR_XIAOMI_APP_KEY")
            platform = PushPlatform.XIAOMI
        } else {
            registerOtherPush(context)
        }
    }

    /**
     * 注册到oppo
     */
    private fun registerOppoPush(context: Context) {
        HeytapPushManager.init(context, false)
        if (HeytapPushManager.isSupportPush()) {
            HeytapPushManager.register(
                context, "YOUR_OPPO_APP_KEY",
                "YOUR_OPPO_APP_SECRET",
                object : ICallBackResultService {
                    override fun onSetPushTime(responseCode: Int, pushTime: String) {
                    }

                    override fun onRegister(code: Int, registerID: String) {
                        // Assigned whatever code is; the token observer drops empty ids.
                        token = registerID
                    }

                    override fun onUnRegister(responseCode: Int) {

                    }

                    override fun onGetPushStatus(responseCode: Int, status: Int) {
                    }

                    override fun onGetNotificationStatus(responseCode: Int, status: Int) {
                    }
                })
            // Set right after the register request, before onRegister reports any id.
            platform = PushPlatform.OPPO
        } else {
            registerOtherPush(context)
        }
    }

    /**
     * 注册到vivo
     */
    private fun registerVivoPush(context: Context) {
        PushClient.getInstance(context).initialize()
        if (PushClient.getInstance(context).isSupport) {
            PushClient.getInstance(context).turnOnPush(object : IPushActionListener {
                override fun onStateChanged(code: Int) {
                    // Only code 0 reads regId from the client; other codes leave token as it was.
                    if (code == 0) {
                        token = PushClient.getInstance(context).regId
                    }
                }
            })
            platform = PushPlatform.VIVO
        } else {
            registerOtherPush(context)
        }
    }

    private fun registerOtherPush(context: Context) {}

    private object Singleton {
        val value = PushAgent()
    }

    companion object {
        /**
         * The holder object constructs the agent once; every caller shares that instance and its
         * token.
         */
        val INSTANCE: PushAgent = Singleton.value
    }
}
