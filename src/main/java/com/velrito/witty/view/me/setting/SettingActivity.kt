/*
 * A settings screen that shows the cache size and the app version, and routes each row tap to
 * another screen, a web page, the app store, a cache wipe or logout. onCreate sets the layout
 * first, because initView and initListener look up views in it. Clearing the cache deletes files
 * on a background IO path and then returns to the main thread to refresh the size label. Logout
 * goes through a confirmation dialog and calls the account manager with this activity's lifecycle
 * scope. On success it posts a sticky EVENT_LOGOUT event before finishing.
 */
package com.velrito.witty.view.me.setting

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.velrito.witty.R
import com.velrito.witty.WittyApplication
import com.velrito.witty.common.Event
import com.velrito.witty.common.ext.getAppVersionName
import com.velrito.witty.common.ext.getFolderSize
import com.velrito.witty.common.ext.getFormatSize
import com.velrito.witty.common.ext.getTempDir
import com.velrito.witty.common.ext.runGlobalIO
import com.velrito.witty.common.ext.runMain
import com.velrito.witty.common.ext.toast
import com.velrito.witty.manager.account.accountManager
import com.velrito.witty.view.base.BaseActivity
import com.velrito.witty.view.common.WebViewActivity
import com.velrito.witty.view.dialog.CustomDialog
import com.velrito.witty.widget.TitleBar
import org.greenrobot.eventbus.EventBus

class SettingActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        initView()
        initListener()
    }

    private fun initView() {
        findViewById<TextView>(R.id.tv_cache_size).text = getCacheSize()
        findViewById<TextView>(R.id.tv_version_code).text = "V${getAppVersionName(this)}"
    }

    private fun initListener() {
        findViewById<TitleBar>(R.id.title_bar).setLeftClickListener {
            finish()
        }
        findViewById<TextView>(R.id.tv_clear).setOnClickListener {
            showLoading("清除缓存中")
            // Recursive deletion can be slow, so it runs off the main thread. The loading dialog
            // and the label are touched only inside runMain, because views must be updated on the
            // UI thread.
            runGlobalIO {
                getTempDir().deleteRecursively()
                cacheDir?.deleteRecursively()
                // externalCacheDir is null when external storage is unavailable, so the safe call
                // skips it instead of throwing.
                externalCacheDir?.deleteRecursively()
                runMain {
                    dismissLoading()
                    // The size is recomputed from disk rather than set to zero, so any files that
                    // survived deletion are still counted.
                    findViewById<TextView>(R.id.tv_cache_size).text = getCacheSize()
                    toast("清除缓存成功")
                }
            }
        }
        findViewById<TextView>(R.id.tv_address).setOnClickListener {
            // 获取用户地址
            val url = "https://www.shop.example/static/vue-mall/#/address?user=%s"
            val accountManager = accountManager
            // The current account id fills the %s placeholder. With no signed-in account, the
            // placeholder gets an empty id instead of the text "null".
            WebViewActivity.launch(this,
                String.format(url, accountManager.currentAccount?.id ?: ""))
        }
        findViewById<TextView>(R.id.tv_change_phone).setOnClickListener {
            ChangePhoneActivity.launch(this)
        }
        findViewById<TextView>(R.id.tv_protocol).setOnClickListener {
            WebViewActivity.launch(this,
                "https://www.shop.example/dist/cdn/policy/app/1.html")
        }
        findViewById<TextView>(R.id.tv_to_teacher).setOnClickListener {
            startMarket()
        }
        findViewById<TextView>(R.id.tv_feedback).setOnClickListener {
            FeedbackActivity.launch(this)
        }
        findViewById<TextView>(R.id.tv_version).setOnClickListener {
            AboutActivity.launch(this)
        }
        findViewById<TextView>(R.id.tv_logout).setOnClickListener {
            CustomDialog(this)
                .setMessage("退出登录后将无法收到账号通知，是否确认退出登录？")
                .setTitle("提示")
                .setCancelListener("取消")
                .setConfirmListener("确认", true) {
                    showLoading()
                    // The callback gets a success flag and an optional message. The loading dialog
                    // is dismissed before either branch, so it never stays up after a failure.
                    accountManager.logout(lifecycleScope) { result, msg ->
                        dismissLoading()
                        if (result) {
                            toast("退出成功")
                            // The event is posted as sticky so that EventBus keeps it and delivers
                            // it to subscribers that register after this post.
                            EventBus.getDefault().postSticky(Event(EVENT_LOGOUT))
                            finish()
                        } else {
                            toast(msg ?: "退出失败")
                        }
                    }
                }
                .show()
        }
    }

    /**
     * Adds the byte sizes of the temp dir, the internal cache and the external cache, counting the
     * external cache as 0 when it is absent, then formats the total with getFormatSize.
     */
    private fun getCacheSize(): String {
        var size: Long = 0
        size += getTempDir().getFolderSize()
        size += cacheDir.getFolderSize()
        size += externalCacheDir?.getFolderSize() ?: 0L
        return size.getFormatSize()
    }

    /**
     * Opens the store details page for a fixed package id through a market: URI.
     * FLAG_ACTIVITY_NEW_TASK is required because the intent is started from the application
     * context rather than an activity. Any exception, such as no installed app handling market:
     * links, is caught and reported with a toast.
     */
    private fun startMarket() {
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data =
                Uri.parse("market://details?id=" + "com.velrito.wittyedu")
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            WittyApplication.appContext.startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
            toast("跳转应用商店失败")
        }
    }

    companion object {

        /**
         * The key carried by the sticky Event that is posted after a successful logout.
         */
        const val EVENT_LOGOUT = "event_logout"

        fun launch(context: Context) {
            context.startActivity(Intent(context, SettingActivity::class.java))
        }
    }

}
