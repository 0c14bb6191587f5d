/*
 * Starts MainActivity, reads a link from the launching intent, hands it to LinkHandler when an
 * account exists, then finishes itself.
 */
package com.velrito.witty.view.common

import android.os.Bundle

import androidx.fragment.app.FragmentActivity

import com.velrito.push.PushAgent
import com.velrito.push.PushPlatform
import com.velrito.witty.common.ext.toast
import com.velrito.witty.manager.account.accountManager
import com.velrito.witty.manager.other.LinkHandler
import com.velrito.witty.view.MainActivity

class HandlePushActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MainActivity.launch(this)
        //deep link
        val link = when (intent.scheme) {
            "push" -> { //推送的点击事件
                // On HUAWEI and XIAOMI the link is the "link" query parameter of the intent data
                // URI. On other platforms it is a string extra. An absent value gives null.
                when (PushAgent.INSTANCE.platform) {
                    PushPlatform.HUAWEI, PushPlatform.XIAOMI -> intent.data?.getQueryParameter("link")
                    else -> intent.getStringExtra("link")
                }
            }
            "witty" -> intent?.data?.toString()
            else -> null
        }
        // A null or empty link is skipped. Without an account only a toast is shown.
        if (!link.isNullOrEmpty()) {
            if (accountManager.hasAccount) {
                LinkHandler.handleSchema(this, link)
            } else {
                toast("请先登录")
            }
        }
        finish()
    }
}
