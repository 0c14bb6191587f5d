/*
 * Shows the launch screen. On first run a dialog asks the user to accept the terms. Once they are
 * accepted, now or on an earlier run, the screen routes to registration, the child screen or the
 * main screen and closes itself. Acceptance is stored in MMKV under PolicyShown, so later starts
 * skip the dialog. On EMUI devices it also fetches a Huawei push token on a background thread and
 * hands it to PushAgent.
 */
package com.velrito.witty.view

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import androidx.core.content.ContextCompat
import com.huawei.agconnect.config.AGConnectServicesConfig
import com.huawei.hms.aaid.HmsInstanceId
import com.huawei.hms.common.ApiException
import com.velrito.push.PushAgent
import com.velrito.push.util.Rom
import com.velrito.witty.R
import com.velrito.witty.common.util.L
import com.velrito.witty.manager.account.accountManager
import com.velrito.witty.manager.account.familyManager
import com.velrito.witty.view.base.BaseActivity
import com.velrito.witty.view.child.ChildActivity
import com.velrito.witty.view.common.WebViewActivity
import com.velrito.witty.view.dialog.CustomDialog
import com.velrito.witty.view.login.RegisterActivity
import com.tencent.mmkv.MMKV

class SplashActivity : BaseActivity() {

    internal val mmkv by lazy { MMKV.defaultMMKV() }

    /**
     * The span offsets are character indices into this string. The first sentence is 17 characters
     * and 18 more come before 《, so 《用户协议》 sits at 35 to 40 (end 41). After 及 at 41, 《隐私政策》 sits
     * at 42 to 47 (end 48).
     */
    private val policy by lazy {
        SpannableString("尊敬的用户，感谢您对口才喵的信任！" +
                "我们依据最新的监管要求更新了口才喵的《用户协议》及《隐私政策》，特向您说明如下：\n" +
                "1、为向您提供口才喵相关基本功能，我们会收集、使用必要的信息；\n" +
                "2、基于您的授权，相关功能会使用到联系人、位置等等信息，您有权拒绝或取消授权；\n" +
                "3、我们会采取业界先进的安全措施保护您的信息安全；\n" +
                "4、未经您同意，我们不会从第三方处获取、共享或向其提供您的信息；\n" +
                "5、您可以查询、更正、删除您的个人信息。").apply {
            setSpan(ForegroundColorSpan(ContextCompat.getColor(this@SplashActivity, R.color.colorTheme)), 35, 41,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    WebViewActivity.launch(this@SplashActivity,
                        "https://www.app-policy.example/dist/cdn/policy/app/1.html")
                }

                // Left empty so the text keeps the theme colour from the ForegroundColorSpan
                // instead of the default link colour and underline.
                override fun updateDrawState(ds: TextPaint) {
                }
            }, 35, 41, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            setSpan(ForegroundColorSpan(ContextCompat.getColor(this@SplashActivity, R.color.colorTheme)), 42, 48,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    WebViewActivity.launch(this@SplashActivity,
                        "https://www.app-policy.example/dist/cdn/policy/app/6.html")
                }

                override fun updateDrawState(ds: TextPaint) {
                }
            }, 42, 48, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the task is only brought back to the front, the screen that was already running
        // shows again, so the splash closes without routing a second time.
        if (intent.flags and Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT != 0) {
            finish()
            return
        }
        if (mmkv.decodeBool("PolicyShown")) {
            launch()
            getHuaweiToken()
        } else {
            CustomDialog(this, false)
                .setMessage(policy, Gravity.START or Gravity.TOP)
                .setConfirmListener("同意") {
                    mmkv.encode("PolicyShown", true)
                    // Both callback arguments are ignored, so launch runs whether or not the
                    // permission is granted.
                    requestPermissions(arrayOf(Manifest.permission.READ_PHONE_STATE)) { _, _ -> launch() }
                    getHuaweiToken()
                }
                .setCancelListener("拒绝") { finish() }
                .show()
        }
    }

    internal fun checkPermissions() {
        requestPermissions(arrayOf(Manifest.permission.READ_PHONE_STATE)) { _, _ -> launch() }
    }

    // Back is ignored on the splash screen
    override fun onBackPressed() {
    }

    /**
     * A signed-in account with a phone but no family goes to registration first. Only otherwise
     * does a set child password pick ChildActivity over MainActivity. Every branch finishes the
     * splash so Back cannot return to it.
     */
    internal fun launch() {
        val account = accountManager.currentAccount
        val phone = account?.phone
        if (accountManager.hasAccount && !familyManager.hasFamily && !phone.isNullOrEmpty()) {
            RegisterActivity.launch(this, phone)
            finish()
            return
        }
        val password = accountManager.childPassword
        if (password.isNullOrEmpty()) {
            MainActivity.launch(this)
        } else {
            ChildActivity.launch(this)
        }
        finish()
    }

    internal fun getHuaweiToken() {
        if (PushAgent.INSTANCE.rom != Rom.EMUI) {
            return
        }
        // getToken blocks, so it runs off the main thread.
        object : Thread() {
            override fun run() {
                try {
                    val appId = AGConnectServicesConfig.fromContext(this@SplashActivity).getString("client/app_id")
                    val token = HmsInstanceId.getInstance(this@SplashActivity).getToken(appId, "HCM")
                    // A null or empty token leaves any earlier PushAgent token in place, and only
                    // ApiException is caught.
                    if (!token.isNullOrEmpty()) {
                        PushAgent.INSTANCE.token = token
                    }
                } catch (e: ApiException) {
                    L.e(msg = "Get huawei token failed, $e")
                }
            }
        }.start()
    }
}
