/*
 * Screen offering two ways to invite relatives to follow the current child: sharing a link to
 * WeChat, or showing it in person through MyQrCodeActivity. Role type and name are resolved the
 * same way as in Invite2Activity: from saved state, then from intent extras, then from the role's
 * default name. They are saved again in onSaveInstanceState. Both buttons go through invite, which
 * supplies the link to the action they pass.
 */
package com.velrito.witty.view.me

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View

import com.velrito.witty.R
import com.velrito.witty.common.share.SharePlatform
import com.velrito.witty.common.share.ShareTools
import com.velrito.witty.manager.account.familyManager
import com.velrito.witty.model.family.MemberInfo
import com.velrito.witty.view.base.BaseActivity
import kotlinx.android.synthetic.main.activity_invite.*

class InviteActivity : BaseActivity(), View.OnClickListener {

    companion object {
        private const val EXTRA_ROLE_TYPE = "extra_role_type"
        private const val EXTRA_ROLE_NAME = "extra_role_name"

        fun launch(context: Context, roleType: Int, roleName: String? = null) {
            val intent = Intent(context, InviteActivity::class.java)
            intent.putExtra(EXTRA_ROLE_TYPE, roleType)
            intent.putExtra(EXTRA_ROLE_NAME, roleName)
            context.startActivity(intent)
        }
    }

    private var roleType: Int = 0
    private var roleName = ""

    private var inviteUrl: String? = null

    private val sharedTools by lazy {
        ShareTools(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_invite)

        // A saved bundle always wins here, because getInt yields 0 rather than null when the key
        // is missing.
        roleType = savedInstanceState?.getInt(EXTRA_ROLE_TYPE) ?: intent.getIntExtra(EXTRA_ROLE_TYPE, 0)
        // Order is saved name, intent extra, MemberInfo.Role.name(roleType), then an empty string.
        roleName = savedInstanceState?.getString(EXTRA_ROLE_NAME) ?: intent.getStringExtra(EXTRA_ROLE_NAME)
                ?: MemberInfo.Role.name(roleType) ?: ""

        initView()

        title_bar.setLeftClickListener(this)
        btn_wechat_invite.setOnClickListener(this)
        btn_face_invite.setOnClickListener(this)
    }

    private fun initView() {
        // With no current child, the name part is left empty instead of printing null.
        tv_description.text = "邀请家人亲友关注${familyManager.currentChildInfo?.name ?: ""}的口才喵空间，一起见证、鼓励孩子的成长吧。"
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(EXTRA_ROLE_TYPE, roleType)
        outState.putString(EXTRA_ROLE_NAME, roleName)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tb_left -> {
                finish()
            }
            R.id.btn_wechat_invite -> {
                // 微信邀请
                invite {
                    // Stores the link that is being shared.
                    inviteUrl = it
                    sharedTools.share(it, "我用口才喵记录${familyManager.currentChildInfo?.name}的学习成长，快来关注吧！",
                        "关注后就能看到${familyManager.currentChildInfo?.name}的所有学习成长记录啦！",
                        null, SharePlatform.WECHAT)
                }
            }
            R.id.btn_face_invite -> {
                // 当面邀请
                invite {
                    // The QR screen receives the same link that the WeChat button would share.
                    MyQrCodeActivity.launch(this, it)
                }
            }
        }
    }

    private fun invite(completion: (url: String) -> Unit) {
        // A local copy lets the nullable field be smart-cast to a non-null String.
        val inviteUrl = inviteUrl
        if (inviteUrl != null) {
            // When a link is cached, completion runs immediately on the calling thread, so both
            // buttons reuse one link.
            completion(inviteUrl)
        } else {
            familyManager.currentChildInfo
        }
    }
}
