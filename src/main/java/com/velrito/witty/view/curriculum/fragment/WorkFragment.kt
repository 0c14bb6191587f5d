/*
 * Shows a paged list of works in a RecyclerView, with pull-to-refresh and load-more, fetched
 * through courseManager.getWorks in pages of PAGE_SIZE. loadRefresh replaces the list and, when a
 * failed or empty result leaves nothing to show, sets an empty or network-error placeholder.
 * loadMore appends rows and ends paging when a page comes back short. Child clicks on a row open
 * that work's first or second content video for preview, or pass the first video to
 * TrimmerActivity for publishing. EventBus events for child or account switches clear and reload
 * the list, and account info changes only recompute the adapter's manager flag.
 */
package com.velrito.witty.view.curriculum.fragment

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemChildClickListener
import com.chad.library.adapter.base.listener.OnLoadMoreListener
import com.velrito.witty.R
import com.velrito.witty.common.Event
import com.velrito.witty.manager.account.accountManager
import com.velrito.witty.manager.account.courseManager
import com.velrito.witty.manager.account.familyManager
import com.velrito.witty.model.course.WorkModel
import com.velrito.witty.model.family.isManager
import com.velrito.witty.net.http.ApiError
import com.velrito.witty.view.base.BaseFragment
import com.velrito.witty.view.common.PreviewMediaActivity
import com.velrito.witty.view.common.TrimmerActivity
import com.velrito.witty.view.curriculum.adapter.WorkAdapter
import com.velrito.witty.widget.WittyButton
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

@Suppress("SimplifiableCallChain")
class WorkFragment : BaseFragment(R.layout.fragment_work) {

    companion object {

        const val TAG: String = "WorkFragment"

        @JvmStatic
        fun newInstance(): WorkFragment {
            return WorkFragment()
        }

        /**
         * Works requested per call; loadMore treats a shorter page as the last one, e.g. 3 works
         * returned against 5 ends loading.
         */
        private const val PAGE_SIZE = 5
    }

    // --------------------------------------------------------------------------------------------

    private val adapter: WorkAdapter by lazy { WorkAdapter() }

    // --------------------------------------------------------------------------------------------

    private val emptyView: View by lazy {
        // Inflated once on first use and reused; it is set both when a refresh returns no works
        // and when a failed refresh is not a network error.
        View.inflate(requireContext(), R.layout.loding_empty_view_64, null).apply {
            findViewById<TextView>(R.id.tv_message).text = "暂无作业展示"
        }
    }

    private val errorView: View by lazy {
        // Shown only for BAD_NETWORK failures while the list is empty; its button goes through
        // clickEmptyRefresh so the placeholder is removed before reloading.
        View.inflate(requireContext(), R.layout.loding_error_view_64, null).apply {
            findViewById<WittyButton>(R.id.btn_refresh).setOnClickListener { clickEmptyRefresh() }
        }
    }

    // --------------------------------------------------------------------------------------------

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Registered and unregistered with the view, so events that arrive after onDestroyView are
        // not delivered. The handler reaches requireView through loadRefresh, so it must not run
        // without a view.
        EventBus.getDefault().register(this)

        initView(view)
        initListener()

