/*
 * Shows one of two pages of the wallet's coupons. newInstance stores an available flag in the
 * arguments, onCreate reads it back, and onActivityCreated wires the list, pull-to-refresh and use
 * button before the first load. Coupons come from walletManager's in-memory wallet and are split
 * by status and expiry.
 */
package com.velrito.witty.view.me.coupon.fragment

import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemChildClickListener
import com.velrito.witty.R
import com.velrito.witty.manager.account.walletManager
import com.velrito.witty.model.wallet.CouponModel
import com.velrito.witty.model.wallet.isExpired
import com.velrito.witty.view.base.BaseFragment
import com.velrito.witty.view.me.coupon.CouponCourseActivity
import com.velrito.witty.view.me.coupon.adapter.CouponAdapter

import kotlinx.android.synthetic.main.fragment_coupon_list.*

class CouponListFragment : BaseFragment(R.layout.fragment_coupon_list) {

    companion object {
        private const val EXTRA_AVAILABLE = "extra_available"
        const val TAG = "CouponAvailableFragment"

        @JvmStatic
        fun newInstance(available: Boolean) = CouponListFragment().apply {
            arguments = Bundle().apply {
                putBoolean(EXTRA_AVAILABLE, available)
            }
        }
    }

    private var available = true
    private val adapter: CouponAdapter by lazy { CouponAdapter() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Defaults to the usable page when there are no arguments.
        available = arguments?.getBoolean(EXTRA_AVAILABLE) ?: true
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The recycler gets its adapter and the listeners are attached before loadRefresh fills
        // the rows.
        initView()
        initListener()
        loadRefresh()
    }

    private fun initView() {
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        recyclerView.adapter = adapter
        recyclerView.itemAnimator = null
    }

    private fun initListener() {
        refresh_layout.setOnRefreshListener {
            loadRefresh()
        }

        adapter.addChildClickViewIds(R.id.btn_uses)

        // Only the usable page reacts to the use button; on the other page the click id is
        // registered but has no listener.
        if (available) {
            adapter.setOnItemChildClickListener(object : OnItemChildClickListener {
                override fun onItemChildClick(clickedAdapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
                    if (view.id == R.id.btn_uses) {
                        CouponCourseActivity.launch(requireContext(), adapter.getItem(position))
                    }
                }
            })
        }
    }

    private fun loadRefresh() {
        refresh_layout.isRefreshing = true
        // Read synchronously, so the refreshing indicator turns on and off within this one call.
        val list = walletManager.wallet.coupons

        // On a null or empty list only the empty view is set; the adapter's rows are left as they
        // were.
        if (list.isNullOrEmpty()) {
            adapter.setEmptyView(R.layout.loding_empty_view)
        } else {
            if (available) {
                // The two filters are exact complements, so each coupon lands on exactly one page:
                // ENABLE and not expired here, expired or not ENABLE on the other.
                adapter.setList(list.filter { !isExpired(it) && it.status == CouponModel.Status.ENABLE })
            } else {
                adapter.setList(list.filter { isExpired(it) || it.status != CouponModel.Status.ENABLE })
            }
        }

        refresh_layout.isRefreshing = false
    }


}
