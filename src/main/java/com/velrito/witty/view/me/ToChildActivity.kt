/*
 * Collects a four-digit PIN from an on-screen number keyboard and asks the server to switch the
 * account into child mode. Each key press or backspace edits inputNumber, then calls updateText to
 * redraw four dot indicators and enable the confirm button only at exactly four digits. Confirming
 * calls toChildMode. It shows loading, runs switchChildMode in lifecycleScope, then on the main
 * thread either stores the PIN and restarts into ChildActivity or reports the failure.
 */
package com.velrito.witty.view.me

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import com.velrito.witty.R
import com.velrito.witty.common.ext.padding
import com.velrito.witty.common.ext.statusBarHeight
import com.velrito.witty.common.ext.toast
import com.velrito.witty.manager.account.accountManager
import com.velrito.witty.net.http.ApiError
import com.velrito.witty.net.http.switchChildMode
import com.velrito.witty.view.base.BaseActivity
import com.velrito.witty.view.child.ChildActivity
import com.velrito.witty.view.dialog.CustomDialog
import com.velrito.witty.widget.TitleBar
import com.velrito.witty.widget.WittyButton
import com.velrito.witty.widget.WittyNumberKeyboard
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import com.velrito.witty.net.http.ApiHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ToChildActivity : BaseActivity() {

    /**
     * PIN typed so far. Its length stays between 0 and 4 because the keyboard listeners refuse to
     * append past four or delete from empty.
     */
    var inputNumber: String = ""

    companion object {
        fun launch(context: Context) {
            val intent = Intent(context, ToChildActivity::class.java)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_to_child)
        fullscreen(true)
        initView()
        initListener()
    }

    private fun initView() {
        fullscreen(true)
        // Pads the title bar's top by the status bar height so its content sits below the status
        // bar.
        findViewById<TitleBar>(R.id.title_bar).padding(top = statusBarHeight)
    }

    private fun initListener() {
        findViewById<TitleBar>(R.id.title_bar).setLeftClickListener {
            finish()
        }
        findViewById<WittyButton>(R.id.btn_ok).setOnClickListener {
            // Mirrors the button's enabled state, so a click with fewer than four digits does
            // nothing.
            if (inputNumber.length < 4) return@setOnClickListener
            toChildMode()
        }
        // Tapping anywhere on the root layout toggles the keyboard's visibility.
        findViewById<ConstraintLayout>(R.id.rootView).setOnClickListener {
            findViewById<WittyNumberKeyboard>(R.id.number_keyboard).changeShowHide()
        }
        // Appends each key's value as text: "12" plus key 3 becomes "123", and a fifth press is
        // ignored.
        findViewById<WittyNumberKeyboard>(R.id.number_keyboard).inputChangeListener = {
            if (inputNumber.length < 4) {
                inputNumber+=it.toString()
                updateText()
            }
        }
        // Drops the last character, so "123" becomes "12". On empty input nothing changes.
        findViewById<WittyNumberKeyboard>(R.id.number_keyboard).inputBackspaceListener = {
            if (inputNumber.isNotEmpty()) {
                inputNumber=inputNumber.substring(0, inputNumber.length - 1)
                updateText()
            }
        }
    }

    /**
     * Clears all four dots before filling one per digit from the left. With "12", only number_1
     * and number_2 show a dot. The reset matters because backspace shrinks the input.
     */
    private fun updateText() {
        findViewById<ImageView>(R.id.number_1).setImageDrawable(null)
        findViewById<ImageView>(R.id.number_2).setImageDrawable(null)
        findViewById<ImageView>(R.id.number_3).setImageDrawable(null)
        findViewById<ImageView>(R.id.number_4).setImageDrawable(null)
        if (inputNumber.length > 0) {
            findViewById<ImageView>(R.id.number_1).setImageResource(R.drawable.shape_dot_black_5dp)
        }
        if (inputNumber.length >= 2) {
            findViewById<ImageView>(R.id.number_2).setImageResource(R.drawable.shape_dot_black_5dp)
        }
        if (inputNumber.length >= 3) {
            findViewById<ImageView>(R.id.number_3).setImageResource(R.drawable.shape_dot_black_5dp)
        }
        if (inputNumber.length >= 4) {
            findViewById<ImageView>(R.id.number_4).setImageResource(R.drawable.shape_dot_black_5dp)
        }
        val btnConfirm = findViewById<WittyButton>(R.id.btn_ok)
        btnConfirm.isEnabled = inputNumber.length == 4
    }

    private fun toChildMode() {
        showLoading()
        // The callback uses withContext, so views are only touched on the main dispatcher.
        ApiHelper.INSTANCE.switchChildMode(lifecycleScope) { result ->
            withContext(Dispatchers.Main) {
                dismissLoading()
                if (result.isSuccess) {
                    // The PIN is saved only after the server accepts the switch.
                    accountManager.childPassword = inputNumber
                    val intent = Intent(this@ToChildActivity, ChildActivity::class.java)
                    // CLEAR_TASK with NEW_TASK discards the existing back stack, so Back cannot
                    // return to earlier screens.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    startActivity(intent)
                    finish()
                } else {
                    val failure = result.failure
                    // An OCCUPIED error shows a dialog with the failure's localized description.
                    // Any other failure, including a null one, shows a generic toast.
                    if (failure != null && failure.code == ApiError.OCCUPIED.code) {
                        val dialog = CustomDialog(this@ToChildActivity)
                        dialog.setTitle("提示")
                            .setMessage(failure.localizedDescription)
                            .setConfirmListener("我知道了")
                            .show()
                    } else {
                        toast("切换失败")
                    }
                }
            }
        }
    }
}
