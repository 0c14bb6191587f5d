/*
 * Shows a paged list of system notices. initView fills the adapter with the first PAGE_SIZE rows
 * read from the local database, and loadRefresh then replaces them with the newest page fetched
 * through noticeManager. Pull-to-refresh repeats that refresh, and the adapter's load-more module
 * calls loadMore, which asks for the page after the createdTime of the last row held. All three
 * queries pass the same page size and the same type filter, listOf(3). Tapping a row marks it
 * read, then opens either its url through LinkHandler or MessageDetailActivity.
 */
package com.velrito.witty.view.curriculum

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.velrito.witty.R
import com.velrito.witty.manager.account.noticeManager
import com.velrito.witty.manager.other.LinkHandler
import com.velrito.witty.model.notice.NoticeModel
import com.velrito.witty.view.base.BaseActivity
import com.velrito.witty.view.curriculum.adapter.MessageNotifyAdapter
import kotlinx.android.synthetic.main.activity_system_message.*

class SystemMessageActivity : BaseActivity() {

    private val adapter by lazy { MessageNotifyAdapter() }

    // Inflated on the first empty refresh and reused by later ones, with its message text set at
    // that time.
    private val emptyView by lazy {
        View.inflate(this, R.layout.loding_empty_view, null).apply {
            this.findViewById<TextView>(R.id.tv_message).text = "暂未收到系统消息通知~"
        }
    }

    companion object {

        private const val PAGE_SIZE = 10

        /**
         * Starts the screen with a plain intent and no extras, since the screen loads its own
         * data.
         */
        fun launch(context: Context) {
            val intent = Intent(context, SystemMessageActivity::class.java)
            context.startActivity(intent)
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_system_message)
        this.initView()
        this.initListener()
        // Runs after initView, so the rows from the database show until the newest page answers.
        this.loadRefresh()

    }

    private fun initView() {
        rvList.layoutManager = LinearLayoutManager(this)
        rvList.adapter = adapter
        // 从数据库中获取系统消息通知
        val list = noticeManager.getNoticesFromDB(0, true, PAGE_SIZE, listOf(3))
        adapter.setList(list)
    }

    private fun initListener() {
        // 左边的点击事件
        title_bar.setLeftClickListener {
            finish()
        }
        refresh_layout.setOnRefreshListener {
            // 下拉刷新
            loadRefresh()

        }
        // 加载更多
        adapter.loadMoreModule.setOnLoadMoreListener {
            this.loadMore()
        }
        adapter.addChildClickViewIds(R.id.item, R.id.iv_delete)
        // Only taps on R.id.item have an action here.
        adapter.setOnItemChildClickListener { _, view, position ->
            val item = adapter.getItem(position)
            when (view.id) {
                R.id.item -> {
                    // 标为已读
                    noticeManager.read(item)
                    val url = item.url
                    // A null or empty url falls back to the in-app detail screen, and any other
                    // value goes to LinkHandler.
                    if (url.isNullOrEmpty()) {
                        MessageDetailActivity.launch(this, item)
                    } else {
                        // 根据返回设置为什么操作
                        LinkHandler.handleSchema(this,url)
                    }
                }
                else -> {

                }
            }
        }
    }

    /**
     * 下拉刷新
     */
    private fun loadRefresh() {
        refresh_layout.isRefreshing = true
        // A refresh asks for the newest page (cursor 0): a cursor at the last item shown left it out.
        noticeManager.getNotices(lifecycleScope, 0L, true, PAGE_SIZE, listOf(3)) { state, result ->
            refresh_layout.isRefreshing = false
            if (!result.isNullOrEmpty()) {
                adapter.setList(result)

            } else {
                adapter.setEmptyView(emptyView)
            }

        }
    }

    /**
     * 加载更多
     */
    private fun loadMore() {
        // The cursor is the createdTime of the last row held, so 500 requests the page after 500.
        // With no rows it falls back to 0.
        val lastTime = adapter.data.lastOrNull()?.createdTime ?: 0L
        noticeManager.getNotices(lifecycleScope, lastTime, false, PAGE_SIZE, listOf(3)) { _, result ->
            if (result.isNullOrEmpty()) {
                // 数据为空情况下，没有数据
                adapter.loadMoreModule.loadMoreEnd(false)
            } else {
                adapter.addData(result)
                // A short page means the end. With PAGE_SIZE 10, a page of 7 rows ends loading,
                // while exactly 10 marks the load complete so another load may follow.
                if (result.size < PAGE_SIZE) {
                    adapter.loadMoreModule.loadMoreEnd(false)
                } else {
                    adapter.loadMoreModule.loadMoreComplete()
                }
            }
        }
    }
}