        // Runs after initView and initListener, because the callback drives the SwipeRefreshLayout
        // and adapter they set up.
        loadRefresh()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
    }

    // --------------------------------------------------------------------------------------------

    private fun initView(view: View) {
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
            LinearLayoutManager(view.context)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        // With no item animator, setList and notifyDataSetChanged redraw rows without change
        // animations.
        requireView().findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = null
    }

    private fun initListener() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh_layout)
            .setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
                override fun onRefresh() {
                    loadRefresh()
                }
            })

        adapter.loadMoreModule.setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore() {
                loadMore()
            }
        })

        // 作业回调
        adapter.addChildClickViewIds(R.id.iv_child_work, R.id.tv_teacher_work, R.id.cl_publish)
        // Routes clicks on the three registered child ids by view id; position is used to fetch
        // the clicked WorkModel from the adapter.
        adapter.setOnItemChildClickListener(object : OnItemChildClickListener {
            override fun onItemChildClick(
                clickedAdapter: BaseQuickAdapter<*, *>,
                view: View,
                position: Int
            ) {
                when (view.id) {
                    R.id.cl_publish -> {
                        publish(adapter.getItem(position))
                    }
                    R.id.iv_child_work -> {
                        // The child's video is the first content entry; nothing opens when
                        // contents is empty or that entry has no video.
                        adapter.getItem(position).contents.run {
                            if (isNotEmpty()) {
                                get(0).video?.run {
                                    PreviewMediaActivity.launchForVideo(requireActivity(), this)
                                }
                            }
                        }
                    }
                    R.id.tv_teacher_work -> {
                        adapter.getItem(position).contents.run {
                            // The teacher's video is the second content entry, so at least two
                            // entries are needed; with one entry the click does nothing.
                            if (size > 1) {
                                get(1).video?.run {
                                    PreviewMediaActivity.launchForVideo(requireActivity(), this)
                                }
                            }
                        }
                    }
                }
            }
        })
    }

    /**
     * 导航栏点击刷新
     */
    fun refreshFromNavBar() {
        // Jumps to the top before reloading so the refreshed first page is in view.
        requireView().findViewById<RecyclerView>(R.id.recyclerView).scrollToPosition(0)
        loadRefresh()
    }

    /**
     * 刷新
     */
    private fun loadRefresh() {
        // The manager flag is false when there is no current family; otherwise it is whatever
        // isManager returns for the current account id.
        adapter.setManager(
            familyManager.currentFamily?.isManager(accountManager.currentAccount?.id ?: "") ?: false
        )
        // refresh
        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh_layout).isRefreshing = true
        // Cursor is the createdTime of the last shown work, or 0 for an empty list; with the
        // refresh flag true the result replaces the list. The request runs in the view's lifecycle
        // scope, and the callback reaches requireView.
        val after: Long = adapter.data.lastOrNull()?.createdTime ?: 0L
        courseManager.getWorks(viewLifecycleOwner.lifecycleScope, after, true, PAGE_SIZE) { success, works, error ->
            requireView().findViewById<SwipeRefreshLayout>(R.id.refresh_layout).isRefreshing = false
            // On success the list is replaced even by an empty result; the empty placeholder is
            // added only when works is null or empty.
            if (success) {
                adapter.setList(works)
                if (works.isNullOrEmpty()) {
                    adapter.setEmptyView(emptyView)
                }
            } else {
                // On failure the rows already shown are kept; only an empty list gets a
                // placeholder, errorView for BAD_NETWORK and emptyView for any other error.
                if (adapter.itemCount == 0) {
                    val ev = if (error?.code == ApiError.BAD_NETWORK.code) {
                        errorView
                    } else {
                        emptyView
                    }
                    adapter.setEmptyView(ev)
                }
            }
        }
    }

    /**
     * 加载
     */
    private fun loadMore() {
        // Next page starts after the createdTime of the last loaded work, or 0 if there is none;
        // this call uses the fragment's lifecycleScope rather than the view's.
        val after: Long = adapter.data.lastOrNull()?.createdTime ?: 0L
        courseManager.getWorks(lifecycleScope, after, false, PAGE_SIZE) { success, works, error ->
            if (success) {
                // An empty page or one shorter than PAGE_SIZE ends loading. A full page of 5 calls
                // loadMoreComplete so the next scroll to the end asks for more.
                if (works.isNullOrEmpty()) {
                    adapter.loadMoreModule.loadMoreEnd(false)
                } else {
                    adapter.addData(works)
                    if (works.size < PAGE_SIZE) {
                        adapter.loadMoreModule.loadMoreEnd(false)
                    } else {
                        adapter.loadMoreModule.loadMoreComplete()
                    }
                }
            } else {
                // Existing rows stay; the load-more module is put in its failed state.
                adapter.loadMoreModule.loadMoreFail()
            }
        }
    }

    /**
     * 空页面点击刷新
     */
    internal fun clickEmptyRefresh() {
        // The placeholder is removed first so it does not stay on screen while the reload runs.
        adapter.removeEmptyView()
        loadRefresh()
    }

    // --------------------------------------------------------------------------------------------

    /**
     * 发布作业
     */
    private fun publish(work: WorkModel) {
        work.contents.run {
            if (isNotEmpty()) {
                // Publishing uses the first content entry's video, which must be non-null and
                // non-empty, together with the work's lesson.
                val applyRect = get(0)
                applyRect.video?.run {
                    if (isNotEmpty()) {
                        TrimmerActivity.launchForPublishWork(requireContext(), this, work.lesson)
                    }
                }
            }
        }
    }

    /**
     * 切换数据
     */
    private fun onUserInfoChanger() {
        adapter.setManager(
            familyManager.currentFamily?.isManager(accountManager.currentAccount?.id ?: "") ?: false
        )
        // Clearing the list first makes the cursor in loadRefresh 0, so the previous child's or
        // account's last createdTime is not used for the new query.
        adapter.setList(null)
        loadRefresh()
    }

    // --------------------------------------------------------------------------------------------

    /**
     * EventBus 回调
     */
    @SuppressLint("NotifyDataSetChanged")
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(event: Event) {
        // Child and account switches clear and reload the list. Account info changes request
        // nothing and only recompute the manager flag and redraw the current rows.
        when (event.action) {
            // 切换孩子
            "event_current_child_changed",
            // 切换账号
            "event_current_account_did_changed" -> {
                onUserInfoChanger()
            }
            // 账号信息更新
            "event_current_account_info_changed" -> {
                adapter.setManager(
                    familyManager.currentFamily?.isManager(accountManager.currentAccount?.id ?: "")
                        ?: false
                )
                adapter.notifyDataSetChanged()
            }
        }
    }
}
