/*
 * Sets up the cash screen: onCreate loads the layout, then initView makes the card button show a
 * toast, then initListener runs.
 */
package com.velrito.witty.view.me

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.velrito.witty.R
import com.velrito.witty.common.ext.toast
import com.velrito.witty.view.base.BaseActivity
import kotlinx.android.synthetic.main.activity_cash.*

class CashActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cash)
        initView()
        initListener()
    }

    private fun initView() {
        btn_select_card.setOnClickListener {
            toast("银行卡")
        }
        btn_ok.setOnClickListener {

        }
    }

    private fun initListener() {

    }

    companion object {

        /**
         * Starts this screen from any Context with no extras.
         */
        fun launch(context: Context) {
            val intent = Intent(context, CashActivity::class.java)
            context.startActivity(intent)
        }
    }
}
