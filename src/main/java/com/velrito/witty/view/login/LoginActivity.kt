/*
 * Drives a phone-number and SMS-code sign-in screen: the user requests a code, which starts a
 * 60-second resend countdown, then submits phone and code once the agreement checkbox is selected.
 * Text watchers keep the send and login buttons enabled only when their inputs allow it, and the
 * shared timerRunning flag ties the countdown to the send button. The login result picks the
 * route: result 0 registers the phone first, result 1 goes straight on, and either path may first
 * pass through pending family invites. Invites are answered one dialog at a time from inviteQueue,
 * and when the queue is empty the screen opens the main or the registration screen, chosen by
 * skipCreateChild, and finishes.
 */
package com.velrito.witty.view.login

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.SpannableString
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.velrito.witty.R
import com.velrito.witty.common.Event
import com.velrito.witty.common.ext.dip
import com.velrito.witty.common.ext.navigationBarHeight
import com.velrito.witty.common.ext.statusBarHeight
import com.velrito.witty.common.ext.hideKeyboard
import com.velrito.witty.common.ext.isMobile
import com.velrito.witty.common.ext.padding
import com.velrito.witty.common.ext.setClickSpan
import com.velrito.witty.common.ext.toast
import com.velrito.witty.common.util.KeyboardResizeWorkaround
import com.velrito.witty.manager.account.accountManager
import com.velrito.witty.manager.account.familyManager
import com.velrito.witty.model.account.AccountInfo
import com.velrito.witty.model.family.InviteModel
import com.velrito.witty.net.http.ApiHelper
import com.velrito.witty.net.http.sendLoginCode
import com.velrito.witty.view.MainActivity
import com.velrito.witty.view.base.BaseActivity
import com.velrito.witty.view.common.WebViewActivity
import com.velrito.witty.view.dialog.CustomDialog
import com.velrito.witty.widget.MyLinkMovementMethod
import com.velrito.witty.widget.WittyButton
import java.util.ArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus

class LoginActivity : BaseActivity(), View.OnClickListener {

    /**
     * Active resend countdown; null when none is running, and cleared by stopCountdown.
     */
    private var timer: CountDownTimer? = null
    /**
     * True while the countdown runs; checkSendCodeEnable reads it, so the send button stays
     * disabled until onFinish or stopCountdown clears it.
     */
    private var timerRunning = false
    /**
     * Phone saved after a successful login reply, preferring the number the account manager
     * returns; used by register and when opening the registration screen.
     */
    private var registerPhone: String = ""
    /**
     * Invites not yet answered; the first entry is the one on screen, and an entry is removed only
     * after the server accepts the reply.
     */
    private var inviteQueue: ArrayList<InviteModel>? = null
    /**
     * Set when the account already has a family or after an invite is accepted; once invites are
     * done it picks the main screen over the registration screen.
     */
    private var skipCreateChild = false

