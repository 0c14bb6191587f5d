/*
 * Shows a paged list of invited users in a pull-to-refresh RecyclerView. When the view is created,
 * the fragment wires up the adapter and listeners and then starts a refresh. Pull-to-refresh and
 * the error view's retry button use that same refresh path, while the adapter's load-more module
 * asks for further pages. Both paths page by the createdTime of the last loaded item and switch to
 * the main thread before they touch views. Refresh replaces the adapter's data, and load-more
 * appends to it.
 */
package com.velrito.witty.view.me.invitaion.fragment

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.velrito.witty.R
import com.velrito.witty.net.http.ApiError
import com.velrito.witty.net.http.ApiHelper
import com.velrito.witty.net.http.getSpreadInvites
import com.velrito.witty.view.base.BaseFragment
import com.velrito.witty.view.me.invitaion.adapter.InvitationListAdapter
import com.velrito.witty.widget.WittyButton
import kotlinx.android.synthetic.main.fragment_invitation_list.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class InvitationListFragment : BaseFragment(R.layout.fragment_invitation_list) {

    private val adapter by lazy { InvitationListAdapter() }

    /**
     * Inflated once, with no parent, on first use, then reused for every empty state; it shows an
     * empty-list prompt.
     */
    private val emptyView: View by lazy {
        View.inflate(requireContext(), R.layout.loding_empty_view, null).also {
            it.findViewById<TextView>(R.id.tv_message).text = "暂无被邀请人名单，快去邀请好友吧~"
        }

    }

    /**
     * Used only when the list is empty and the failure has the bad-network code; its button reruns
     * the refresh.
     */
    private val errorView: View by lazy {
        View.inflate(requireContext(), R.layout.loding_error_view, null).also {
            it.findViewById<WittyButton>(R.id.btn_refresh).setOnClickListener {
                loadRefresh()
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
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
        adapter.loadMoreModule.setOnLoadMoreListener {
            loadMore()
        }
    }


    private fun loadRefresh() {
        refresh_layout.isRefreshing = true
        // Timestamp of the last item shown, or 0 when the adapter holds no items, so the first
        // load sends 0.
        val lastTimeStamp = adapter.data.lastOrNull()?.createdTime ?: 0L
        ApiHelper.INSTANCE.getSpreadInvites(viewLifecycleOwner.lifecycleScope, lastTimeStamp, true, PAGE_SIZE) {
            // The callback may run off the main thread, so the view and adapter updates are moved
            // to Main.
            withContext(Dispatchers.Main) {
                refresh_layout.isRefreshing = false
                if (it.isSuccess()) {
                    val list = it.success
                    adapter.setList(list)
                    if (list.isNullOrEmpty()) {
                        adapter.setEmptyView(emptyView)
                    }
                } else {
                    // A failure keeps any rows already shown, and a placeholder appears only when
                    // there are none.
                    if (adapter.itemCount == 0)
                        adapter.setEmptyView(
                            if (it.failure?.code == ApiError.BAD_NETWORK.code) errorView else emptyView
                        )
                }
            }
        }
    }


    private fun loadMore() {
        val lastTimeStamp = adapter.data.lastOrNull()?.createdTime ?: 0L
        ApiHelper.INSTANCE.getSpreadInvites(lifecycleScope, lastTimeStamp, false, PAGE_SIZE) {
            withContext(Dispatchers.Main) {
                if (it.isSuccess()) {
                    val list = it.success
                    if (list.isNullOrEmpty())
                        adapter.loadMoreModule.loadMoreEnd()
                    else {
                        adapter.addData(list)
                        // A short page ends paging: with PAGE_SIZE 20, a page of 13 calls
                        // loadMoreEnd, and a page of 20 leaves load-more open.
                        if (list.size < PAGE_SIZE) {
                            adapter.loadMoreModule.loadMoreEnd()
                        } else {
                            adapter.loadMoreModule.loadMoreComplete()
                        }
                    }
                } else {
                    // Puts the load-more footer into its failed state, and the loaded rows stay as
                    // they are.
                    adapter.loadMoreModule.loadMoreFail()
                }
            }
        }
    }


    companion object {
        private const val PAGE_SIZE = 20


        @JvmStatic
        fun newInstance(): InvitationListFragment {
            return InvitationListFragment()
        }
    }
}
