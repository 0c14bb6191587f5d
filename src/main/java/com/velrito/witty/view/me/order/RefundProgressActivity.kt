/*
 * Shows how far an order's refund has progressed, using an order passed through a static field
 * that `launch` sets before starting the activity. `initView` fills in the apply date and the
 * refunded amount, then maps the order status to a step count. `initStatusProgress` colors that
 * many of three step icons and the connecting lines between them, and status 6 alone shows the
 * success layout.
 */
package com.velrito.witty.view.me.order

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.velrito.witty.R
import com.velrito.witty.common.ext.gone
import com.velrito.witty.common.ext.toTime
import com.velrito.witty.common.ext.visible
import com.velrito.witty.model.wallet.OrderModel
import com.velrito.witty.view.base.BaseActivity
import com.velrito.witty.widget.TitleBar
import com.velrito.witty.widget.WittyImageView
import com.velrito.witty.widget.WittyLayout

/**
 * @Description 退款进度
 */
class RefundProgressActivity : BaseActivity() {

    companion object {
        private var order: OrderModel? = null
        fun launch(context: Context, orderModel: OrderModel) {
            order = orderModel
            val intent = Intent(context, RefundProgressActivity::class.java)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_refund_progress)
        initView()
        initListener()
    }

    private fun initView() {
        // If no order is held, the date, amount and progress views keep their layout defaults.
        order?.let {
            findViewById<TextView>(R.id.tv_commit_date).text = "申请日期："+ it.applyRefundTime.toTime("yyyy.MM.dd HH:mm")
            findViewById<TextView>(R.id.tv_reason).text = "已原路退回金额：￥"+ it.price.realPriceYuan()
            // Status 6 highlights all three steps, status 5 highlights two, and any other status
            // highlights none.
            when(it.status) {
                6 -> {
                    initStatusProgress(3)
                    findViewById<WittyLayout>(R.id.layout_success).visible()
                }
                5 -> {
                    initStatusProgress(2)
                    findViewById<WittyLayout>(R.id.layout_success).gone()
                }
                else -> {
                    initStatusProgress(0)
                    findViewById<WittyLayout>(R.id.layout_success).gone()
                }
            }
        }
    }

    private fun initListener() {
        findViewById<TitleBar>(R.id.title_bar).setLeftClickListener {
            finish()
        }
    }

    private fun initStatusProgress(progress: Int) {
        val ivs = arrayListOf(
            findViewById<WittyImageView>(R.id.iv_progress_1),
            findViewById<WittyImageView>(R.id.iv_progress_2),
            findViewById<WittyImageView>(R.id.iv_progress_3))

        val lines = arrayListOf(findViewById<View>(R.id.line_1),
            findViewById<View>(R.id.line_2))

        val colorTheme = ContextCompat.getColor(this, R.color.colorTheme)
        val colorDivider = ContextCompat.getColor(this, R.color.colorDivider)

        ivs.forEachIndexed { index, iv ->
            iv.setTTBackgroundColor(if (index < progress) colorTheme else colorDivider)
        }

        lines.forEachIndexed { index, v ->
            v.setBackgroundColor(if (index < progress-1) colorTheme else colorDivider)
        }
    }
}
