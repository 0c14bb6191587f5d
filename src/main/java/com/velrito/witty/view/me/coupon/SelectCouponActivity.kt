/*
 * Lets the user pick one coupon for an order being confirmed. It shares a ConfirmOrderVM with the
 * caller through a companion field that launch sets before the activity starts. On start, the
 * screen restores any coupon already on that view model, then loads coupons into an available list
 * and an unavailable list. Tapping an available coupon asks the view model to check it and shows
 * the returned reduction. Only the OK button writes the pick back to the view model and returns it
 * as a JSON result.
 */
package com.velrito.witty.view.me.coupon

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.velrito.witty.R
import com.velrito.witty.common.ext.gone
import com.velrito.witty.common.ext.toJson
import com.velrito.witty.common.ext.toast
import com.velrito.witty.common.ext.visible
import com.velrito.witty.model.wallet.CouponModel
import com.velrito.witty.model.wallet.getPointYuan
import com.velrito.witty.view.base.BaseActivity
import com.velrito.witty.view.curriculum.ConfirmOrderVM
import com.velrito.witty.view.me.coupon.adapter.SelectCouponAdapter
import com.velrito.witty.widget.TitleBar
import com.velrito.witty.widget.WittyButton

class SelectCouponActivity : BaseActivity() {
    companion object {
        /**
         * Held in the companion so it outlives the Intent, which carries no extras. If this is
         * null, loadRefresh shows only empty views and selections never reach a view model.
         */
        internal var confirmOrderVM: ConfirmOrderVM? = null

        fun launch(activity: Activity, vm: ConfirmOrderVM, requestCode: Int) {
            val intent = Intent(activity, SelectCouponActivity::class.java)
            confirmOrderVM = vm
            activity.startActivityForResult(intent, requestCode)
        }

        const val RESULT_EXTRA_COUPON_MODEL = "result_extra_coupon_model"
    }

