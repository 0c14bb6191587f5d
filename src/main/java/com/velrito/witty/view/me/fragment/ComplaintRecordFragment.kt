/*
 * Shows a paged list of complaint records with pull-to-refresh and load-more paging. onViewCreated
 * sets up the list and its listeners, then calls loadRefresh, which replaces the adapter data with
 * the returned page. Reaching the end of the list calls loadMore, which appends the next page.
 * Both requests send the createdTime of the adapter's last item as a cursor, or 0 when the list is
 * empty. Tapping an item's progress button opens ComplaintProgressActivity for that item.
 */
package com.velrito.witty.view.me.fragment

import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.velrito.witty.R
import com.velrito.witty.net.http.ApiError
import com.velrito.witty.net.http.ApiHelper
import com.velrito.witty.net.http.getTeachComplaints
import com.velrito.witty.view.base.BaseFragment
import com.velrito.witty.view.me.ComplaintProgressActivity
import com.velrito.witty.view.me.adapter.ComplaintRecordAdapter
import com.velrito.witty.widget.WittyButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 类描述：投诉记录
 */
class ComplaintRecordFragment : BaseFragment(R.layout.fragment_complaint_record) {

    private val adapter by lazy {
        ComplaintRecordAdapter()
    }

    private val emptyView: View by lazy {
        val view = View.inflate(requireContext(), R.layout.loding_empty_view, null)
        view
    }

    /**
     * Inflated once on first use; its refresh button reruns loadRefresh, so the same view is
     * reused after every network failure.
     */
    private val errorView: View by lazy {
        val view = View.inflate(requireContext(), R.layout.loding_error_view, null)
        view.findViewById<WittyButton>(R.id.btn_refresh).setOnClickListener {
            loadRefresh()
        }
        view
    }

    companion object {

        private const val TAG = "ComplaintRecordFragment"
        /**
         * Sent with each request; loadMore also treats a page with fewer items than this as the
         * last page.
         */
        private const val PAGE_SIZE = 10

        @JvmStatic
        fun newInstance(): ComplaintRecordFragment {
            return ComplaintRecordFragment()
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView(view)
        initListener()
        loadRefresh()
    }


    private fun initView(view: View) {
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
            LinearLayoutManager(view.context)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = null
    }

    private fun initListener() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh_layout)
            .setOnRefreshListener {
                loadRefresh()
            }
        adapter.loadMoreModule.setOnLoadMoreListener {
            loadMore()
        }
        adapter.addChildClickViewIds(R.id.btn_progress)
        // The position comes from the adapter, so the item is the record whose button was tapped.
        adapter.setOnItemChildClickListener { _, view, position ->
            val item = adapter.getItem(position)
            when (view.id) {
                R.id.btn_progress -> {
                    ComplaintProgressActivity.launch(requireContext(), item)
                }
                else -> {}
            }
        }
    }


    private fun loadRefresh() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh_layout).isRefreshing = true
        // The cursor is the last item currently shown, so a refresh after several pages sends that
        // item's createdTime; only an empty list sends 0.
        val time: Long = adapter.data.lastOrNull()?.createdTime ?: 0L
        // The request is tied to the view lifecycle scope, and the callback switches to the main
        // thread before it touches any view.
        ApiHelper.INSTANCE.getTeachComplaints(
            viewLifecycleOwner.lifecycleScope,
            time,
            true,
            PAGE_SIZE
        ) { apiResult ->
            withContext(Dispatchers.Main) {
                // The spinner is cleared on both success and failure.
                requireView().findViewById<SwipeRefreshLayout>(R.id.refresh_layout).isRefreshing =
                    false
                if (apiResult.isSuccess()) {
                    val items = apiResult.success
                    adapter.setList(items)
                    // A successful but empty or null result still clears the list through setList
                    // before the empty view is shown.
                    if (items.isNullOrEmpty()) {
                        adapter.setEmptyView(emptyView)
                    }
                } else {
                    // Only the BAD_NETWORK code shows the retry view; any other failure shows the
                    // plain empty view.
                    adapter.setEmptyView(if (apiResult.failure?.code == ApiError.BAD_NETWORK.code) errorView else emptyView)
                }
            }
        }
    }

    private fun loadMore() {
        val time: Long = adapter.data.lastOrNull()?.createdTime ?: 0L
        // This request uses the fragment's lifecycleScope rather than the view lifecycle scope
        // that loadRefresh uses.
        ApiHelper.INSTANCE.getTeachComplaints(
            lifecycleScope,
            time,
            false,
            PAGE_SIZE
        ) { apiResult ->
            withContext(Dispatchers.Main) {
                if (apiResult.isSuccess()) {
                    val items = apiResult.success
                    if (items.isNullOrEmpty()) {
                        adapter.loadMoreModule.loadMoreEnd()
                    } else {
                        adapter.addData(items)
                        // With PAGE_SIZE 10, a page of 7 items ends paging, while exactly 10 items
                        // lets the next scroll request again, and that request may return nothing
                        // and end there.
                        if (items.size < PAGE_SIZE) {
                            adapter.loadMoreModule.loadMoreEnd()
                        } else {
                            adapter.loadMoreModule.loadMoreComplete()
                        }
                    }
                } else {
                    // A failed page keeps the items already loaded, so the user can retry loading
                    // from the same cursor.
                    adapter.loadMoreModule.loadMoreFail()
                }
            }
        }
    }


}
