/*
 * Binds each order row and builds a nested goods list per row. For an unpaid order still inside
 * its expiry, the status text shows a per-second countdown. Countdowns are kept by status view, so
 * a recycled row cancels its old timer before it binds. release cancels the rest; until it is
 * called, running timers keep ticking.
 */
package com.velrito.witty.view.me.adapter

import android.os.CountDownTimer
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.velrito.witty.R
import com.velrito.witty.common.ext.getTrueTime
import com.velrito.witty.common.ext.toDuration
import com.velrito.witty.common.ext.toTime
import com.velrito.witty.model.wallet.OrderModel
import java.util.Date

/**
 * One order per row: number, status, goods and the action its status allows. An unpaid order
 * counts down to its expiry; release() stops the countdowns.
 */
class OrderAdapter : BaseQuickAdapter<OrderModel, BaseViewHolder>(R.layout.item_order), LoadMoreModule {

    /**
     * Keyed by the status TextView, which recycling reuses, so one row never runs two timers.
     */
    private val timers = HashMap<TextView, CountDownTimer>()

    override fun convert(holder: BaseViewHolder, item: OrderModel) {
        holder.setText(R.id.tv_order_no, "订单号：${item.identifier}")
        holder.setText(R.id.tv_date, item.createdTime.toTime("yyyy.MM.dd HH:mm"))
        holder.setText(R.id.tv_price, "实付：￥${item.price.realPriceYuan()}")

        val goods = holder.getView<RecyclerView>(R.id.recyclerView)
        goods.layoutManager = LinearLayoutManager(context)
        goods.adapter = OrderCourseAdapter().also { it.setList(item.goods) }

        val status = holder.getView<TextView>(R.id.tv_status)
        // Runs before either branch, so a reused view never keeps a stale countdown.
        timers.remove(status)?.cancel()
        // Remaining time measured against getTrueTime's clock. An expiry 15 minutes ahead gives
        // left = 900000 ms, counted down in 1-second ticks.
        val left = item.expiredTime - Date().getTrueTime()
        if (item.status == OrderModel.Status.CREATED && left > 0) {
            timers[status] = object : CountDownTimer(left, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    status.text = "待支付 ${millisUntilFinished.toDuration()}"
                }

                override fun onFinish() {
                    // Only the text changes at zero; the button and other views keep the state
                    // they were bound with.
                    status.text = "已关闭"
                }
            }.start()
        } else {
            status.text = statusDesc(item.status)
        }

        // The button's action follows MyOrderFragment.clickItemButton.
        val button = holder.getView<TextView>(R.id.button)
        val text = when (item.status) {
            0 -> "去支付"
            1, 2, 4 -> "申请退款"
            5, 9 -> "退款进度"
            else -> null
        }
        button.text = text
        button.visibility = if (text == null) View.GONE else View.VISIBLE
        holder.setGone(R.id.tv_refund_info, item.status !in listOf(5, 6, 7, 9))
        holder.setGone(R.id.btn_complaint, item.status == OrderModel.Status.CREATED || item.status == OrderModel.Status.CLOSED)
    }

    fun release() {
        timers.values.forEach { it.cancel() }
        timers.clear()
    }

    /**
     * Unknown status codes show a blank status.
     */
    private fun statusDesc(status: Int) = when (status) {
        0 -> "待支付"
        1, 2, 4 -> "已支付"
        3 -> "已完成"
        5 -> "退款中"
        6 -> "已退款"
        7 -> "退款失败"
        8 -> "已关闭"
        9 -> "退款申请中"
        else -> ""
    }
}
