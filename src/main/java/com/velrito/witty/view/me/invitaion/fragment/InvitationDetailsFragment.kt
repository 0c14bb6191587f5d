/*
 * Shows a paged list of invitation reward records in a pull-to-refresh list, and loads more
 * records when the user scrolls to the end. Each load takes the creation time of the last record
 * already in the adapter as its cursor and asks for pages of PAGE_SIZE records through
 * getSpreadCredits. The result callback switches to the main thread before touching views. A
 * refresh replaces the whole list, while a load-more appends to it and tells the adapter's
 * load-more module whether further pages remain.
 */
package com.velrito.witty.view.me.invitaion.fragment

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.velrito.witty.R
import com.velrito.witty.net.http.ApiError
import com.velrito.witty.net.http.ApiHelper
import com.velrito.witty.net.http.getSpreadCredits
import com.velrito.witty.net.http.response.SpreadCreditRecord
import com.velrito.witty.view.base.BaseFragment
import com.velrito.witty.view.me.invitaion.adapter.InvitationDetailsAdapter
import com.velrito.witty.widget.WittyButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 *  Description：邀请详情
 */
class InvitationDetailsFragment : BaseFragment(R.layout.fragment_invitation_details) {

    companion object {
        private const val PAGE_SIZE = 20
        @JvmStatic
        fun newInstance(): InvitationDetailsFragment {
            return InvitationDetailsFragment()
        }
    }

    /**
     * Created on first access and shared by the RecyclerView setup, the listeners and both
     * loaders.
     */
    private val adapter: InvitationDetailsAdapter by lazy { InvitationDetailsAdapter() }

    /**
     * Inflated once on first use and then reused each time the list is empty, so it needs the
     * fragment to be attached by then.
     */
    private val emptyView: View by lazy {
        val inflate = View.inflate(requireContext(), R.layout.loding_empty_view, null)
        inflate.findViewById<TextView>(R.id.tv_message).text = "暂无奖励，快去邀请好友吧~"
        inflate
    }

    /**
     * Shown only when a refresh fails with a network error and the list holds nothing; its button
     * runs the refresh again.
     */
    private val errorView: View by lazy {
        val inflate = View.inflate(requireContext(), R.layout.loding_error_view, null)
        inflate.findViewById<WittyButton>(R.id.btn_refresh).setOnClickListener { loadRefresh() }
        inflate
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs before the first load so the adapter and the load-more listener are in place when
        // data arrives.
        initView()
        initListener()
        loadRefresh()
    }

    private fun initView() {
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
            LinearLayoutManager(requireContext())
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = this.adapter

        // With no item animator, setList and addData update the rows without change animations.
        requireView().findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = null
    }

    private fun initListener() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh_layout).setOnRefreshListener {
            loadRefresh()
        }
        adapter.loadMoreModule.setOnLoadMoreListener {
            loadMore()
        }
    }

    private fun loadRefresh() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh_layout).isRefreshing = true
        // The creation time of the last loaded record serves as the paging cursor
        val lastRecord: SpreadCreditRecord? = adapter.data.lastOrNull()
        val lastTime = lastRecord?.createdTime ?: 0L
        ApiHelper.INSTANCE.getSpreadCredits(
            viewLifecycleOwner.lifecycleScope,
            lastTime,
            true,
            PAGE_SIZE
        ) { apiResult ->
            withContext(Dispatchers.Main) {
                requireView().findViewById<SwipeRefreshLayout>(R.id.refresh_layout).isRefreshing =
                    false
                if (apiResult.isSuccess) {
                    val recordList = apiResult.success

                    adapter.setList(recordList)
                    // An empty or null success still clears the list through setList, and then
                    // shows the empty message.
                    if (recordList.isNullOrEmpty()) {
                        adapter.setEmptyView(emptyView)
                    }
                } else if (adapter.itemCount == 0) {
                    if (apiResult.failure?.code == ApiError.BAD_NETWORK.code) {
                        adapter.setEmptyView(errorView)
                    } else {
                        adapter.setEmptyView(emptyView)
                    }
                }
            }
        }
    }

    private fun loadMore() {
        val lastRecord: SpreadCreditRecord? = adapter.data.lastOrNull()
        val lastTime = lastRecord?.createdTime ?: 0L
        ApiHelper.INSTANCE.getSpreadCredits(
            lifecycleScope,
            lastTime,
            false,
            PAGE_SIZE
        ) { apiResult ->
            withContext(Dispatchers.Main) {
                if (apiResult.isSuccess) {
                    val newReplyList = apiResult.success
                    if (newReplyList.isNullOrEmpty()) {
                        adapter.loadMoreModule.loadMoreEnd()
                    } else {
                        adapter.addData(newReplyList)
                        // A short page means no more records are left: 12 of 20 ends paging, while
                        // a full 20 allows another load.
                        if (newReplyList.size < PAGE_SIZE) {
                            adapter.loadMoreModule.loadMoreEnd()
                        } else {
                            adapter.loadMoreModule.loadMoreComplete()
                        }
                    }
                } else {
                    // Marks this load as failed in the adapter's load-more module and leaves the
                    // data already loaded in place.
                    adapter.loadMoreModule.loadMoreFail()
                }
            }
        }
    }
}
