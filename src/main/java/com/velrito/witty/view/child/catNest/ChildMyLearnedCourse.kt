/*
 * Lists the child's finished lessons in a swipe-to-refresh RecyclerView, fetched in pages through
 * getFinishedLessons. A refresh asks for the first page with cursor 0 and replaces the list.
 * Load-more passes the last shown item's finishedTime as the cursor and appends the result.
 * Tapping an item's work or comment icon plays a video from that item's work contents.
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
import com.velrito.witty.net.http.getFinishedLessons
import com.velrito.witty.view.child.adapter.ChildMyCourseAdapter
import com.velrito.witty.view.common.PreviewMediaActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/*
    我的课程-我的上课
*/
class ChildMyLearnedCourse : Fragment(R.layout.fragment_child_my_course) {

    companion object {
        const val TAG = "ChildMyLearnedCourse"
        /**
         * Used as the request size and as the threshold for ending load-more: any page shorter
         * than this is treated as the last one.
         */
        private const val PAGE_SIZE = 10
    }

    private val adapter: ChildMyCourseAdapter by lazy {
        ChildMyCourseAdapter()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        initListener()
        // Posting defers the first refresh until after onViewCreated returns, so the adapter and
        // listeners are already attached when data arrives.
        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh_layout).post {
            loadRefresh()
        }
    }

    private fun initView() {
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(requireContext())
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = null
    }

    private fun initListener(){
        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh_layout).setOnRefreshListener {
            loadRefresh()
        }
        adapter.loadMoreModule.setOnLoadMoreListener {
            loadMore()
        }
        // Child clicks fire only for these registered ids, and the when below handles each of
        // them.
        adapter.addChildClickViewIds(R.id.iv_child_work,R.id.iv_teacher_comment)
        adapter.setOnItemChildClickListener { _, view, position ->
            when(view.id){
                R.id.iv_child_work -> {
                    val work = adapter.getItem(position).work
                    val list = work?.contents ?: emptyList()
                    if(list.isNotEmpty()){
                        // The child's work video is the first content entry; a null video ends the
                        // click without opening anything.
                        val model = list[0].video ?: return@setOnItemChildClickListener
                        PreviewMediaActivity.launchForVideo(requireActivity(), model)
                    }
                }
                R.id.iv_teacher_comment -> {
                    val work = adapter.getItem(position).work
                    val list = work?.contents ?: emptyList()
                    // The teacher's comment is the second content entry
                    if(list.size > 1){
                        val model = list[1].video ?: return@setOnItemChildClickListener
                        PreviewMediaActivity.launchForVideo(requireActivity(), model)
                    }
                }
            }
        }
    }

    private fun loadRefresh(){
        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh_layout).isRefreshing = true
         // The callback runs inside a coroutine, so every view and adapter change is switched to
         // Dispatchers.Main.
         ApiHelper.INSTANCE.getFinishedLessons(viewLifecycleOwner.lifecycleScope, 0L, true, PAGE_SIZE){ request ->
             withContext(Dispatchers.Main) {
                 requireView().findViewById<SwipeRefreshLayout>(R.id.refresh_layout).isRefreshing = false
                 // A successful but empty result takes the same path as a failure and shows the
                 // empty view.
                 if (request.isSuccess && !request.success.isNullOrEmpty()) {
                     adapter.setList(request.success)
                 } else {
                     requireView().findViewById<RecyclerView>(R.id.recyclerView).post {
                         // The empty view is set only once, and setList(null) then clears any
                         // earlier items so that view is shown.
                         if (!adapter.hasEmptyView()) {
                             adapter.setEmptyView(R.layout.loding_empty_view)
                         }
                         adapter.setList(null)
                     }
                 }
             }
        }
    }

    private fun loadMore(){
        // With no items loaded yet, the cursor falls back to 0, the same start point a refresh
        // uses.
        val lastTime = adapter.data.lastOrNull()?.finishedTime ?: 0L
        ApiHelper.INSTANCE.getFinishedLessons(lifecycleScope, lastTime, false, PAGE_SIZE){ request ->
            withContext(Dispatchers.Main) {
                if(request.isSuccess){
                    val result = request.success
                    // With PAGE_SIZE 10, a page of 7 is appended and loading ends, while a full
                    // page of 10 is appended and leaves more loading possible.
                    when {
                        result.isNullOrEmpty() -> {
                            adapter.loadMoreModule.loadMoreEnd(true)
                        }
                        result.size < PAGE_SIZE -> {
                            adapter.addData(result)
                            adapter.loadMoreModule.loadMoreEnd(true)
                        }
                        else -> {
                            adapter.addData(result)
                            adapter.loadMoreModule.loadMoreComplete()
                        }
                    }
                } else {
                    // A failed request keeps the items already loaded and only marks load-more as
                    // failed.
                    adapter.loadMoreModule.loadMoreFail()
                }
            }
        }
    }



}
