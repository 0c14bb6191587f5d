/*
 * Lists the child's waiting lessons in pages of PAGE_SIZE, with pull-to-refresh and load more on
 * scroll. A refresh asks for the first page (time 0, flag true) and replaces the list. Load more
 * asks for the page after the last shown lesson's createdTime and appends it. Both callbacks
 * switch to the main thread before touching views or the adapter, and a page shorter than
 * PAGE_SIZE ends load more.
 */
package com.velrito.witty.view.child.catNest

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.velrito.witty.R
import com.velrito.witty.net.http.ApiHelper
import com.velrito.witty.net.http.getWaitingLessons
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/*
    我的课程-待上课程
*/
class ChildMyUnLearnedCourse : Fragment(R.layout.fragment_child_my_course) {

    companion object {
        private const val PAGE_SIZE = 10
    }

    private val adapter by lazy { UnlearnedCourseAdapter() }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<RecyclerView>(R.id.recyclerView).let {
            it.layoutManager = LinearLayoutManager(requireContext())
            it.adapter = adapter
            it.itemAnimator = null
        }
        view.findViewById<SwipeRefreshLayout>(R.id.refresh_layout).setOnRefreshListener { loadRefresh() }
        adapter.loadMoreModule.setOnLoadMoreListener { loadMore() }
        // Posting defers the first refresh until the layout is attached, so setting isRefreshing
        // in loadRefresh takes effect on screen.
        view.findViewById<SwipeRefreshLayout>(R.id.refresh_layout).post { loadRefresh() }
    }

    private fun loadRefresh() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh_layout).isRefreshing = true
        // Scoped to the view's lifecycle, so the completion coroutine ends with the view.
        ApiHelper.INSTANCE.getWaitingLessons(viewLifecycleOwner.lifecycleScope, 0L, true, PAGE_SIZE) { result ->
            withContext(Dispatchers.Main) {
                requireView().findViewById<SwipeRefreshLayout>(R.id.refresh_layout).isRefreshing = false
                val lessons = result.success
                if (result.isSuccess && !lessons.isNullOrEmpty()) {
                    adapter.setList(lessons)
                    // Example: 7 lessons with PAGE_SIZE 10 means no further page exists, so load
                    // more ends at once.
                    if (lessons.size < PAGE_SIZE) adapter.loadMoreModule.loadMoreEnd(true)
                } else {
                    // A failed or empty result clears old rows and shows the empty view.
                    if (!adapter.hasEmptyView()) adapter.setEmptyView(R.layout.loding_empty_view)
                    adapter.setList(null)
                }
            }
        }
    }

    private fun loadMore() {
        // Pages are keyed by the creation time of the last lesson shown.
        val lastTime = adapter.data.lastOrNull()?.createdTime ?: 0L
        // With an empty list, lastTime is 0, the same key a refresh uses, but the flag is false.
        ApiHelper.INSTANCE.getWaitingLessons(lifecycleScope, lastTime, false, PAGE_SIZE) { result ->
            withContext(Dispatchers.Main) {
                val lessons = result.success
                when {
                    !result.isSuccess -> adapter.loadMoreModule.loadMoreFail()
                    // A successful but empty page means the end fell exactly on a page boundary,
                    // e.g. 20 lessons in two full pages.
                    lessons.isNullOrEmpty() -> adapter.loadMoreModule.loadMoreEnd(true)
                    else -> {
                        adapter.addData(lessons)
                        // A full page leaves load more open for another request; a short one
                        // closes it.
                        if (lessons.size < PAGE_SIZE) adapter.loadMoreModule.loadMoreEnd(true)
                        else adapter.loadMoreModule.loadMoreComplete()
                    }
                }
            }
        }
    }
}
