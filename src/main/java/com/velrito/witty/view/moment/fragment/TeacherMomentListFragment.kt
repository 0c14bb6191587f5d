/*
 * Shows a two-column grid of teacher moments in one of two modes: the paged general list, or the
 * moments of a single rank passed in as JSON arguments. newInstance stores the rank in the
 * arguments, onCreate reads it back, and onViewCreated sets up the views and listeners before the
 * first refresh. loadRefresh replaces the adapter contents and picks a placeholder when a request
 * fails, while loadMore appends further pages in general mode only and tracks them in pageIndex.
 * Like taps and EventBus moment-change events both swap a single item in place through
 * adapter.setData.
 */
package com.velrito.witty.view.moment.fragment

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.velrito.witty.R
import com.velrito.witty.common.Event
import com.velrito.witty.common.ext.fromJson
import com.velrito.witty.common.ext.toJson
import com.velrito.witty.model.moment.MomentModel
import com.velrito.witty.model.moment.liked
import com.velrito.witty.net.http.ApiError
import com.velrito.witty.net.http.ApiHelper
import com.velrito.witty.net.http.getTeacherMoments
import com.velrito.witty.net.http.getTeacherRankMoments
import com.velrito.witty.net.http.response.TeacherRank
import com.velrito.witty.view.base.BaseActivity
import com.velrito.witty.view.base.BaseFragment
import com.velrito.witty.view.moment.MomentDetailsActivity
import com.velrito.witty.view.moment.MomentVM
import com.velrito.witty.view.moment.adapter.TeacherMomentAdapter
import com.velrito.witty.widget.WittyButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class TeacherMomentListFragment : BaseFragment(R.layout.fragment_teacher_moment_list) {

    /**
     * Lazy, so requireContext runs only on first use, after the fragment is attached; the view
     * model uses the fragment's lifecycleScope rather than the view's.
     */
    private val momentVM: MomentVM by lazy {
        MomentVM(requireContext(), lifecycleScope)
    }

    internal val adapter by lazy { TeacherMomentAdapter() }
    /**
     * Last page loaded successfully: a general refresh resets it to 1, and it rises only after a
     * successful loadMore, so a failed load-more asks for the same next page again.
     */
    internal var pageIndex = 1

    /**
     * Built once and reused each time the adapter needs an empty placeholder.
     */
    private val emptyView by lazy {
        View.inflate(requireContext(), R.layout.loding_empty_view, null)
            .apply {
                findViewById<TextView>(R.id.tv_message).text = "当前榜单暂无老师展示"
            }
    }
    private val errorView by lazy {
        View.inflate(requireContext(), R.layout.loding_error_view, null)
            .apply {
                // The retry button repeats a full refresh.
                findViewById<WittyButton>(R.id.btn_refresh).setOnClickListener { loadRefresh() }
            }
    }

    /**
     * Null selects the paged general list; non-null selects the single-page rank list.
     */
    private var teacherRank: TeacherRank? = null

    companion object {
        const val TAG = "TeacherMomentListFragment"
        private const val EXTRA_TEACHER_RANK = "extra_teacher_rank"
        private const val PAGE_SIZE = 10

        @JvmStatic
        fun newInstance(teacherRank: TeacherRank?) =
            TeacherMomentListFragment().apply {
                arguments = Bundle().apply {
                    // With a null rank the stored string is null, so onCreate leaves teacherRank
                    // null.
                    putString(EXTRA_TEACHER_RANK, teacherRank?.toJson())
                }
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            teacherRank = it.getString(EXTRA_TEACHER_RANK)?.fromJson(TeacherRank::class.java)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView(view)
        initListener()
        loadRefresh()
        // Unregistered in onDestroyView, so events arrive only while the view exists.
        EventBus.getDefault().register(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
    }

    private fun initView(view: View) {
        requireView().findViewById<RecyclerView>(R.id.recyclerView)
            .layoutManager = GridLayoutManager(view.context, 2, RecyclerView.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.recyclerView)
            .adapter = adapter
        // With no animator, replacing an item through setData does not play a change animation.
        requireView().findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = null
    }

    private fun initListener() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh_layout)
            .setOnRefreshListener { loadRefresh() }
        adapter.loadMoreModule.setOnLoadMoreListener { loadMore() }
        // The image id comes from a different module's R class, so the click handler must compare
        // against that same id.
        adapter.addChildClickViewIds(R.id.cl_like, com.velrito.push.R.id.image)
        adapter.setOnItemChildClickListener { _, view, position ->
            when (view.id) {
                com.velrito.push.R.id.image ->
                    MomentDetailsActivity.launch(requireContext(), adapter.getItem(position))
                R.id.cl_like -> clickLike(position)
            }
        }
    }

    fun refreshFromNavBar() {
        requireView().findViewById<RecyclerView>(R.id.recyclerView).scrollToPosition(0)
        loadRefresh()
    }

    private fun loadRefresh() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh_layout).isRefreshing = true
        if (teacherRank == null) {
            pageIndex = 1
            // Scoped to the view lifecycle, so the callback, which calls requireView, is cancelled
            // when the view is destroyed.
            ApiHelper.INSTANCE.getTeacherMoments(viewLifecycleOwner.lifecycleScope, pageIndex, PAGE_SIZE) { result ->
                withContext(Dispatchers.Main) {
                    requireView().findViewById<SwipeRefreshLayout>(R.id.refresh_layout).isRefreshing =
                        false
                    if (result.isSuccess) {
                        val items = result.success?.data
                        // setList replaces all data, which discards any pages that loadMore
                        // appended.
                        adapter.setList(items)
                        if (items.isNullOrEmpty()) {
                            adapter.setEmptyView(emptyView)
                        }
                    } else if (adapter.itemCount == 0) {
                        adapter.setEmptyView(
                            if (result.failure?.code == ApiError.BAD_NETWORK.code)
                                errorView
                            else
                                emptyView
                        )
                    }
                }
            }
        } else {
            // This branch runs only when teacherRank is non-null, and pageIndex is left untouched
            // because rank mode has no paging.
            ApiHelper.INSTANCE.getTeacherRankMoments(viewLifecycleOwner.lifecycleScope, teacherRank!!.id) { result ->
                withContext(Dispatchers.Main) {
                    requireView().findViewById<SwipeRefreshLayout>(R.id.refresh_layout).isRefreshing =
                        false
                    if (result.isSuccess) {
                        val items = result.success
                        adapter.setList(items)
                        if (items.isNullOrEmpty()) {
                            adapter.setEmptyView(emptyView)
                        }
                        // A rank's moments come in one page, so paging ends here
                        adapter.loadMoreModule.loadMoreEnd()
                    } else if (adapter.itemCount == 0) {
                        adapter.setEmptyView(
                            if (result.failure?.code == ApiError.BAD_NETWORK.code)
                                errorView
                            else
                                emptyView
                        )
                    }
                }
            }
        }
    }

    /**
     * In rank mode nothing happens here, because loadRefresh has already ended load-more.
     */
    private fun loadMore() {
        if (teacherRank == null) {
            // Asks for the page after the last one loaded; for example, right after a refresh
            // pageIndex is 1, so page 2 is requested.
            ApiHelper.INSTANCE.getTeacherMoments(lifecycleScope, pageIndex + 1, PAGE_SIZE) { result ->
                withContext(Dispatchers.Main) {
                    if (result.isSuccess) {
                        pageIndex++
                        val items = result.success?.data
                        if (items.isNullOrEmpty()) {
                            adapter.loadMoreModule.loadMoreEnd()
                        } else {
                            adapter.addData(items)
                            // A short page, say 7 of 10 items, is the last one. A full page of 10
                            // may have more behind it, and if the next request then comes back
                            // empty, the isNullOrEmpty branch ends paging.
                            if (items.size < PAGE_SIZE) {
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
        }
    }

    private fun clickLike(position: Int) {
        val moment = adapter.getItem(position)
        val likeAction =
            if (moment.liked) momentVM::unlikeMoment else momentVM::likeMoment
        (activity as? BaseActivity)?.showLoading()
        likeAction(moment) { newMoment ->
            (activity as? BaseActivity)?.dismissLoading()
            // A null result leaves the item unchanged; position was captured at tap time.
            newMoment?.apply {
                adapter.setData(position, this)
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(event: Event) {
        if (event.action == "event_moment_info_changed") {
            // Events whose payload is not a MomentModel are ignored.
            val newMoment = event.obj1 as? MomentModel ?: return
            // The moment is matched by id and then mapped to its adapter position; a missing match
            // or a negative position skips the update.
            val index =
                adapter.data.firstOrNull { it.id == newMoment.id }
                    ?.let { adapter.getItemPosition(it) }
            if (index != null && index >= 0) {
                adapter.setData(index, newMoment)
            }
        }
    }
}
