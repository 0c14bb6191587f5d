/*
 * Shows an about screen with a fixed version label, a statement whose policy text opens a web page
 * when tapped, and buttons that close the screen, open a features page or check for updates. The
 * update check shows a loading dialog and calls updateVersion on the lifecycle scope. It then
 * dismisses the dialog on the main thread and shows either an update dialog or a toast.
 */
package com.velrito.witty.view.me.setting

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.velrito.witty.R
import com.velrito.witty.common.ext.getAppContext
import com.velrito.witty.common.ext.isUrl
import com.velrito.witty.common.ext.setClickSpan
import com.velrito.witty.common.ext.toast
import com.velrito.witty.net.http.ApiError
import com.velrito.witty.net.http.ApiHelper
import com.velrito.witty.net.http.updateVersion
import com.velrito.witty.net.http.response.UpdateNotice
import com.velrito.witty.view.base.BaseActivity
import com.velrito.witty.view.common.WebViewActivity
import com.velrito.witty.widget.TitleBar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AboutActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        initView()
        initListener()
    }

    private fun initView() {
        // 版本号
        findViewById<TextView>(R.id.tv_version_code).apply {
            // The version is a literal string and is not read from the installed package.
            text = "版本号:V1.0.1"
        }
        // 协议与版权声明
        findViewById<TextView>(R.id.tv_statement).apply {
            val s = "妙言软件许可及服务协议\n《妙言用户注册协议》和《妙言用户隐私协议》"
            val spannableString = SpannableString(s)
            // The click handler opens the policy page in WebViewActivity, using the TextView's
            // context.
            spannableString.setClickSpan(ContextCompat.getColor(this@AboutActivity, R.color.colorTheme), null) {
                WebViewActivity.launch(context, "https://www.app.example/dist/cdn/policy/app/1.html")
            }
            append(spannableString)
            append("\n示例科技 版权所有\n")
            append("Copyright ©2020-2021 Example Co.\n")
            append("All Rights Reserved.")
            // Clickable spans in a TextView only react to taps when a LinkMovementMethod is set,
            // so without this the policy text would not open anything.
            movementMethod = LinkMovementMethod.getInstance()
        }

    }

    private fun initListener() {
        findViewById<TitleBar>(R.id.title_bar).setOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.tv_features).setOnClickListener {
            WebViewActivity.launch(this, "https://www.app.example/static/vue-invite/#/edition")
        }
        findViewById<TextView>(R.id.tv_check_new_version).setOnClickListener {
            checkUpdate()
        }
    }

    /** 检查版本号 */
    private fun checkUpdate() {
        showLoading("检查版本...")
        ApiHelper.INSTANCE.updateVersion(lifecycleScope) {
            // Dialog and toast calls are moved onto the main dispatcher.
            withContext(Dispatchers.Main){
                dismissLoading()
                val description = it.failure?.localizedDescription
                // An update is offered only when all three checks pass. A VERSION_INVALID failure
                // whose description is a URL shows the dialog. A null failure, another code, or an
                // empty or non-URL description falls through to the toast.
                if (it.failure?.code == ApiError.VERSION_INVALID.code && !description.isNullOrEmpty() && description.isUrl()){
                    val notice = UpdateNotice()
                    notice.content = "发现新版本，请更新到最新版"
                    notice.link = description
                    // The description URL becomes the notice link, and the dialog is shown through
                    // the app context.
                    getAppContext().showUpdateDialog(notice)
                }else{
                    toast("已经是最新版本了")
                }
            }

        }

    }

    companion object {
        fun launch(context: Context) {
            Intent(context, AboutActivity::class.java).run { context.startActivity(this) }
        }
    }
}
