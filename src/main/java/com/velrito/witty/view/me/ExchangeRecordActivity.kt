/*
 * Shows a paged list of coin records fetched through ApiHelper.getCoinRecords, with
 * pull-to-refresh and load-more. Both loaders key the request on the createdTime of the last item
 * the adapter holds, and switch to the main dispatcher before touching views. A refresh replaces
 * the adapter data with setList, while load-more appends with addData and tells the load-more
 * module whether more pages remain. Empty and error placeholders are inflated once, on first use,
 * and swapped in as the adapter's empty view.
 */
package com.velrito.witty.view.me

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.velrito.witty.R
import com.velrito.witty.common.ext.toTime
import com.velrito.witty.net.http.ApiError
import com.velrito.witty.net.http.ApiHelper
import com.velrito.witty.net.http.getCoinRecords
import com.velrito.witty.net.http.response.RecordResult
import com.velrito.witty.view.base.BaseActivity
import com.velrito.witty.widget.WittyButton
import kotlinx.android.synthetic.main.activity_exchange_record.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ExchangeRecordActivity : BaseActivity() {

    /**
     * Views and listeners are wired before the first refresh, so the spinner and adapter are ready
     * when results arrive.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_exchange_record)
        initView()
        initListener()
        loadRefresh()
    }

    private fun initView() {
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
        recyclerView.itemAnimator = null

    }

    private fun initListener() {
        title_bar.setLeftClickListener { finish() }
        refresh_layout.setOnRefreshListener { loadRefresh() }
        adapter.loadMoreModule.setOnLoadMoreListener { loadMore() }
    }

    private fun loadRefresh() {
        refresh_layout.isRefreshing = true
        // With no items loaded the elvis yields 0L as the key.
        val lastTime = adapter.data.lastOrNull()?.createdTime ?: 0L
        ApiHelper.INSTANCE.getCoinRecords(lifecycleScope, lastTime, true, PAGE_SIZE) { result ->
            withContext(Dispatchers.Main) {
                refresh_layout.isRefreshing = false
                if (result.isSuccess) {
                    val list = result.success
                    // setList drops every existing row before showing the new page.
                    adapter.setList(list)
                    if (list.isNullOrEmpty()) {
                        adapter.setEmptyView(emptyView)
                    }
                } else if (adapter.itemCount == 0) {
                    // Only a failure code equal to ApiError.BAD_NETWORK shows the retry view; any
                    // other failure shows the plain empty view.
                    if (result.failure?.code == ApiError.BAD_NETWORK.code) {
                        adapter.setEmptyView(errorView)
                    } else {
                        adapter.setEmptyView(emptyView)
                    }
                }
            }
        }
    }

    private fun loadMore() {
        val lastTime = adapter.data.lastOrNull()?.createdTime ?: 0L
        ApiHelper.INSTANCE.getCoinRecords(lifecycleScope, lastTime, false, PAGE_SIZE) { result ->
            withContext(Dispatchers.Main) {
                if (result.isSuccess) {
                    val list = result.success
                    if (list.isNullOrEmpty()) {
                        adapter.loadMoreModule.loadMoreEnd()
                        // Leaves only the withContext block, so an empty page adds no data.
                        return@withContext
                    }
                    adapter.addData(list)
                    // With PAGE_SIZE 10, a page of 7 is appended and loading ends, while a full
                    // page of 10 keeps load-more armed for the next scroll.
                    if (list.size < PAGE_SIZE) {
                        adapter.loadMoreModule.loadMoreEnd()
                    } else {
                        adapter.loadMoreModule.loadMoreComplete()
                    }
                } else {
                    // Puts the load-more footer into its failed state, so the next page can be
                    // requested again.
                    adapter.loadMoreModule.loadMoreFail()
                }
            }
        }
    }

    /**
     * Inflated once and reused for every empty state.
     */
    private val emptyView: View by lazy {
        View.inflate(this, R.layout.loding_empty_view, null).apply {
            findViewById<TextView>(R.id.tv_message).text = "暂无记录~"
        }
    }

    private val errorView: View by lazy {
        View.inflate(this, R.layout.loding_error_view, null).apply {
            val btnRefresh = findViewById<WittyButton>(R.id.btn_refresh)
            // Retry runs a full refresh, not load-more.
            btnRefresh.setOnClickListener {
                loadRefresh()
            }
        }
    }

    /**
     * Lazy, so initView and the listeners share one instance.
     */
    private val adapter: DataAdapter by lazy { DataAdapter() }

    companion object {
        private const val PAGE_SIZE = 10

        fun launch(context: Context) {
            context.startActivity(Intent(context, ExchangeRecordActivity::class.java))
        }
    }

    /**
     * Implementing LoadMoreModule gives the adapter the loadMoreModule that initListener and
     * loadMore drive.
     */
    inner class DataAdapter : BaseQuickAdapter<RecordResult, BaseViewHolder>(R.layout.item_exchange_record), LoadMoreModule {

        override fun convert(holder: BaseViewHolder, item: RecordResult) {
            val tvTitle = holder.getView<TextView>(R.id.tv_title)
            val tvDate = holder.getView<TextView>(R.id.tv_date)
            val tvChange = holder.getView<TextView>(R.id.tv_change)
            tvTitle.text = item.desc
            tvDate.text = item.createdTime.toTime("yyyy.MM.dd HH:mm")
            // type 1 is a deduction, anything else a gain
            val sign = if (item.type == 1) '-' else '+'
            tvChange.text = "${sign}${item.value}喵饼"
        }
    }

}