    companion object {
        private const val EXTRA_TIPS = "extra_tips"

        /**
         * Tips are attached only when non-null, so the tips dialog appears only when a message was
         * passed in.
         */
        fun launch(context: Context, tips: String? = null) {
            val intent = Intent(context, LoginActivity::class.java)
            tips?.let { intent.putExtra(EXTRA_TIPS, it) }
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        KeyboardResizeWorkaround.assistActivity(this)

        fullscreen(true)
        // The back button is pushed down by the status bar height so it sits below the status bar.
        findViewById<ImageView>(R.id.btn_back).padding(top = statusBarHeight)

        // Builds the agreement line from plain text and two clickable spans, each opening its
        // policy page in a web view; the movement method set at the end is what lets the spans
        // respond to taps.
        val tvStatement = findViewById<TextView>(R.id.tv_statement)
        with(tvStatement) {
            append("我已阅读并同意")
            val registerAgreementLink = SpannableString("《示例用户注册协议》")
            registerAgreementLink.setClickSpan(ContextCompat.getColor(this@LoginActivity, R.color.colorTheme), null) {
                WebViewActivity.launch(context, "https://www.policy-host.example/dist/cdn/policy/demo/1.html")
            }
            append(registerAgreementLink)
            append("和")
            val privacyPolicyLink = SpannableString("《示例用户隐私协议》")
            privacyPolicyLink.setClickSpan(ContextCompat.getColor(this@LoginActivity, R.color.colorTheme), null) {
                WebViewActivity.launch(context, "https://www.policy-host.example/dist/cdn/policy/demo/6.html")
            }
            append(privacyPolicyLink)
            movementMethod = MyLinkMovementMethod.INSTANCE
        }

        // Any touch on the background hides the keyboard for both fields; only the result of the
        // second call decides whether the touch is consumed.
        findViewById<ConstraintLayout>(R.id.root).setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                findViewById<EditText>(R.id.et_phone).hideKeyboard()
                return findViewById<EditText>(R.id.et_code).hideKeyboard()
            }
        })

        // Login is enabled only while both fields are non-empty; each watcher checks its own text
        // plus the other field's, so editing either one updates the button.
        findViewById<EditText>(R.id.et_phone).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                findViewById<WittyButton>(R.id.btn_login).isEnabled = !s.isNullOrEmpty() && !findViewById<EditText>(R.id.et_code).text.isNullOrEmpty()
            }
        })

        findViewById<EditText>(R.id.et_code).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                findViewById<WittyButton>(R.id.btn_login).isEnabled = !findViewById<EditText>(R.id.et_phone).text.isNullOrEmpty() && !s.isNullOrEmpty()
            }
        })

        findViewById<ImageView>(R.id.btn_back).setOnClickListener(this)
        findViewById<WittyButton>(R.id.btn_send).setOnClickListener(this)
        findViewById<WittyButton>(R.id.btn_login).setOnClickListener(this)
        findViewById<View>(R.id.iv_statement).setOnClickListener(this)

        // Re-evaluates the send button on every edit of the phone field.
        findViewById<EditText>(R.id.et_phone).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                checkSendCodeEnable()
            }
        })

        // Posted so it runs after layout, when bottom values are real. Example: root bottom 2000,
        // login bottom 1400, navigation bar 120 and 28dp as 84 at 3x density give a top margin of
        // 396.
        findViewById<ConstraintLayout>(R.id.root).post {
            // Place the login hint in the space left below the login button
            val height = this@LoginActivity.findViewById<ConstraintLayout>(R.id.root).bottom -
                this@LoginActivity.findViewById<View>(R.id.btn_login).bottom -
                navigationBarHeight - dip(28)
            // Assigning layoutParams back is what requests a new layout; changing the margin alone
            // would not.
            this@LoginActivity.findViewById<View>(R.id.login_hint).layoutParams.apply {
                this as ViewGroup.MarginLayoutParams
                topMargin = height
                findViewById<View>(R.id.login_hint).layoutParams = this
            }
            val extraTips = intent.getStringExtra(EXTRA_TIPS)
            extraTips?.let { tips ->
                CustomDialog(this, false)
                    .setTitle("提示")
                    .setMessage(tips)
                    .setConfirmListener("确定")
                    .show()
            }
        }
    }

    /**
     * When the activity receives a new intent, its tips, if any, are shown in the same dialog as
     * in onCreate.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        intent?.let {
            val tips = it.getStringExtra(EXTRA_TIPS)
            tips?.let { tipMessage ->
                CustomDialog(this, false)
                    .setTitle("提示")
                    .setMessage(tipMessage)
                    .setConfirmListener("确定")
                    .show()
            }
        }
    }

    /**
     * Leaving posts a sticky logout event, so subscribers that register later still receive it,
     * then opens the main screen in its logged-out form.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        EventBus.getDefault().postSticky(Event("event_logout"))
        MainActivity.launchUnLogin(this)
    }

    /**
     * Cancelling the timer here keeps onTick and onFinish from touching the views of a destroyed
     * activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        stopCountdown()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_back -> onBackPressed()
            R.id.btn_send -> {
                // The countdown starts only after the server confirms the code was sent; a failure
                // shows the server's description or a fallback text.
                sendCode { success, error ->
                    if (success) {
                        toast("验证码已发送成功")
                        startCountdown()
                    } else {
                        toast(error ?: "获取验证码失败")
                    }
                }
            }

            R.id.btn_login -> {
                findViewById<EditText>(R.id.et_phone).hideKeyboard()
                findViewById<EditText>(R.id.et_code).hideKeyboard()

                // Validation failures and server errors both arrive as result -1 with a message,
                // so they end in the toast branch of handleLoginResult.
                login { result, invites, message ->
                    handleLoginResult(result, invites, message)
                }
            }
            R.id.iv_statement -> {
                // The checkbox state lives in the view's selected flag, which login checks before
                // anything else.
                findViewById<View>(R.id.iv_statement).isSelected = !findViewById<View>(R.id.iv_statement).isSelected
            }
        }
    }

    /**
     * Needs no running countdown and exactly 11 characters; 10 digits, or 11 while the timer runs,
     * keep it disabled. The number format itself is checked later in sendCode.
     */
    private fun checkSendCodeEnable() {
        findViewById<WittyButton>(R.id.btn_send).isEnabled = !timerRunning && findViewById<EditText>(R.id.et_phone).length() == 11
    }

    /**
     * A badly formatted number is reported through completion with no request; otherwise loading
     * is shown, and the result callback switches to the main thread to hide it and report success
     * plus the failure's description.
     */
    private fun sendCode(completion: (success: Boolean, errorMessage: String?) -> Unit) {
        val phone = findViewById<EditText>(R.id.et_phone).text?.trim()?.toString()
        if (phone != null && !phone.isMobile()) {
            completion(false, "号码格式有误")
            return
        }

        showLoading()
        lifecycleScope.launch {
            ApiHelper.INSTANCE.sendLoginCode(lifecycleScope, phone!!) { result ->
                withContext(Dispatchers.Main) {
                    dismissLoading()
                    completion(result.isSuccess, result.failure?.localizedDescription)
                }
            }
        }
    }

    /**
     * Checks run in order: agreement, phone non-empty and in mobile format, code non-empty; the
     * first failure reports -1 and stops before any request.
     */
    private fun login(completion: (result: Int, invites: List<InviteModel>?, message: String?) -> Unit) {
        if (!findViewById<View>(R.id.iv_statement).isSelected) {
            completion(-1, null, "请同意并勾选“用户协议”和“隐私政策”")
            return
        }

        val phone = findViewById<EditText>(R.id.et_phone).text?.trim()?.toString()
        if (phone.isNullOrEmpty()) {
            completion(-1, null, "无效的手机号")
            return
        }
        if (!phone.isMobile()) {
            completion(-1, null, "无效的手机号")
            return
        }

        val code = findViewById<EditText>(R.id.et_code).text?.trim()?.toString()
        if (code.isNullOrEmpty()) {
            completion(-1, null, "无效的验证码")
            return
        }
        showLoading()
        accountManager.login(lifecycleScope, phone, code, null) { result, _phone, invites, message ->
            dismissLoading()
            // Any non-null message, even an empty one, counts as failure, and an empty one is
            // replaced by fallback text; only a null message passes the result and invites on.
            message?.let {
                completion(-1, null, it.ifEmpty { "登录失败" })
            } ?: run {
                registerPhone = _phone ?: phone
                completion(result, invites, null)
            }
        }
    }

    /**
     * Registers with a default avatar; on success, pending invites take priority, and the
     * registration screen then opens only after the dialogs and only if skipCreateChild stays
     * false.
     */
    private fun register(phone: String) {
        if (phone.isNullOrEmpty()) {
            toast("无效的手机号")
            return
        }
        if (!phone.isMobile()) {
            toast( "无效的手机号")
            return
        }

        showLoading()

        val info = AccountInfo()
        info.avatar = "http://upload2.files-host.example/filesystem/607503f45c43eb38b909a891"
        accountManager.register(lifecycleScope, phone, info) { success, invites, message ->
            dismissLoading()
            if (success) {
                if (!invites.isNullOrEmpty()) {
                    handleInvites(invites)
                } else {
                    RegisterActivity.launch(this, phone)
                    finish()
                }
            } else {
                toast( message ?: "注册失败")
            }
        }
    }

    private fun handleLoginResult(result: Int, invites: List<InviteModel>?, message: String?) {
        // 0 means the phone must be registered first, 1 means login is complete, and any other
        // value, including -1 from validation, shows the message.
        when (result) {
            0 -> {
                register(registerPhone)
            }
            1 -> {
                // Worked out before choosing a destination; accepting an invite later may still
                // set it to true.
                skipCreateChild = accountManager.hasAccount && familyManager.hasFamily
                if (invites.isNullOrEmpty()) {
                    if (skipCreateChild) {
                        MainActivity.launch(this)
                    } else {
                        RegisterActivity.launch(this, registerPhone)
                    }
                    finish()
                } else {
                    handleInvites(invites)
                }
            }
            else -> {
                toast(message ?: "登录失败")
            }
        }
    }

    /**
     * Any earlier timer is stopped first so two never run at once. It ticks each second for 60
     * seconds, and the label shows whole seconds left, e.g. 59500 ms shows 59 by integer division.
     */
    private fun startCountdown() {
        stopCountdown()
        timer = object : CountDownTimer(60 * 1000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                val btn = findViewById<WittyButton>(R.id.btn_send)
                btn?.text = "重新获取${millisUntilFinished / 1000}s"
            }

            // Clearing the flag and rechecking re-enables the send button only if the phone field
            // still holds 11 characters.
            override fun onFinish() {
                timerRunning = false
                findViewById<WittyButton>(R.id.btn_send).text = "获取验证码"
                checkSendCodeEnable()
            }
        }
        timer?.start()
        // Setting the flag before the recheck is what disables the send button at once.
        timerRunning = true
        checkSendCodeEnable()
    }

    /**
     * Also called by startCountdown, so it must leave the state ready for a new timer.
     */
    private fun stopCountdown() {
        timer?.cancel()
        timer = null
        timerRunning = false
    }

    /**
     * Null or empty input does nothing, so no dialog and no navigation follow. Otherwise the
     * invites are copied into a new queue, replacing any earlier one, and the first is shown.
     */
    private fun handleInvites(invites: List<InviteModel>?) {
        if (invites.isNullOrEmpty()) {
            return
        }

        inviteQueue = ArrayList()
        inviteQueue?.addAll(invites)

        val invite = inviteQueue?.firstOrNull()
        invite?.let { showInviteDialog(it) }
    }

    /**
     * Accept replies 1 and sets skipCreateChild; reject replies -1. The dialog is dismissed in
     * code only after a successful reply; on failure a toast is shown and the dialog stays open
     * for a retry.
     */
    private fun showInviteDialog(invite: InviteModel) {
        val dialog = CustomDialog(this, false)
            .setTitle("提示")
            .setMessage("${invite.senderName}邀请你加入TA的亲友团")
            .setConfirmListener("接受", false) {
                showLoading()
                familyManager.replyInvite(lifecycleScope, invite, 1) { success, message ->
                    dismissLoading()
                    if (success) {
                        skipCreateChild = true
                        toast("您已加入成功亲友团")
                        // Removing before dismissing matters: the dismiss listener reads the first
                        // queue entry, and without this the same invite would be shown again.
                        inviteQueue?.remove(invite)
                        it.dismiss()
                    } else {
                        toast(message ?: "操作失败，请重试")
                    }
                }
            }.setCancelListener("拒绝", false) {
                showLoading()
                familyManager.replyInvite(lifecycleScope, invite, -1) { success, message ->
                    dismissLoading()
                    if (success) {
                        inviteQueue?.remove(invite)
                        it.dismiss()
                    } else {
                        toast(message ?: "操作失败，请重试")
                    }
                }
            }
        // Show the next pending invite, or leave once all are answered
        dialog.setOnDismissListener {
            // Each dismissal either chains the next invite's dialog or, with the queue empty,
            // navigates once and finishes.
            val tempInvite = inviteQueue?.firstOrNull()
            if (tempInvite != null) {
                showInviteDialog(tempInvite)
            } else {
                if (skipCreateChild) {
                    MainActivity.launch(this)
                } else {
                    RegisterActivity.launch(this, registerPhone)
                }
                finish()
            }
        }
        dialog.show()
    }

}
