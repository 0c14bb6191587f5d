/*
 * Shows the shared shoppingCart as a list with a bottom bar for select-all, totals, checkout and
 * deletion. The activity keeps no cart data of its own: loadRefresh reloads the list from
 * shoppingCart, and refreshUI recomputes the select-all icon, prices and checkout state. Click
 * handlers only change shoppingCart and never redraw directly; the screen is rebuilt when an
 * "event_goods_changed" event arrives, or refreshed when the adapter reports a selection change. A
 * manage toggle swaps checkout for a delete button.
 */
package com.velrito.witty.view.me

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.velrito.witty.R
import com.velrito.witty.common.Event
import com.velrito.witty.manager.account.checkAccount
import com.velrito.witty.manager.account.accountManager
import com.velrito.witty.manager.account.shoppingCart
import com.velrito.witty.view.base.BaseActivity
import com.velrito.witty.view.curriculum.SubmitOrderActivity
import com.velrito.witty.view.me.adapter.ShopCarAdapter
import com.velrito.witty.widget.TitleBar
import com.velrito.witty.widget.WittyButton
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ShopCarActivity : BaseActivity() {
    companion object {
        /**
         * Starts the screen only if checkAccount passes for the given context; otherwise it
         * returns without starting anything.
         */
        fun launch(context: Context) {
            //校验是否登录
            if (!accountManager.checkAccount(context)) return
            context.startActivity(Intent(context, ShopCarActivity::class.java))
        }
    }

    private val adapter by lazy {
        ShopCarAdapter()
    }
    /**
     * True in manage mode, where btn_del replaces btn_apply and the price group is hidden; only
     * tv_manager clicks flip it.
     */
    private var isManager: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shop_car)
        initView()
        initListener()
        loadRefresh()
        // Registering before the post lets this activity receive its own event, so loadRefresh
        // runs a second time; any other subscriber to that action is notified as well.
        EventBus.getDefault().register(this)
        EventBus.getDefault().post(Event("event_goods_changed"))
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the register in onCreate so the bus stops delivering to a destroyed activity.
        EventBus.getDefault().unregister(this)
    }

    /**
     * 更新UI信息
     */
    private fun refreshUI() {
        // The start drawable of tv_all_select reflects whether every item is selected.
        if (shoppingCart.isSelectAll()) {
            val drawable =
                ContextCompat.getDrawable(this, R.drawable.svg_radio_selected)
            findViewById<TextView>(R.id.tv_all_select).setCompoundDrawablesRelativeWithIntrinsicBounds(
                drawable,
                null,
                null,
                null
            )
        } else {
            val drawable = ContextCompat.getDrawable(this, R.drawable.svg_radio_select)
            findViewById<TextView>(R.id.tv_all_select).setCompoundDrawablesRelativeWithIntrinsicBounds(
                drawable,
                null,
                null,
                null
            )
        }
        findViewById<TextView>(R.id.original).text =
            "已优惠：￥" + shoppingCart.price().reductionYuan()
        findViewById<TextView>(R.id.real).text = "￥" + shoppingCart.price().realPriceYuan()
        // Checkout is enabled only when at least one item is selected; a cart with two items and
        // none selected leaves it disabled.
        findViewById<WittyButton>(R.id.btn_apply).isEnabled =
            shoppingCart.selectedGoods().isNotEmpty()

    }

    private fun loadRefresh() {
        // The whole list is replaced from shoppingCart each time rather than updated item by item.
        adapter.setList(shoppingCart.getGoods())
        val data = adapter.data
        // An empty cart hides the manage toggle and the bottom bar and shows the empty view with
        // its message instead.
        if (data.isNullOrEmpty()) {
            findViewById<TextView>(R.id.tv_manager).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.bottom_layout).visibility = View.GONE
            adapter.setEmptyView(
                LayoutInflater.from(this).inflate(R.layout.loding_empty_view, null).apply {
                    findViewById<TextView>(R.id.tv_message).text = "购物车空空如也，快去挑选中意课程吧~"
                }
            )
        } else {
            findViewById<TextView>(R.id.tv_manager).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.bottom_layout).visibility = View.VISIBLE
        }
        refreshUI()
        // Stops the spinner whether the refresh came from the swipe gesture, onCreate or a bus
        // event.
        findViewById<SwipeRefreshLayout>(R.id.refresh_layout).isRefreshing = false
    }

    private fun initView() {
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = null

    }

    private fun initListener() {
        findViewById<TitleBar>(R.id.title_bar).setLeftClickListener { finish() }
        // 刷新监听。
        findViewById<SwipeRefreshLayout>(R.id.refresh_layout).setOnRefreshListener { loadRefresh() }
        // Only the cart state changes here; the icon and totals are updated later, when the cart
        // change reaches this screen.
        findViewById<TextView>(R.id.tv_all_select).setOnClickListener {
            if (shoppingCart.isSelectAll()) {
                shoppingCart.unselectAll()
            } else {
                shoppingCart.selectAll()
            }
        }
        findViewById<WittyButton>(R.id.btn_apply).setOnClickListener {
            SubmitOrderActivity.launchForShoppingCart(this)
        }
        // Deletes every selected item; the list is rebuilt only when the change event arrives.
        findViewById<WittyButton>(R.id.btn_del).setOnClickListener {
            shoppingCart.deleteSelected()
        }
        findViewById<TextView>(R.id.tv_manager).setOnClickListener {
            if (isManager) {
                findViewById<TextView>(R.id.tv_manager).text = "管理"
                findViewById<WittyButton>(R.id.btn_apply).visibility = View.VISIBLE
                findViewById<WittyButton>(R.id.btn_del).visibility = View.GONE
                findViewById<Group>(R.id.group_price).visibility = View.VISIBLE
                isManager = false
            } else {
                findViewById<TextView>(R.id.tv_manager).text = "完成"
                findViewById<WittyButton>(R.id.btn_apply).visibility = View.GONE
                findViewById<WittyButton>(R.id.btn_del).visibility = View.VISIBLE
                findViewById<Group>(R.id.group_price).visibility = View.GONE
                isManager = true
            }
        }

        adapter.setSelectChangeListener {
            refreshUI()
        }
        // The swiped row is collapsed before its item is removed from the cart.
        adapter.setRemoveListener { model, item, itemTouchListener ->
            itemTouchListener.performCollapse()
            shoppingCart.delete(model, item)
        }
    }

    /**
     * MAIN mode delivers on the main thread, so views can be touched here; any other action is
     * ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(event: Event) {
        when (event.action) {
            "event_goods_changed" -> {
                loadRefresh()
            }
        }
    }
}
