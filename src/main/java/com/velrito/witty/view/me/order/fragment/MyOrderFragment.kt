/*
 * Shows one tab of the user's orders as a paged list, filtered by a status group read from the
 * fragment's arguments. A refresh replaces the adapter's data with the first page. Load-more
 * appends further pages, keyed by the creation time of the last shown item, until a short or empty
 * page ends paging. Item buttons route by order status to payment, refund request, refund progress
 * or complaint screens. A successful payment, or an EventBus complaint or refund event, starts a
 * new refresh.
 */
package com.velrito.witty.view.me.order.fragment

import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.velrito.witty.R
import com.velrito.witty.common.Event
import com.velrito.witty.common.ext.toast
import com.velrito.witty.common.util.L
import com.velrito.witty.model.wallet.OrderModel
import com.velrito.witty.net.http.ApiError
import com.velrito.witty.net.http.ApiHelper
import com.velrito.witty.net.http.getOrders
import com.velrito.witty.net.http.request.GetOrdersParameter
import com.velrito.witty.view.base.BaseActivity
import com.velrito.witty.view.base.BaseFragment
import com.velrito.witty.view.curriculum.BuyCourseResultActivity
import com.velrito.witty.view.curriculum.ConfirmOrderVM
import com.velrito.witty.view.dialog.PaymentDialog
import com.velrito.witty.view.me.adapter.OrderAdapter
import com.velrito.witty.view.me.order.ApplyRefundActivity
import com.velrito.witty.view.me.order.OrderComplaintActivity
import com.velrito.witty.view.me.order.RefundProgressActivity
import kotlinx.android.synthetic.main.fragment_my_order.*
import kotlinx.android.synthetic.main.loding_error_view.view.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MyOrderFragment : BaseFragment(R.layout.fragment_my_order) {

    companion object {
        const val TAG = "MyOrderFragment"

        /**
         * Page length sent with every request; a load-more result shorter than this is treated as
         * the last page.
         */
        private const val PAGE_SIZE = 10

        /**
         * Event actions matched in onEventBus; either one reloads the list from the first page.
         */
        const val EVENT_ORDER_APPLY_REFUND_SUCCESS = "event_order_apply_refund_success"
        const val EVENT_ORDER_COMPLAINT_SUCCESS = "event_order_complaint_success"

        private const val EXTRA_ORDER_STATUS = "extra_order_status"
        @JvmStatic
        fun newInstance(orderStatus: Int): MyOrderFragment {
            val fragment = MyOrderFragment()
            val bundle = Bundle()
            bundle.putInt(EXTRA_ORDER_STATUS, orderStatus)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Stays null when the argument is missing or outside 1..4, and is passed unchanged into every
     * GetOrdersParameter.
     */
    private var statusList: List<Int>? = null

    private val adapter: OrderAdapter by lazy { OrderAdapter() }
    
    private val emptyView: View by lazy { View.inflate(requireContext(), R.layout.loding_empty_view, null) }
    
    /**
     * Its refresh button reruns loadRefresh; it is shown only when a refresh fails with
     * BAD_NETWORK while the list is empty.
     */
    private val errorView: View by lazy { 
        View.inflate(requireContext(), R.layout.loding_error_view, null).apply { 
            btn_refresh.setOnClickListener { loadRefresh() } 
        } 
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initOrderStatus()
        initView(view)
        initListener()
        loadRefresh()
        // The matching unregister is in onDestroyView, so events are delivered only while this
        // view exists.
        EventBus.getDefault().register(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        adapter.release()
        EventBus.getDefault().unregister(this)
    }

    // Maps the tab's status argument to the order status codes requested from the server
    private fun initOrderStatus() {
        // A missing argument reads as 0, which matches no branch; for example, an argument of 2
        // gives [1, 2, 4], the group whose button opens a refund request in clickItemButton.
        when(arguments?.getInt(EXTRA_ORDER_STATUS)) {
            1 -> statusList = arrayListOf(0)
            2 -> statusList = arrayListOf(1, 2, 4)
            3 -> statusList = arrayListOf(3)
            4 -> statusList = arrayListOf(5, 6, 7, 9)
        }
    }

    private fun initView(view: View) {
        recyclerView.layoutManager = LinearLayoutManager(view.context)
        recyclerView.adapter = adapter
        recyclerView.itemAnimator = null
    }

    private fun initListener() {
        refresh_layout.setOnRefreshListener { loadRefresh() }
        adapter.loadMoreModule.setOnLoadMoreListener { loadMore() }

        // Only these child ids trigger the child-click listener below.
        adapter.addChildClickViewIds(
            R.id.btn_complaint,
            R.id.button,
            R.id.tv_refund_info
        )
        adapter.setOnItemChildClickListener { _, view, position ->
            val item = adapter.getItem(position)
            when(view.id) {
                R.id.btn_complaint -> {
                    // A non-empty reportId means a complaint was already filed, so the user gets a
                    // toast refusing a repeat instead of the complaint screen.
                    if (item.reportId.isNullOrEmpty()) {
                        OrderComplaintActivity.launch(requireContext(), item)
                    } else {
                        requireContext().toast("已提交过投诉，不能重复提交")
                    }
                }
                R.id.button -> {
                    clickItemButton(position)
                }
                R.id.tv_refund_info -> {
                    RefundProgressActivity.launch(requireContext(), item)
                }
            }
        }
    }

    private fun loadRefresh() {
        refresh_layout.isRefreshing = true
        // The time is taken from whatever is currently shown, or 0 when the list is empty; this
        // call passes 1 as the third argument, where loadMore passes 0.
        val lastCreatedTime: Long = adapter.data.lastOrNull()?.createdTime ?: 0L
        val parameter = GetOrdersParameter(statusList, PAGE_SIZE, 1, lastCreatedTime)
        // Bound to the view's lifecycle scope, whereas loadMore uses the fragment's own
        // lifecycleScope.
        ApiHelper.INSTANCE.getOrders(viewLifecycleOwner.lifecycleScope, parameter) {
            withContext(Dispatchers.Main) {
                // The response can arrive after the fragment is detached, and touching its views
                // then would fail, so it is only logged.
                if (!isAdded) {
                    L.d(TAG, "http response return after fragment is destroy")
                    return@withContext
                }
                refresh_layout.isRefreshing = false
                if (it.isSuccess) {
                    val list = it.success
                    // setList replaces all current data, so pages loaded earlier are dropped.
                    adapter.setList(list)
                    if (list.isNullOrEmpty()) {
                        adapter.setEmptyView(emptyView)
                    }
                    return@withContext
                }
                // On failure, items already shown are kept. A placeholder is set only on an empty
                // list: BAD_NETWORK gets the retry view and any other error gets the empty view.
                if (adapter.itemCount == 0) {
                    val view = if (it.failure?.code == ApiError.BAD_NETWORK.code) {
                        errorView
                    } else {
                        emptyView
                    }
                    adapter.setEmptyView(view)
                }
            }
        }
    }

    private fun loadMore() {
        // The last item's creation time serves as the cursor for the next page.
        val lastCreatedTime: Long = adapter.data.lastOrNull()?.createdTime ?: 0L
        val parameter = GetOrdersParameter(statusList, PAGE_SIZE, 0, lastCreatedTime)
        ApiHelper.INSTANCE.getOrders(lifecycleScope, parameter) {
            withContext(Dispatchers.Main) {
                if (!isAdded) {
                    L.d(TAG, "http response return after fragment is destroy")
                    return@withContext
                }
                if (it.isSuccess) {
                    val list = it.success
                    if (list.isNullOrEmpty()) {
                        adapter.loadMoreModule.loadMoreEnd()
                    } else {
                        adapter.addData(list)
                        // With PAGE_SIZE 10, a page of 10 allows another load, while a page of 7
                        // ends paging.
                        if (list.size < PAGE_SIZE) {
                            adapter.loadMoreModule.loadMoreEnd()
                        } else {
                            adapter.loadMoreModule.loadMoreComplete()
                        }
                    }
                } else {
                    // Marks the load as failed instead of ended, so paging stays open.
                    adapter.loadMoreModule.loadMoreFail()
                }
            }
        }
    }

    private fun clickItemButton(position: Int) {
        val item = adapter.getItem(position)
        // Status 0 pays, 1, 2 and 4 request a refund, and 5 and 9 show refund progress; any other
        // status, such as 3, 6 or 7, does nothing.
        when(item.status) {
            0 -> {
                payOrder(item)
            }
            1, 2, 4 -> {
                // A non-empty refundReportId means a refund was already requested, so the user
                // gets a toast refusing a repeat.
                if (item.refundReportId.isNullOrEmpty()) {
                    ApplyRefundActivity.launch(requireContext(), item)
                } else {
                    requireContext().toast("已申请过退款，不能重复申请")
                }
            }
            5, 9 -> {
                RefundProgressActivity.launch(requireContext(), item)
            }
        }
    }

    private fun payOrder(orderModel: OrderModel) {
        PaymentDialog(requireContext())
            .setTitle("支付￥${orderModel.price.realPriceYuan()}")
            .setPayListener {
                // The chosen channel becomes the numeric id passed to ConfirmOrderVM.payOrder: 0
                // for WeChat and 1 for Alipay.
                val id = when (it) {
                    PaymentDialog.Payment.WECHAT -> 0
                    PaymentDialog.Payment.ALIPAY -> 1
                }
                (activity as? BaseActivity)?.showLoading()
                val vm = ConfirmOrderVM()
                vm.payOrder(
                    lifecycleScope,
                    requireActivity(),
                    orderModel,
                    id,
                    { 
                        (activity as? BaseActivity)?.dismissLoading()
                        BuyCourseResultActivity.launch(requireContext(), true) 
                        // After a successful payment the list reloads from the first page so it
                        // shows the order's current status.
                        loadRefresh()
                    },
                    {
                        (activity as? BaseActivity)?.dismissLoading()
                        BuyCourseResultActivity.launch(requireContext(), false, "支付失败，原因：$it")
                    }
                )
            }
            .show()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(event: Event) {
        // Other event actions are ignored.
        when (event.action) {
            EVENT_ORDER_COMPLAINT_SUCCESS,
            EVENT_ORDER_APPLY_REFUND_SUCCESS -> {
                loadRefresh()
            }
        }
    }
}
