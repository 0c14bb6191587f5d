/*
 * Receives the WeChat pay result, reports it to one shared callback, then closes. Set the callback
 * before paying; onCreate or onNewIntent hands the intent to the SDK, which then calls onResp.
 */
package com.velrito.witty.wxapi

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.lang.ref.WeakReference

class WXPayEntryActivity : AppCompatActivity(), IWXAPIEventHandler {

    private lateinit var api: IWXAPI

    companion object {
        /**
         * Held weakly and shared by every instance, so a later call to setPayResultCallback
         * replaces the earlier callback.
         */
        private var retCallback: WeakReference<((Boolean, String?) -> Unit)>? = null

        fun setPayResultCallback(callback: (Boolean, String?) -> Unit) {
            retCallback = WeakReference(callback)
        }

        // APP_ID 替换为你的应用的appId
        private const val APP_ID = "YOUR_WECHAT_APP_ID"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        api = WXAPIFactory.createWXAPI(this, APP_ID, true)
        api.handleIntent(intent, this)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Handles a result that arrives while this activity is already running.
        api.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq?) {}

    override fun onResp(resp: BaseResp?) {
        // get() may return null; then no callback runs, but the activity still finishes.
        val function = retCallback?.get()
        when (resp!!.errCode) {
            BaseResp.ErrCode.ERR_OK -> function?.invoke(true, null)
            BaseResp.ErrCode.ERR_USER_CANCEL -> function?.invoke(false, "用户已取消付款")
            else -> function?.invoke(false, "支付失败")
        }
        finish()
    }
}
