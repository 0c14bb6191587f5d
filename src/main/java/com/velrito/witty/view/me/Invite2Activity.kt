/*
 * Screen that invites a relative, by phone number, to follow the current child. The role type and
 * name come from saved state first, then from the launch intent. They are written back in
 * onSaveInstanceState, so a recreated screen keeps them. The invite button unlocks once the field
 * holds exactly 11 characters. A tap validates the number and sends it with the role through
 * familyManager.invite. On success, a dialog offers to share the returned invite link to WeChat
 * through ShareTools.
 */
package com.velrito.witty.view.me

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View

import androidx.lifecycle.lifecycleScope

import com.velrito.witty.R
import com.velrito.witty.common.ext.isMobile
import com.velrito.witty.common.ext.toast
import com.velrito.witty.common.share.SharePlatform
import com.velrito.witty.common.share.ShareTools
import com.velrito.witty.manager.account.accountManager
import com.velrito.witty.manager.account.familyManager
import com.velrito.witty.model.family.MemberInfo
import com.velrito.witty.view.base.BaseActivity
import com.velrito.witty.view.dialog.CustomDialog
import kotlinx.android.synthetic.main.activity_invite2.*

class Invite2Activity : BaseActivity(), View.OnClickListener {

    companion object {
        private const val EXTRA_ROLE_TYPE = "extra_role_type"
        private const val EXTRA_ROLE_NAME = "extra_role_name"

        /**
         * Passing a null roleName lets onCreate derive the name from roleType.
         */
        fun launch(context: Context, roleType: Int, roleName: String? = null) {
            val intent = Intent(context, Invite2Activity::class.java)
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

        setContentView(R.layout.activity_invite2)

        // getInt returns a non-null Int (0 when the key is absent), so the intent extra is read
        // only when there is no saved bundle.
        roleType = savedInstanceState?.getInt(EXTRA_ROLE_TYPE) ?: intent.getIntExtra(EXTRA_ROLE_TYPE, 0)
        // Fallback order is saved name, then intent extra, then MemberInfo.Role.name(roleType),
        // then an empty string; for example, a launch with roleName null gets the role's own name.
        roleName = savedInstanceState?.getString(EXTRA_ROLE_NAME) ?: intent.getStringExtra(EXTRA_ROLE_NAME)
                ?: MemberInfo.Role.name(roleType) ?: ""

        initView()

        title_bar.setLeftClickListener(this)
        btn_phone_invite.setOnClickListener(this)

        ev_phone.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // This counts characters only; the real format check is isMobile in onClick. A
                // null Editable turns into the four-letter "null", so the button stays disabled.
                btn_phone_invite.isEnabled = s.toString().length == 11
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { }
        })
    }

    private fun initView() {
        tv_description.text = "邀请亲友一起关注${familyManager.currentChildInfo?.name ?: ""}的作品吧。"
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
            R.id.btn_phone_invite -> {
                // 手机号邀请
                val phone = ev_phone.text?.trim()?.toString()
                // trim drops surrounding spaces before the check, so " 13800000000 " is tested as
                // 11 digits.
                if (phone != null && !phone.isMobile()) {
                    toast("无效的手机号")
                    return
                }
                val currentPhone = accountManager.currentAccount?.phone
                // Compared against the logged-in account's phone so a user cannot invite their own
                // number.
                if (phone == currentPhone) {
                    toast("不能邀请自己哦")
                    return
                }
                // The callback runs only when the server returned a model, carrying the link built
                // from its id.
                invite(phone!!) { url ->
                    CustomDialog(this, true).setTitle("提示")
                        .setMessage("恭喜您邀请成功")
                        .setCancelListener("取消", true) {
                            // Declining to notify anyone closes the screen, since the invite has
                            // already been created.
                            finish()
                        }
                        .setConfirmListener("通知亲友") {
                            // Keeps the link that was just shared on this screen instance.
                            inviteUrl = url
                            sharedTools.share(url, "我用口才喵记录${familyManager.currentChildInfo?.name}的学习成长，快来关注吧！",
                                "关注后就能看到${familyManager.currentChildInfo?.name}的所有学习成长记录啦！",
                                null, SharePlatform.WECHAT)
                        }.show()
                }
            }
        }
    }

    // Returns without showing the loading indicator when there is no current child. Otherwise the
    // loading indicator is dismissed in the callback on both outcomes. A missing error message
    // falls back to a generic failure toast.
    private fun invite(phone: String, completion: (url: String) -> Unit) {
        val currentChild = familyManager.currentChild ?: return
        showLoading()
        familyManager.invite(lifecycleScope, currentChild, roleType, roleName, phone) { success, model, errorMsg ->
            dismissLoading()
            if (model != null) {
                completion("https://www.app.example/static/vue-invite/#/?inviteId=${model.id}")
            } else {
                toast(errorMsg ?: "邀请失败")
            }
        }
    }
}