    /**
     * Reduction from the latest successful check or restored selection. It stays local until OK
     * copies it to the view model, so leaving through the title bar discards it.
     */
    internal var tempCouponReduction: Int? = null
    /**
     * The two adapters differ only in the boolean passed to SelectCouponAdapter.
     */
    internal val availableAdapter by lazy { SelectCouponAdapter(true) }
    private val unavailableAdapter by lazy { SelectCouponAdapter(false) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_coupon)
        initView()
        initListener()
        loadRefresh()
    }

    private fun initView() {

        findViewById<RecyclerView>(R.id.available_list).layoutManager =
            object : LinearLayoutManager(this@SelectCouponActivity) {
                // Neither list scrolls by itself; both layout managers refuse scrolling in either
                // direction.
                override fun canScrollVertically(): Boolean {
                    return false
                }

                override fun canScrollHorizontally(): Boolean {
                    return false
                }
            }
        findViewById<RecyclerView>(R.id.available_list).adapter = availableAdapter
        // With no item animator, notifyDataSetChanged and notifyItemChanged redraw rows without
        // the default change animation.
        findViewById<RecyclerView>(R.id.available_list).itemAnimator = null

        findViewById<RecyclerView>(R.id.unavailable_list).layoutManager =
            object : LinearLayoutManager(this@SelectCouponActivity) {
                override fun canScrollVertically(): Boolean {
                    return false
                }

                override fun canScrollHorizontally(): Boolean {
                    return false
                }
            }
        findViewById<RecyclerView>(R.id.unavailable_list).adapter = unavailableAdapter
        findViewById<RecyclerView>(R.id.unavailable_list).itemAnimator = null
        // Restores the coupon and reduction already held by the view model, so reopening the
        // screen shows the earlier pick as selected with its price.
        confirmOrderVM?.let {
            it.coupon?.let { coupon ->
                coupon.id
                availableAdapter.selectCouponModel = coupon
                confirmOrderVM?.couponReduction?.let { couponReduction ->
                    tempCouponReduction = couponReduction
                    findViewById<TextView>(R.id.tv_symbol).visible()
                    findViewById<TextView>(R.id.tv_price).text = couponReduction.getPointYuan()
                }
            }
        }
    }

    private fun initListener() {
        findViewById<TitleBar>(R.id.title_bar).setLeftClickListener {
            finish()
        }
        findViewById<SwipeRefreshLayout>(R.id.refresh_layout).setOnRefreshListener {
            loadRefresh()
        }
        availableAdapter.setOnItemClickListener { _, view, position ->
            val item = availableAdapter.getItem(position)
            // Tapping a coupon other than the selected one runs a check before selecting it.
            // Tapping the selected coupon clears the selection without a check.
            if (availableAdapter.selectCouponModel?.id != item.id) {
                showLoading()
                // On success, the row becomes selected and the reduction is shown. On failure, the
                // old selection stays and the message is toasted.
                confirmOrderVM?.check(lifecycleScope, item, success = { couponReduction ->
                    dismissLoading()
                    availableAdapter.selectCouponModel = item
                    availableAdapter.notifyDataSetChanged()
                    tempCouponReduction = couponReduction
                    findViewById<TextView>(R.id.tv_symbol).visible()
                    findViewById<TextView>(R.id.tv_price).text = couponReduction.getPointYuan()
                }, fail = { msg ->
                    dismissLoading()
                    toast(msg)
                })
            } else {
                // The view model is left untouched here; clearing only takes effect if OK is
                // pressed.
                availableAdapter.selectCouponModel = null
                tempCouponReduction = null
                availableAdapter.notifyItemChanged(position)
                findViewById<TextView>(R.id.tv_symbol).gone()
                findViewById<TextView>(R.id.tv_price).text = "未选择"
            }
        }
        findViewById<WittyButton>(R.id.btn_ok).setOnClickListener {
            onClickOk()
        }
    }

    private fun loadRefresh() {
        findViewById<SwipeRefreshLayout>(R.id.refresh_layout).isRefreshing = true
        if (confirmOrderVM != null) {
            confirmOrderVM?.loadCoupons(lifecycleScope, success = {
                findViewById<SwipeRefreshLayout>(R.id.refresh_layout).isRefreshing = false
                val listAvailable = arrayListOf<CouponModel>()
                val listUnavailable = arrayListOf<CouponModel>()
                // Index 0 holds the available coupons, index 1 the unavailable ones
                for (l in 0 until it.size) {
                    // Only the first two groups are used. For three groups, index 0 fills the
                    // available list, index 1 fills the unavailable list, and the break skips
                    // index 2. An empty result leaves both lists empty.
                    if (l == 0) {
                        listAvailable.addAll(it[l])
                    }
                    if (l == 1) {
                        listUnavailable.addAll(it[l])
                        break
                    }
                }
                if (listAvailable.isEmpty()) {
                    // Each empty view is set before setList, so an empty list shows the
                    // placeholder layout.
                    availableAdapter.setEmptyView(R.layout.loding_empty_view)
                }
                if (listUnavailable.isEmpty()) {
                    unavailableAdapter.setEmptyView(R.layout.loding_empty_view)
                }
                availableAdapter.setList(listAvailable)
                unavailableAdapter.setList(listUnavailable)
            })
        } else {
            // With no view model there is nothing to load, so refreshing stops and both lists show
            // their empty views.
            findViewById<SwipeRefreshLayout>(R.id.refresh_layout).isRefreshing = false
            availableAdapter.setEmptyView(R.layout.loding_empty_view)
            unavailableAdapter.setEmptyView(R.layout.loding_empty_view)
        }
    }

    private fun onClickOk() {
        // Writes the pick into the shared view model. A null selection clears any coupon and
        // reduction it held.
        confirmOrderVM?.coupon = availableAdapter.selectCouponModel
        confirmOrderVM?.couponReduction = tempCouponReduction
        val couponModel = availableAdapter.selectCouponModel
        val intent = Intent()
        // The extra is null when nothing is selected. Otherwise it holds the selected CouponModel
        // as JSON.
        intent.putExtra(RESULT_EXTRA_COUPON_MODEL, couponModel?.toJson())
        setResult(RESULT_OK, intent)
        finish()
    }
}
