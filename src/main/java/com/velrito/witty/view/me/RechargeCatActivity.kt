/*
 * Shows a recharge screen where the user picks one of six fixed coin amounts in a non-scrolling
 * three-column grid and one of two payment options, then places an order. The adapter's check
 * field holds the chosen amount and the activity's payment field holds the chosen option.
 * rechargeCat reads both, creates a coin order through ApiHelper and passes the result to
 * ConfirmOrderVM.payOrder. The balance label is filled in initView from walletManager and
 * refreshed when an "event_wallet_changed" Event arrives, which depends on the EventBus
 * registration made in onCreate and removed in onDestroy.
 */
package com.velrito.witty.view.me

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.velrito.witty.R
import com.velrito.witty.common.Event
import com.velrito.witty.common.ext.doWithPosition
import com.velrito.witty.common.ext.inflate
import com.velrito.witty.common.ext.setClickSpan
import com.velrito.witty.common.ext.toast
import com.velrito.witty.manager.account.walletManager
import com.velrito.witty.model.wallet.getPointYuan
import com.velrito.witty.net.http.ApiHelper
import com.velrito.witty.net.http.createCoinOrder
import com.velrito.witty.view.base.BaseActivity
import com.velrito.witty.view.base.BaseAdapter
import com.velrito.witty.view.common.WebViewActivity
import com.velrito.witty.view.curriculum.ConfirmOrderVM
import com.velrito.witty.widget.WittyTextView

