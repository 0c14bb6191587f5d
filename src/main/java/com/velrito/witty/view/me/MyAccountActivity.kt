/*
 * Shows the wallet balance and a fixed three-column grid of six recharge amounts, where at most
 * one amount can be selected at a time. The adapter's check value holds the selection, and
 * changing it toggles the commit button. The balance is read once when the view is built and again
 * whenever an "event_wallet_changed" event arrives. The EventBus registration made in onCreate is
 * released in onDestroy.
 */
package com.velrito.witty.view.me

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velrito.witty.R
import com.velrito.witty.common.Event
import com.velrito.witty.common.ext.doWithPosition
import com.velrito.witty.common.ext.inflate
import com.velrito.witty.manager.account.walletManager
import com.velrito.witty.model.wallet.getYuan
import com.velrito.witty.view.base.BaseActivity
import com.velrito.witty.view.base.BaseAdapter
import com.velrito.witty.widget.WittyTextView
import kotlinx.android.synthetic.main.activity_my_account.*
import kotlin.properties.Delegates
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MyAccountActivity : BaseActivity() {

    private val adapter: RechargeAdapter by lazy { RechargeAdapter() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_account)
        initView()
        initListener()
        EventBus.getDefault().register(this)
    }

    private fun initView() {
        tv_balance.text = getYuan(walletManager.getWallet().balance)
        btn_commit.isEnabled = false
        // Both scroll directions are disabled, so the six amounts sit as two fixed rows of three
        // inside the layout.
        amount_list.layoutManager = object : GridLayoutManager(this, 3, GridLayoutManager.VERTICAL, false) {
            override fun canScrollVertically(): Boolean {
                return false
            }

            override fun canScrollHorizontally(): Boolean {
                return false
            }
        }
        amount_list.adapter = adapter
        // Without an item animator, each notifyItemChanged simply rebinds the cell, so the
        // selection switches without a change animation.
        amount_list.itemAnimator = null
        // These values are in whatever unit getYuan formats, the same unit as the wallet balance.
        adapter.addAll(arrayListOf(1_000, 10_000, 50_000, 100_000, 500_000, 1_000_000))
    }

    private fun initListener() {
        title_bar.setLeftClickListener { finish() }
        btn_commit.setOnClickListener { recharge() }
    }

    /**
     * MAIN delivery means the TextView is updated on the UI thread, whichever thread posted the
     * event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(event: Event) {
        // Events with any other action are ignored.
        when (event.action) {
            "event_wallet_changed" -> {
                tv_balance.text = getYuan(walletManager.getWallet().balance)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    private fun recharge() {

    }

    inner class RechargeAdapter : BaseAdapter<Int, RechargeAdapter.ViewHolder>() {

        // Selected amount, 0 when nothing is selected; the commit button is enabled only with a selection
        var check: Int by Delegates.observable(0) { _, old, new ->
            if (old != new) {
                btn_commit.isEnabled = new > 0
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(parent.inflate(R.layout.item_recharge_amount))
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(getItem(position))
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val tvAmount: WittyTextView = itemView.findViewById(R.id.tv_amount)

            init {
                tvAmount.setOnClickListener {
                    doWithPosition {
                        val amount = getItem(it)
                        // Tapping the amount that is already selected clears the selection, which
                        // sets check back to 0 and disables commit.
                        if (check == amount) {
                            check = 0
                            notifyItemChanged(it)
                        } else {
                            // The old index is found before check is overwritten so that cell can
                            // be redrawn unselected. For example, with 10_000 selected, tapping
                            // 50_000 sets old to 1 and rebinds positions 2 and 1. When nothing is
                            // selected, old is null.
                            val old = if (check > 0) items.find { item -> item == check }?.run { indexOf(this) } else null
                            check = getItem(it)
                            notifyItemChanged(it)
                            old?.run { notifyItemChanged(this) }
                        }
                    }
                }
            }

            fun bind(amount: Int) {
                tvAmount.text = getYuan(amount)
                // The selected state comes only from check, so every change to check needs a
                // notifyItemChanged to show up.
                tvAmount.isSelected = amount == check
            }
        }
    }

    companion object {
        /**
         * Only the context is needed, and no extras are put on the intent.
         */
        fun launch(context: Context) {
            val intent = Intent(context, MyAccountActivity::class.java)
            context.startActivity(intent)
        }
    }
}
