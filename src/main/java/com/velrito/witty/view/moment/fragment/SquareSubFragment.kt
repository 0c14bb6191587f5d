/*
 * Shows a two-column, paged grid of moments. A mode argument set through newInstance decides
 * whether the general or the recent endpoint is used. A refresh can come from view creation, a
 * swipe, the error view's button or refreshFromNavBar; it goes back to page 1 and replaces the
 * list. Load-more appends the next page. Clicks on an item either open its details or toggle its
 * like through MomentVM, and the item is then replaced in place. EventBus events for edited or
 * deleted moments keep the grid in step with other screens.
 */
package com.velrito.witty.view.moment.fragment

import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.velrito.witty.R
import com.velrito.witty.common.Event
import com.velrito.witty.common.ext.repeatClickLock
import com.velrito.witty.model.moment.MomentModel
import com.velrito.witty.model.moment.liked
import com.velrito.witty.net.http.ApiError
import com.velrito.witty.net.http.ApiHelper
import com.velrito.witty.net.http.ApiResult
import com.velrito.witty.net.http.getMoments
import com.velrito.witty.net.http.getRecentMoments
import com.velrito.witty.net.http.response.PageResult
import com.velrito.witty.view.base.BaseActivity
import com.velrito.witty.view.base.BaseFragment
import com.velrito.witty.view.moment.MomentDetailsActivity
import com.velrito.witty.view.moment.MomentVM
import com.velrito.witty.view.moment.adapter.SquareMomentAdapter
import com.velrito.witty.widget.WittyButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class SquareSubFragment : BaseFragment(R.layout.fragment_square_sub) {

    /**
     * The last page that loaded successfully. Refresh resets it to 1, and loadMore asks for
     * pageIndex + 1 but only increments it after a success, so a failed load-more retries the same
     * page.
     */
    private var pageIndex = 1

    private val adapter: SquareMomentAdapter by lazy { SquareMomentAdapter() }

    /**
     * Used when a refresh returns no items, or when a failed refresh finds the list empty and the
     * failure is not BAD_NETWORK.
     */
    private val emptyView: View by lazy {
        val emptyView = View.inflate(requireContext(), R.layout.loding_empty_view, null)
        emptyView
    }
    /**
     * Its button reruns loadRefresh. It is used only when a failed refresh with the BAD_NETWORK
     * code finds the adapter empty.
     */
    private val errorView: View by lazy {
        val errorView = View.inflate(requireContext(), R.layout.loding_error_view, null)
        errorView.findViewById<WittyButton>(R.id.btn_refresh).setOnClickListener { loadRefresh() }
        errorView
    }
    private val momentVM: MomentVM by lazy { MomentVM(requireContext(), lifecycleScope) }

    /**
     * Stored in the arguments under EXTRA_SEARCH_MODE. ALL selects getMoments, and any other value
     * selects getRecentMoments.
     */
    object SearchMode {
        const val ALL = 0
        const val RECENT = 1
    }

    private var searchMode: Int = SearchMode.ALL

    companion object {
        const val TAG = "SquareSubFragment"
        private const val PAGE_SIZE = 10
        private const val EXTRA_SEARCH_MODE = "extra_search_mode"
        @JvmStatic
        fun newInstance(searchMode: Int): SquareSubFragment {
            val f = SquareSubFragment()
            val args = Bundle()
            args.putInt(EXTRA_SEARCH_MODE, searchMode)
            f.arguments = args
            return f
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBus.getDefault().register(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A missing argument gives ALL. Bundle.getInt also returns 0 for a missing key, which is
        // the same value.
        searchMode = arguments?.getInt(EXTRA_SEARCH_MODE) ?: SearchMode.ALL
        // onDestroyView unregisters, but onCreate does not run again when only the view is
        // recreated, so the subscription is restored here.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
        initView(view)
        initListener()
        loadRefresh()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
    }


    private fun initView(view: View) {
        requireView().findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager = GridLayoutManager(view.context, 2, RecyclerView.VERTICAL, false)
            adapter = this@SquareSubFragment.adapter
            // With no item animator, items replaced by setData after a like or an edit event are
            // redrawn without a change animation.
            itemAnimator = null
        }
    }

    private fun initListener() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh_layout).setOnRefreshListener {
            loadRefresh()
        }
        adapter.loadMoreModule.setOnLoadMoreListener {
            loadMore()
        }

        adapter.addChildClickViewIds(R.id.image, R.id.containerLike)
        adapter.setOnItemChildClickListener { _, view, position ->
            view.repeatClickLock()
            when (view.id) {
                R.id.image -> clickMomentCover(this.adapter.getItem(position))
                R.id.containerLike -> clickLike(position)
            }
        }
    }

    /**
     * Lets the host scroll back to the top and reload page 1.
     */
    fun refreshFromNavBar() {
        requireView().findViewById<RecyclerView>(R.id.recyclerView).scrollToPosition(0)
        loadRefresh()
    }

    private fun loadRefresh() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh_layout).isRefreshing = true
        pageIndex = 1
        // Shared by both endpoints. It switches to the main thread before touching views or the
        // adapter.
        val callback: suspend (ApiResult<PageResult<MomentModel>>) -> Unit = { result ->
            withContext(Dispatchers.Main) {
                // The response can arrive after the view is gone while lifecycleScope is still
                // active, so the callback stops here.
                val root = view ?: return@withContext
                root.findViewById<SwipeRefreshLayout>(R.id.refresh_layout).isRefreshing =
                    false
                if (result.isSuccess) {
                    val momentList = result.success?.data
                    adapter.setList(momentList)
                    if (momentList.isNullOrEmpty()) {
                        adapter.setEmptyView(emptyView)
                    }
                } else {
                    // On failure, items already shown are kept. Only an empty list gets a
                    // placeholder: the retry view for BAD_NETWORK, otherwise the plain empty view.
                    if (adapter.itemCount == 0) {
                        val thisEmptyView =
                            if (result.failure?.code == ApiError.BAD_NETWORK.code) errorView else emptyView
                        adapter.setEmptyView(thisEmptyView)
                    }
                }
            }
        }
        if (searchMode == SearchMode.ALL) {
            ApiHelper.INSTANCE.getMoments(lifecycleScope, pageIndex, PAGE_SIZE, callback)
        } else {
            ApiHelper.INSTANCE.getRecentMoments(lifecycleScope, pageIndex, PAGE_SIZE, callback)
        }
    }

    private fun loadMore() {
        val callback: suspend (ApiResult<PageResult<MomentModel>>) -> Unit = { apiResult ->
            withContext(Dispatchers.Main) {
                if (apiResult.isSuccess) {
                    // Example: after a refresh pageIndex is 1, so this call asked for page 2; a
                    // success moves pageIndex to 2, and the next call asks for page 3.
                    pageIndex += 1
                    val momentList = apiResult.success?.data
                    if (momentList.isNullOrEmpty()) {
                        adapter.loadMoreModule.loadMoreEnd()
                    } else {
                        adapter.addData(momentList)
                        // A short page, such as 7 items against PAGE_SIZE 10, means the server has
                        // no more pages, so loading ends instead of completing.
                        if (momentList.size < PAGE_SIZE) {
                            adapter.loadMoreModule.loadMoreEnd()
                        } else {
                            adapter.loadMoreModule.loadMoreComplete()
                        }
                    }
                } else {
                    adapter.loadMoreModule.loadMoreFail()
                }
            }
        }
        if (searchMode == SearchMode.ALL) {
            ApiHelper.INSTANCE.getMoments(lifecycleScope, pageIndex + 1, PAGE_SIZE, callback)
        } else {
            ApiHelper.INSTANCE.getRecentMoments(lifecycleScope, pageIndex + 1, PAGE_SIZE, callback)
        }
    }

    private fun clickMomentCover(momentModel: MomentModel) {
        MomentDetailsActivity.launch(requireContext(), momentModel)
    }

    private fun clickLike(position: Int) {
        val moment = adapter.getItem(position)
        val liked = moment.liked
        // The bound method is chosen by the current liked state, so one tap toggles it. The
        // callback gets the updated moment, or null.
        val apiMethod = if (liked) momentVM::unlikeMoment else momentVM::likeMoment
        (activity as? BaseActivity)?.showLoading()
        apiMethod(moment) {
            (activity as? BaseActivity)?.dismissLoading()
            // A null result leaves the item as it was. position is the one captured when the tap
            // happened.
            if (it != null) adapter.setData(position, it)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(event: Event) {
        when (event.action) {
            "event_moment_info_changed" -> {
                // The changed moment is matched by id and replaced in place. Events whose obj1 is
                // not a MomentModel, or moments not in this list, are ignored.
                val moment = event.obj1 as? MomentModel ?: return
                val target = adapter.data.find { it.id == moment.id } ?: return
                val position = adapter.getItemPosition(target)
                if (position >= 0) {
                    adapter.setData(position, moment)
                }
            }
            "event_moment_deleted" -> {
                // A deletion carries only the moment's id as a String. Unknown ids are ignored.
                val momentId = event.obj1 as? String ?: return
                val target = adapter.data.find { it.id == momentId } ?: return
                adapter.remove(target)
            }
        }
    }


}
