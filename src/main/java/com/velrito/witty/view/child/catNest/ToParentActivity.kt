/*
 * Collects a four-digit code from a custom number keyboard, shows one filled dot per digit, and
 * compares the code with the child password held by accountManager. On a match it calls the
 * parent-mode switch API behind a loading indicator. Success clears the stored child password and
 * restarts MainActivity in a fresh task, while failure shows a toast. inputNumber is the only
 * state: the keyboard listeners and the OK button all change it, and each change is followed by
 * updateUI so the dots stay in step.
 */
package com.velrito.witty.view.child.catNest

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import com.velrito.witty.R
import com.velrito.witty.common.ext.getStatusBarHeight
import com.velrito.witty.common.ext.padding
import com.velrito.witty.common.ext.toast
import com.velrito.witty.manager.account.accountManager
import com.velrito.witty.net.http.ApiHelper
import com.velrito.witty.net.http.switchParentMode
import com.velrito.witty.view.MainActivity
import com.velrito.witty.view.base.BaseActivity
import com.velrito.witty.view.child.click
import com.velrito.witty.view.dialog.TelDialog
import com.velrito.witty.widget.FontTextView
import com.velrito.witty.widget.TitleBar
import com.velrito.witty.widget.WittyNumberKeyboardChild
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ToParentActivity: BaseActivity() {

    companion object {
        fun launch(context: Context) {
            context.startActivity(Intent(context, ToParentActivity::class.java))
        }
    }

    /**
     * Digits typed so far, kept to at most four by the input listener; updateUI reads its length
     * to decide how many dots to fill.
     */
    private var inputNumber = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_to_parent)
        initView()
        initListener()
    }

    private fun initView() {
        fullscreen(false)

        findViewById<TitleBar>(R.id.title_bar).apply {
            padding(top = getStatusBarHeight())
        }
    }

    private fun initListener() {
        findViewById<TitleBar>(R.id.title_bar).setLeftClickListener {
            finish()
        }

        findViewById<FontTextView>(R.id.btn_ok).click {
            // With fewer than four digits the button does nothing and shows no error.
            if (inputNumber.length < 4) {
                return@click
            }

            if (inputNumber != accountManager.childPassword) {
                toast("密码错误")
                // A wrong code clears the whole entry, so the user starts again from the first
                // dot.
                inputNumber = ""
                updateUI()
            } else {
                toParentMode()
            }
        }

        // Tapping anywhere on the root layout toggles whether the keyboard is shown or hidden.
        findViewById<ConstraintLayout>(R.id.rootView).setOnClickListener {
            findViewById<WittyNumberKeyboardChild>(R.id.number_keyboard).changeShowHide()
        }
        findViewById<WittyNumberKeyboardChild>(R.id.number_keyboard).inputChangeListener = {
            if (inputNumber.length < 4) {
                // Presses after the fourth digit are ignored: "123" plus 4 gives "1234", and a
                // following 5 leaves it as "1234".
                inputNumber += it.toString()
                updateUI()
            }
        }
        findViewById<WittyNumberKeyboardChild>(R.id.number_keyboard).inputBackspaceListener = {
            if (inputNumber.isNotEmpty()) {
                // Drops the last digit, so "123" becomes "12"; on an empty entry nothing happens.
                inputNumber = inputNumber.substring(0, inputNumber.length - 1)
                updateUI()
            }
        }
        findViewById<FontTextView>(R.id.tv_forget_password).setOnClickListener {
            TelDialog(this,"400-000-0000").show()
        }
    }

    /**
     * Clears all four dots first and then fills one per digit, so with two digits only number_1
     * and number_2 show a dot.
     */
    private fun updateUI() {
        findViewById<ImageView>(R.id.number_1).setImageDrawable(null)
        findViewById<ImageView>(R.id.number_2).setImageDrawable(null)
        findViewById<ImageView>(R.id.number_3).setImageDrawable(null)
        findViewById<ImageView>(R.id.number_4).setImageDrawable(null)
        if (inputNumber.isNotEmpty()) {
            findViewById<ImageView>(R.id.number_1).setImageResource(R.drawable.shape_dot_white_5dp)
        }
        if (inputNumber.length >= 2) {
            findViewById<ImageView>(R.id.number_2).setImageResource(R.drawable.shape_dot_white_5dp)
        }
        if (inputNumber.length >= 3) {
            findViewById<ImageView>(R.id.number_3).setImageResource(R.drawable.shape_dot_white_5dp)
        }
        if (inputNumber.length >= 4) {
            findViewById<ImageView>(R.id.number_4).setImageResource(R.drawable.shape_dot_white_5dp)
        }
    }

    private fun toParentMode() {
        showLoading()
        ApiHelper.INSTANCE.switchParentMode(lifecycleScope) {
            // The result is handled on the main dispatcher because it dismisses the loading
            // indicator, updates views and starts an activity.
            withContext(Dispatchers.Main) {
                dismissLoading()
                if (it.isSuccess()) {
                    // The password is cleared only after a successful switch, so a failed call
                    // leaves child mode locked.
                    accountManager.childPassword = null

                    val intent = Intent(this@ToParentActivity, MainActivity::class.java)
                    // NEW_TASK together with CLEAR_TASK removes the existing back stack, so Back
                    // cannot return to the child screens.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    startActivity(intent)
                    finish()
                } else {
                    // Uses a fixed message when the failure is null or has no description.
                    toast(it.failure?.localizedDescription ?: "切换失败")
                }
            }
        }
    }
}
