/*
 * Shows a form for requesting a refund on one order and sends it to the server. launch() stores
 * the order in a companion field before starting the activity; initView() reads it to fill the
 * header, and onDestroy() clears it. TypeAdapter lists the refund type codes in a two-column grid
 * with the first code preselected. The commit button is enabled only while a type is selected and
 * the text is not blank. submit() checks both again, sends the order id and trimmed text, then
 * finishes and posts EventBus events on success.
 */
package com.velrito.witty.view.me.order

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.velrito.witty.R
import com.velrito.witty.common.Event
import com.velrito.witty.common.ext.toTime
import com.velrito.witty.common.ext.toast
import com.velrito.witty.model.wallet.OrderModel
import com.velrito.witty.net.http.ApiHelper
import com.velrito.witty.net.http.refundOrder
import com.velrito.witty.view.base.BaseActivity
import com.velrito.witty.widget.TitleBar
import com.velrito.witty.widget.WittyButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus

class ApplyRefundActivity : BaseActivity() {

    companion object {

        /**
         * The order is passed through this field, not Intent extras, and is shared by every
         * instance. It stays null if the screen is opened without launch() or after any instance
         * is destroyed; then the title shows its fallback and submit() does nothing.
         */
        private var order: OrderModel? = null
        /**
         * The field is assigned before startActivity, so it is already set when onCreate runs.
         */
        fun launch(context: Context, orderModel: OrderModel) {
            order = orderModel
            with(context) {
                startActivity(Intent(this, ApplyRefundActivity::class.java))
            }
        }
    }

    private val adapter by lazy { TypeAdapter() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.activity_apply_refund)
        initView()
        initListener()
    }

    override fun onDestroy() {
        super.onDestroy()
        order = null
    }

    private fun initView() {

        // Each safe call falls through to the fallback title when the order, its first goods
        // entry, its course or the name is missing, or when goods is empty.
        val course = order?.goods?.firstOrNull()?.course?.name
        findViewById<TextView>(R.id.tv_title).text = course ?: "未知"

        findViewById<TextView>(R.id.tv_buy_date).text =
            "支付时间：" + (order?.createdTime?.toTime("yyyy.MM.dd HH:mm"))

        // Both scroll directions are disabled, so the grid never scrolls itself and lays out two
        // items per row.
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
            object : GridLayoutManager(this, 2) {
                override fun canScrollVertically() = false
                override fun canScrollHorizontally() = false
            }
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        // With no item animator, the full rebinds from onSelect redraw without change animations.
        findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = null

        // The first refund type is preselected
        OrderModel.ComplaintType.refund().firstOrNull()?.let { adapter.selectList.add(it) }
        // The selection is seeded before setList, so the first bind already shows the first radio
        // selected.
        adapter.setList(OrderModel.ComplaintType.refund())
    }

    private fun initListener() {
        findViewById<TitleBar>(R.id.title_bar).setLeftClickListener {
            finish()
        }

        findViewById<WittyButton>(R.id.btn_commit).setOnClickListener {
            submit()
        }

        findViewById<EditText>(R.id.et_content).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                checkBtnEnable()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
    }

    /**
     * This runs only after text edits; toggling a type does not call it, so submit() repeats both
     * checks.
     */
    private fun checkBtnEnable() {
        findViewById<WittyButton>(R.id.btn_commit).isEnabled =
            adapter.selectList.size > 0 && findViewById<EditText>(R.id.et_content).text.toString().trim().length > 0
    }

    private fun submit() {
        val content = findViewById<EditText>(R.id.et_content).text.toString().trim()
        val types = adapter.selectList
        if (types.isEmpty()) {
            this.toast("请选择申请类型")
            return
        }

        if (content.isEmpty()) {
            this.toast("内容不能为空")
            return
        }

        // With no order, no request is sent and no loading or toast is shown.
        order?.let { o ->
            showLoading()
            ApiHelper.INSTANCE.refundOrder(lifecycleScope, o.id, content) {
                // The response callback switches to the main thread before touching views.
                withContext(Dispatchers.Main) {
                    dismissLoading()
                    if (it.isSuccess) {
                        this@ApplyRefundActivity.toast("提交成功")
                        this@ApplyRefundActivity.finish()
                        // The events are posted after finish(), so other EventBus subscribers can
                        // react once this screen closes.
                        EventBus.getDefault().post(Event("event_index_changed", "4"))
                        EventBus.getDefault().post(Event("event_order_apply_refund_success"))
                    } else {
                        this@ApplyRefundActivity.toast(it.failure?.localizedDescription ?: "提交失败")
                    }
                }
            }
        }
    }

    /**
     * Items are Int type codes, and selectList holds the chosen codes. Tapping a row toggles its
     * code, so several types can be selected at once.
     */
    inner class TypeAdapter :
        BaseQuickAdapter<Int, BaseViewHolder>(R.layout.item_order_complaint_type) {
        val selectList = ArrayList<Int>()
        override fun convert(holder: BaseViewHolder, item: Int) {
            val iv_radio = holder.getView<ImageView>(R.id.iv_radio)
            val tv_desc = holder.getView<TextView>(R.id.tv_desc)
            tv_desc.text = OrderModel.ComplaintType.desc(item)
            // The radio state is recomputed from selectList on every bind, not kept in the view.
            iv_radio.isSelected = selectList.contains(item)
            iv_radio.setOnClickListener { onSelect(item) }
            tv_desc.setOnClickListener { onSelect(item) }
        }

        fun onSelect(item: Int) {
            // If refund() returns only one code, taps are ignored, so that preselected code can
            // never be deselected.
            if (data.size == 1) return

            if (selectList.contains(item)) {
                selectList.remove(item)
            } else {
                selectList.add(item)
            }
            // Every row is rebound so each radio matches selectList after the toggle.
            notifyDataSetChanged()
        }
    }
}
