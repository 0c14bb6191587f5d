/*
 * Started through launch with a user id; without one the screen finishes at once. The account is
 * fetched on lifecycleScope and shown on the main thread. Teacher fields are preferred, with the
 * account's own info as the fallback.
 */
package com.velrito.witty.view.me

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.velrito.witty.R
import com.velrito.witty.common.ext.loadImage
import com.velrito.witty.common.ext.toast
import com.velrito.witty.net.http.ApiHelper
import com.velrito.witty.net.http.getAccount
import com.velrito.witty.view.base.BaseActivity
import com.velrito.witty.widget.TitleBar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Another user's profile (a teacher who sent a moment): avatar, name and introduction from
 * /account/query/query-by-id.
 */
class OtherUserInfoActivity : BaseActivity() {

    companion object {
        private const val EXTRA_USER_ID = "extra_user_id"

        fun launch(context: Context, userId: String) {
            context.startActivity(Intent(context, OtherUserInfoActivity::class.java).putExtra(EXTRA_USER_ID, userId))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_other_user_info)
        findViewById<TitleBar>(R.id.title_bar).setLeftClickListener { finish() }
        // A missing id ends the screen right after the title bar is wired, and no request is made.
        val userId = intent.getStringExtra(EXTRA_USER_ID) ?: return finish()
        ApiHelper.INSTANCE.getAccount(lifecycleScope, userId) { result ->
            withContext(Dispatchers.Main) {
                // On failure only a toast shows, with the error's description or a fixed fallback,
                // and the views keep their layout defaults.
                val account = result.success ?: return@withContext toast(result.failure?.localizedDescription ?: "获取用户信息失败")
                val teacher = account.teacherInfo
                // The teacher's avatar and name win when teacherInfo exists; the introduction
                // comes only from it and is blank otherwise.
                findViewById<ImageView>(R.id.avatar).loadImage(teacher?.avatar ?: account.info.avatar)
                findViewById<TextView>(R.id.tv_name).text = teacher?.name ?: account.info.name
                findViewById<TextView>(R.id.tv_desc).text = teacher?.introduce.orEmpty()
            }
        }
    }
}
