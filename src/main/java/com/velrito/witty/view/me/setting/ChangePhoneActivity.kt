/*
 * Runs a two-step phone number change, where the active step is read from whether wl_input_phone
 * is visible rather than kept in a field. In step one, a code is sent to the account's current
 * phone, and tapping Next stores the typed code in oldCode and reveals the new-number input. In
 * step two, a code is sent to the entered number, and Next passes the new phone, oldCode and the
 * new code to accountManager.changePhone; a failure calls reset to return to step one. One
 * CountDownTimer drives the 60-second resend lockout on btn_get.
 */
package com.velrito.witty.view.me.setting

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.velrito.witty.R
import com.velrito.witty.common.ext.gone
import com.velrito.witty.common.ext.isMobile
import com.velrito.witty.common.ext.toast
import com.velrito.witty.common.ext.visible
import com.velrito.witty.manager.account.accountManager
import com.velrito.witty.manager.account.changePhone
import com.velrito.witty.net.http.ApiHelper
import com.velrito.witty.net.http.sendChangePhoneCode
import com.velrito.witty.view.base.BaseActivity
import com.velrito.witty.widget.TitleBar
import com.velrito.witty.widget.WittyButton
import com.velrito.witty.widget.WittyLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ChangePhoneActivity : BaseActivity() {

    /**
     * Holds at most one running countdown; stopCountdown cancels it and nulls it before any
     * replacement.
     */
    private var timer: CountDownTimer? = null
    /**
     * Code for the old phone, captured at the end of step one and sent with the step-two
     * submission; reset empties it.
     */
    private var oldCode: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_phone)
        initView()
        initListener()
    }

    private fun initView() {
        val phone = accountManager.currentAccount?.phone ?: ""
        // Only numbers longer than 6 characters are shown, with the middle digits masked
        val maskedPhone = if (phone.length > 6) {
            // An 11-digit number such as 13812345678 becomes 138****5678; a 7-character number
            // also works, since end index 7 equals its length.
            phone.replaceRange(3, 7, "****")
        } else {
            ""
        }
        findViewById<TextView>(R.id.tv_phone).text = "验证码将发送到原手机号 $maskedPhone"
    }

    private fun initListener() {
        findViewById<TitleBar>(R.id.title_bar).setLeftClickListener { finish() }

        findViewById<WittyButton>(R.id.btn_get).setOnClickListener { sendCode() }

        findViewById<WittyButton>(R.id.btn_next).setOnClickListener {
            // The visibility check decides whether this tap submits the change or only moves from
            // step one to step two.
            val second = findViewById<WittyLayout>(R.id.wl_input_phone).visibility == View.VISIBLE

            if (second) {
                val newPhone = findViewById<EditText>(R.id.et_phone).text?.trim().toString()
                if (!newPhone.isMobile()) {
                    toast("号码格式有误")
                    return@setOnClickListener
                }
                val newCode = findViewById<EditText>(R.id.et_code).text?.trim().toString()
                accountManager.changePhone(lifecycleScope, newPhone, oldCode, newCode) { success, message ->
                    if (success) {
                        toast("更换手机号成功")
                        finish()
                    } else {
                        toast(message ?: "更换手机号失败")
                        // After a failed change the user is back at step one, so both codes must
                        // be requested and entered again.
                        reset()
                    }
                }
            } else {
                // Read before et_code is cleared below, otherwise the old code would be lost.
                oldCode = findViewById<EditText>(R.id.et_code).text?.trim().toString()
                findViewById<WittyLayout>(R.id.wl_input_phone).visible()
                stopCountdown()
                findViewById<WittyButton>(R.id.btn_get).text = "获取"
                findViewById<WittyButton>(R.id.btn_get).isEnabled = true
                findViewById<WittyButton>(R.id.btn_next).text = "完成更换"
                // Stays disabled until the text watchers see both the new phone and the new code
                // filled in.
                findViewById<WittyButton>(R.id.btn_next).isEnabled = false
                // Clearing fires the et_code watcher with the layout already visible, so it
                // re-applies the two-field rule and keeps Next disabled.
                findViewById<EditText>(R.id.et_code).text.clear()
            }
        }

        findViewById<EditText>(R.id.et_code).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Step one needs only a code to enable Next, while step two also needs the new phone.
            override fun afterTextChanged(s: Editable?) {
                val second = findViewById<WittyLayout>(R.id.wl_input_phone).visibility == View.VISIBLE
                if (second) {
                    findViewById<WittyButton>(R.id.btn_next).isEnabled =
                        !findViewById<EditText>(R.id.et_code).text.isNullOrEmpty() &&
                                !findViewById<EditText>(R.id.et_phone).text.isNullOrEmpty()
                } else {
                    findViewById<WittyButton>(R.id.btn_next).isEnabled =
                        !findViewById<EditText>(R.id.et_code).text.isNullOrEmpty()
                }
            }
        })

        findViewById<EditText>(R.id.et_phone).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // This always needs both fields; in step one et_phone is hidden and empty, so
                // edits there leave Next disabled.
                findViewById<WittyButton>(R.id.btn_next).isEnabled =
                    !findViewById<EditText>(R.id.et_code).text.isNullOrEmpty() &&
                            !findViewById<EditText>(R.id.et_phone).text.isNullOrEmpty()
            }
        })
    }

    private fun sendCode() {
        val second = findViewById<WittyLayout>(R.id.wl_input_phone).visibility == View.VISIBLE
        val phone: String? = if (second) {
            val inputPhone = findViewById<EditText>(R.id.et_phone).text?.trim().toString()
            if (!inputPhone.isMobile()) {
                toast("号码格式有误")
                return
            }
            inputPhone
        } else {
            accountManager.currentAccount?.phone
        }
        // With no phone on the current account, nothing is sent and no message is shown.
        if (phone.isNullOrEmpty()) return

        ApiHelper.INSTANCE.sendChangePhoneCode(lifecycleScope, phone) { result ->
            withContext(Dispatchers.Main) {
                if (result.isSuccess) {
                    toast("验证码已发送成功")
                    startCountdown()
                } else {
                    toast(result.failure?.localizedDescription ?: "验证码发送失败，请重试")
                }
            }
        }
    }

    private fun reset() {
        findViewById<WittyLayout>(R.id.wl_input_phone).gone()
        findViewById<EditText>(R.id.et_phone).text.clear()
        findViewById<EditText>(R.id.et_code).text.clear()
        oldCode = ""
        stopCountdown()
        findViewById<WittyButton>(R.id.btn_get).isEnabled = true
        findViewById<WittyButton>(R.id.btn_get).text = "获取"
        findViewById<WittyButton>(R.id.btn_next).text = "下一步"
    }

    private fun startCountdown() {
        // Cancels any earlier timer, so a second successful send restarts the lockout rather than
        // running two countdowns.
        stopCountdown()
        findViewById<WittyButton>(R.id.btn_get).isEnabled = false

        // Counts 60 seconds in 1-second steps; a tick at 59 999 ms shows "59s" because the
        // division truncates.
        timer = object : CountDownTimer(60_000L, 1_000L) {
            override fun onTick(millisUntilFinished: Long) {
                findViewById<WittyButton>(R.id.btn_get)?.text = "${millisUntilFinished / 1000}s"
            }
            // When the countdown ends, the button is enabled again with a resend label.
            override fun onFinish() {
                findViewById<WittyButton>(R.id.btn_get).isEnabled = true
                findViewById<WittyButton>(R.id.btn_get).text = "重新获取"
            }
        }
        timer?.start()
    }

    private fun stopCountdown() {
        timer?.cancel()
        timer = null
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels the countdown so its ticks stop updating views after the activity is destroyed.
        stopCountdown()
    }

    companion object {
        /**
         * Starts the screen with an explicit intent and no extras; all state is loaded from
         * accountManager in onCreate.
         */
        fun launch(context: Context) {
            context.startActivity(Intent(context, ChangePhoneActivity::class.java))
        }
    }
}