import kotlinx.android.synthetic.main.activity_recharge_cat.*

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class RechargeCatActivity : BaseActivity() {
    /**
     * Selected payment option, 0 or 1 as stored by changeRadio; it is null only until initView
     * calls changeRadio(0).
     */
    private var payment: Int? = null
    private val adapter by lazy { RechargeCatAdapter() }

    companion object {
        fun launch(context: Context) = context.startActivity(Intent(context, RechargeCatActivity::class.java))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_recharge_cat)

        initView()
        initListener()

        // The callback ignores its result, so the balance label changes here only through
        // onEventBus.
        walletManager.updateWallet(lifecycleScope) { _, _ -> }

        EventBus.getDefault().register(this)
    }

    private fun initView() {
        tv_cat_num.text = "我的喵饼：${walletManager.wallet.coin}"
        // Both scroll directions are disabled, so the grid never scrolls itself; six amounts at
        // three per row give two rows.
        recyclerView.layoutManager = object : GridLayoutManager(this, 3, RecyclerView.VERTICAL, false) {
            override fun canScrollVertically() = false

            override fun canScrollHorizontally() = false
        }
        recyclerView.adapter = adapter
        // With no item animator, the notifyItemChanged calls made on selection redraw items
        // without a change animation.
        recyclerView.itemAnimator = null

        val items = arrayListOf(
                600, 1200, 5000, 10800, 20800, 51800
        )
        // Pre-selects the first amount, 600, so commit works without a tap; it is set before
        // addAll so the first bind already shows the check.
        adapter.check = items[0]
        adapter.addAll(items)

        // payment is still null here, so changeRadio applies option 0 and marks its radio.
        changeRadio(0)

        tv_statement.append("点击确认购买即表示您已同意")
        val ss = SpannableString("《充值购买协议》")
        // The agreement title is appended as a clickable span after the plain text; the
        // LinkMovementMethod set below is what lets the span receive taps.
        ss.setClickSpan(Color.parseColor("#757575"), null) {
            WebViewActivity.launch(tv_statement.context, "https://www.shop.example/dist/cdn/policy/app/2.html")
        }
        tv_statement.append(ss)
        tv_statement.movementMethod = LinkMovementMethod.getInstance()
    }

    private fun initListener() {
        title_bar.setLeftClickListener { finish() }

        btn_recharge_record.setOnClickListener { ExchangeRecordActivity.launch(this) }

        iv_tips.setOnClickListener { WebViewActivity.launch(this, "https://www.shop.example/static/vue-mall/#/miaobing") }

        tv_wechat_pay.setOnClickListener { changeRadio(0) }

        tv_ali_pay.setOnClickListener { changeRadio(1) }

        btn_commit.setOnClickListener { rechargeCat() }
    }

    private fun rechargeCat() {
        val check = adapter.check
        // An amount of zero or less means nothing is selected, so the tap is ignored without a
        // message.
        if (check <= 0) return

        val payment = payment
        if (payment == null) {
            toast("请选择支付方式")
            return
        }

        // Only options 0 and 1 reach the order path; any other value shows the not-supported
        // toast.
        if (payment == 0 || payment == 1) {

            showLoading()

            ApiHelper.INSTANCE.createCoinOrder(lifecycleScope, check) {
                // The callback's receiver supplies success, the created order, and failure, the
                // error used in the else branch.
                val order = success
                if (order != null) {
                    ConfirmOrderVM().payOrder(
                            lifecycleScope,
                            this@RechargeCatActivity,
                            order,
                            this@RechargeCatActivity.payment!!,
                            {
                                dismissLoading()
                                toast("购买成功")
                            },
                            {
                                dismissLoading()
                                toast("购买失败")
                            }
                    )
                } else {
                    // Switches to the main thread before touching the UI; the success branch
                    // leaves thread handling to payOrder's callbacks.
                    withContext(Dispatchers.Main) {
                        dismissLoading()
                        toast(failure?.localizedDescription ?: "购买失败")
                    }
                }
            }
        } else {
            toast("暂不支持该支付方式")
        }
    }

    private fun changeRadio(pay: Int) {
        val payment = payment
        // Tapping the option that is already selected does nothing; a pay value other than 0 or 1
        // leaves both radios unchanged but is still stored.
        if (payment == null || payment != pay) {
            if (pay == 0) {
                radio_wechat_pay.isSelected = true
                radio_ali_pay.isSelected = false
            } else if (pay == 1) {
                radio_wechat_pay.isSelected = false
                radio_ali_pay.isSelected = true
            }
            this.payment = pay
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        EventBus.getDefault().unregister(this)
    }

    /**
     * Runs on the main thread, so the label can be set directly; actions other than
     * "event_wallet_changed" are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(event: Event) {
        when (event.action) {
            "event_wallet_changed" -> tv_cat_num.text = "我的喵饼：${walletManager.wallet.coin}"
        }
    }

    inner class RechargeCatAdapter : BaseAdapter<Int, RechargeCatAdapter.ViewHolder>() {
        /**
         * Amount of the selected item, compared by value against each bound item; 0 means none is
         * selected.
         */
        var check = 0

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
                ViewHolder(parent.inflate(R.layout.item_recharge_cat))

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(getItem(position))
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val tvFrame: WittyTextView = itemView.findViewById(R.id.tv_frame)
            private val ivHook: ImageView = itemView.findViewById(R.id.iv_hook)
            private val tvNum: TextView = itemView.findViewById(R.id.tv_num)
            private val tvPrice: TextView = itemView.findViewById(R.id.tv_price)

            init {
                tvFrame.setOnClickListener {
                    doWithPosition { p ->
                        val item = getItem(p)
                        // Acts only when the tapped amount differs from the current choice, then
                        // rebinds just the new and old positions so that a single frame shows as
                        // selected.
                        if (check != item) {
                            // position of the previously checked item, so it can be redrawn unchecked
                            val oldPos = if (check > 0) {
                                items.find { it == check }?.let { indexOf(it) }
                            } else null
                            check = getItem(p)
                            notifyItemChanged(p)
                            if (oldPos != null) notifyItemChanged(oldPos)
                        }
                    }
                }
            }

            fun bind(count: Int) {
                // For example, with check 1200 only the 1200 item is selected and shows its hook;
                // every other item hides it.
                tvFrame.isSelected = count == check
                ivHook.visibility = if (count == check) View.VISIBLE else View.GONE
                tvNum.text = "${count}个喵饼"
                // The price is computed by getPointYuan from the coin count.
                tvPrice.text = "￥${getPointYuan(count)}"
            }
        }
    }
}
