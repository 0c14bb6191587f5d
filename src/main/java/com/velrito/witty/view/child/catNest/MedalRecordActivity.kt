/*
 * Shows a paged list of medal records with pull-to-refresh and load-more. onCreate wires the list
 * to a RecordAdapter and calls onRefresh straight away, which fetches the first page and replaces
 * the list. Scrolling to the end calls loadMore, which asks for the records after the last shown
 * one's createdTime and appends them. Both callbacks switch to the main thread before touching the
 * adapter or the refresh view.
 */
package com.velrito.witty.view.child.catNest

import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.velrito.witty.R
import com.velrito.witty.net.http.ApiHelper
import com.velrito.witty.net.http.getMedalRecords
import com.velrito.witty.view.base.BaseActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MedalRecordActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener {

    /**
     * Every row shows the medal drawable as its icon.
     */
    private val adapter = RecordAdapter(com.velrito.witty.R.drawable.ic_medal)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_medal_record)
        fullscreen(true)

        findViewById<RecyclerView>(R.id.list).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.list).adapter = adapter
        adapter.loadMoreModule.setOnLoadMoreListener {
            loadMore()
        }
        findViewById<SwipeRefreshLayout>(R.id.refresh).setOnRefreshListener(this)
        // Loads the first page at once, without waiting for a swipe.
        onRefresh()
    }

    private fun loadMore() {
        // The createdTime of the last loaded record is the cursor, or 0 when the list is empty, so
        // each request carries on from where the previous page ended.
        ApiHelper.INSTANCE.getMedalRecords(
            lifecycleScope,
            adapter.data.lastOrNull()?.createdTime ?: 0,
            false,
            PAGE_SIZE
        ) {
            withContext(Dispatchers.Main) {
                it.success?.apply {
                    adapter.addData(this)
                    // A full page means more records may follow. With PAGE_SIZE 10, a page of 10
                    // keeps load-more active, while a page of 7 ends it.
                    if (size == PAGE_SIZE) {
                        adapter.loadMoreModule.loadMoreComplete()
                    } else {
                        adapter.loadMoreModule.loadMoreEnd(true)
                    }
                } ?: run {
                    // A null success leaves the list as it is and marks this load-more as failed.
                    adapter.loadMoreModule.loadMoreFail()
                }
            }
        }
    }

    override fun onRefresh() {
        // The spinner is turned on here by hand because this method also runs from onCreate, where
        // no swipe started it.
        findViewById<SwipeRefreshLayout>(com.velrito.witty.R.id.refresh).isRefreshing = true
        ApiHelper.INSTANCE.getMedalRecords(lifecycleScope, 0, true, PAGE_SIZE) {
            withContext(Dispatchers.Main) {
                findViewById<SwipeRefreshLayout>(com.velrito.witty.R.id.refresh).isRefreshing = false
                it.success?.apply {
                    // Replaces the list rather than appending to it, so pages loaded earlier are
                    // dropped.
                    adapter.setList(this)
                    if (size == PAGE_SIZE) {
                        adapter.loadMoreModule.loadMoreComplete()
                    } else {
                        adapter.loadMoreModule.loadMoreEnd(true)
                    }
                } ?: run {
                    // On failure the existing list is kept, and the empty-view layout is set on
                    // the adapter.
                    adapter.setEmptyView(com.velrito.witty.R.layout.layout_empty_match_parent)
                }
            }
        }
    }

    companion object {
        private const val PAGE_SIZE = 10
    }
}
