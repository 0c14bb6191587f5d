/*
 * Shows fish records in a list with pull-to-refresh and paged loading. A refresh asks for the
 * first page with startTime 0 and reverse true, then replaces the list. Reaching the end asks for
 * the next page from the last record's createdTime and appends it. Both callbacks switch to the
 * main thread before touching views.
 */
package com.velrito.witty.view.child.catNest

import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.velrito.witty.R
import com.velrito.witty.net.http.ApiHelper
import com.velrito.witty.net.http.getFishRecords
import com.velrito.witty.view.base.BaseActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class FishRecordActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener {

    /**
     * One adapter holds the list for both refresh and load-more, so each page is appended to what
     * the last refresh set.
     */
    private val adapter = RecordAdapter(R.drawable.ic_fish_up)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        fullscreen(true)
        setContentView(R.layout.activity_fish_record)
        findViewById<RecyclerView>(R.id.list).let {
            it.layoutManager = LinearLayoutManager(this)
            it.adapter = adapter
            adapter.loadMoreModule.setOnLoadMoreListener { loadMore() }
            findViewById<SwipeRefreshLayout>(R.id.refresh).setOnRefreshListener(this)
        }
        // The first load goes through the same path as a manual pull, so the spinner also shows at
        // start.
        onRefresh()
    }

    private fun loadMore() {
        // The next page starts at the creation time of the last loaded record.
        val last = adapter.data.lastOrNull()
        // With no records loaded yet, startTime falls back to 0.
        ApiHelper.INSTANCE.getFishRecords(
            lifecycleScope,
            startTime = last?.createdTime ?: 0L,
            reverse = false,
            count = PAGE_SIZE
        ) {
            withContext(Dispatchers.Main) {
                it.success?.let { r ->
                    adapter.addData(r)
                    // A full page of 10 means more may follow; a page of 7 marks the end, so no
                    // further load is requested.
                    if (r.size == PAGE_SIZE) adapter.loadMoreModule.loadMoreComplete()
                    else adapter.loadMoreModule.loadMoreEnd(true)
                } ?: adapter.loadMoreModule.loadMoreFail()
            }
        }
    }

    override fun onRefresh() {
        findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = true
        ApiHelper.INSTANCE.getFishRecords(lifecycleScope, startTime = 0L, reverse = true, count = PAGE_SIZE) {
            withContext(Dispatchers.Main) {
                // The spinner is cleared whether or not the request succeeded.
                findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = false
                // When success is null the current list stays and the empty layout is set.
                it.success?.let { r ->
                    adapter.setList(r)
                    if (r.size == PAGE_SIZE) adapter.loadMoreModule.loadMoreComplete()
                    else adapter.loadMoreModule.loadMoreEnd(true)
                } ?: adapter.setEmptyView(R.layout.layout_empty_match_parent)
            }
        }
    }

    companion object {
        private const val PAGE_SIZE = 10
    }
}
