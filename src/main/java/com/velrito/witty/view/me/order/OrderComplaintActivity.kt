/*
 * Lets the user file a complaint against an order: the caller hands the order over through a
 * static field in `launch`, which must run before the activity starts, because `initView` and
 * `submit` read it from there. A two-column list of complaint types keeps a multi-select set in
 * `TypeAdapter.selectList`, and the typed text is checked alongside it to enable the commit
 * button. On submit the selected types and the trimmed text go to `complaintOrder`, and the result
 * is handled on the main thread. A success closes the screen and posts a completion event on
 * EventBus.
 */
package com.velrito.witty.view.me.order

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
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
import com.velrito.witty.net.http.complaintOrder
import com.velrito.witty.view.base.BaseActivity
import com.velrito.witty.widget.TitleBar
import com.velrito.witty.widget.WittyButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus

class OrderComplaintActivity: BaseActivity() {

    companion object {
        /**
         * Shared between `launch` and the new instance because no order data travels in the
         * Intent, so `launch` is the only entry point that fills the screen.
         */
        private var order: OrderModel? = null
        fun launch(context: Context, orderModel: OrderModel) {
            order = orderModel
            val intent = Intent(context, OrderComplaintActivity::class.java)
            context.startActivity(intent)
        }
    }

    private val adapter by lazy { TypeAdapter() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_complaint_order)
        initView()
        initListener()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the order held by the static field once this screen is gone for good.
        if (!isChangingConfigurations) {
            order = null
        }
    }

    private fun initView() {
        // Shows the course name of the first goods entry, or the fallback text when the order, its
        // goods list or the course is missing.
        findViewById<TextView>(R.id.tv_title).text = order?.goods?.firstOrNull()?.course?.name ?: "未知"
        findViewById<TextView>(R.id.tv_buy_date).text = "支付时间："+ order?.createdTime?.toTime("yyyy.MM.dd HH:mm")
        // Scrolling is disabled in both directions, so the grid lays out every complaint type in
        // place instead of scrolling inside its parent.
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = object : GridLayoutManager(this@OrderComplaintActivity, 2){
            override fun canScrollHorizontally(): Boolean {
                return false
            }

            override fun canScrollVertically(): Boolean {
                return false
            }
        }
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        // With no item animator, the full redraw after each selection in `onSelect` refreshes the
        // rows without change animations.
        findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = null
        adapter.setList(OrderModel.ComplaintType.complaint())
    }

    private fun initListener() {
        findViewById<TitleBar>(R.id.title_bar).setLeftClickListener { finish() }
        findViewById<WittyButton>(R.id.btn_commit).setOnClickListener { submit() }
        findViewById<EditText>(R.id.et_content).addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                // Re-checks the button after every edit, so clearing the text disables it again.
                checkBtnEnable()
            }

            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })
    }

    private fun checkBtnEnable() {
        // Enabled only when at least one type is selected and the text has something other than
        // whitespace, for example "  " keeps it disabled.
        findViewById<WittyButton>(R.id.btn_commit).isEnabled = adapter.selectList.size > 0 && findViewById<EditText>(R.id.et_content).text.toString().trim().isNotEmpty()
    }

    private fun submit() {
        val content = findViewById<EditText>(R.id.et_content).text.toString().trim()
        val selectList = adapter.selectList
        // These checks repeat the button rule, so a tap that reaches here with an empty selection
        // or blank text only shows a toast.
        if (selectList.isEmpty()) {
            toast("请选择投诉类型")
            return
        }
        if (content.isEmpty()) {
            toast("内容不能为空")
            return
        }
        // When no order is held, the tap does nothing and no loading indicator is shown.
        order?.let {
            showLoading()
            ApiHelper.INSTANCE.complaintOrder(lifecycleScope, it.id, selectList, content){ result ->
                withContext(Dispatchers.Main) {
                    dismissLoading()
                    if (result.isSuccess) {
                        toast("提交成功")
                        this@OrderComplaintActivity.finish()
                        // The event is posted after `finish()`, so listeners receive it once this
                        // screen is already closing.
                        EventBus.getDefault().post(Event("event_order_complaint_success"))
                    } else {
                        toast(result.failure?.localizedDescription ?: "提交失败")
                    }
                }
            }
        }
    }

    inner class TypeAdapter : BaseQuickAdapter<Int, BaseViewHolder>(R.layout.item_order_complaint_type) {

        /**
         * Holds the values of the currently selected complaint types, several at a time;
         * `checkBtnEnable` and `submit` read it directly.
         */
        val selectList = ArrayList<Int>()

        override fun convert(holder: BaseViewHolder, item: Int) {
            val iv_radio = holder.getView<ImageView>(R.id.iv_radio)
            val tv_desc = holder.getView<TextView>(R.id.tv_desc)
            tv_desc.text = OrderModel.ComplaintType.desc(item)
            // The radio state is rebuilt from `selectList` on every bind, so recycled rows never
            // keep a stale selection.
            iv_radio.isSelected = selectList.contains(item)
            iv_radio.setOnClickListener {
                onSelect(item)
            }
            tv_desc.setOnClickListener {
                onSelect(item)
            }
        }

        fun onSelect(value: Int) {
            if (data.size == 1) return
            if (selectList.contains(value)) {
                // Tapping a selected type removes it, and tapping an unselected one adds it;
                // `remove(value)` takes the Int value as an element, not as an index.
                selectList.remove(value)
            } else {
                selectList.add(value)
            }
            checkBtnEnable()
            notifyDataSetChanged()
        }
    }
}
