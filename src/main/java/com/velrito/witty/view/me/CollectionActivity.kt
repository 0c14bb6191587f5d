/*
 * Shows the user's collected courses and course packages in a paged list with pull-to-refresh,
 * load-more and per-row collect toggles. onCreate sets the layout, wires the list and listeners,
 * then calls loadRefresh. loadRefresh and loadMore both request a page through
 * getCollectedCourses, using the createdTime of the adapter's last item as the cursor, and switch
 * to the main dispatcher before touching views. The adapter's data is the shared state: its last
 * item sets the cursor, its item count picks the placeholder view, and clickCollect removes or
 * redraws rows in it.
 */
package com.velrito.witty.view.me

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager

import com.velrito.witty.R
import com.velrito.witty.common.ext.toast
import com.velrito.witty.manager.account.courseManager
import com.velrito.witty.model.course.CourseContainer
import com.velrito.witty.model.course.isCollected
import com.velrito.witty.net.http.ApiError
import com.velrito.witty.net.http.ApiHelper
import com.velrito.witty.net.http.getCollectedCourses
import com.velrito.witty.view.base.BaseActivity
import com.velrito.witty.view.curriculum.CourseDetailActivity
import com.velrito.witty.view.me.adapter.CollectionAdapter
import com.velrito.witty.widget.WittyButton

import kotlinx.android.synthetic.main.activity_collection.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CollectionActivity : BaseActivity() {

    companion object {
        /**
         * Sent as the page size and reused by loadMore to detect the last page; with 4, a page of
         * 3 items ends paging while a page of 4 allows another load.
         */
        private const val PAGE_SIZE = 4

        fun launch(context: Context) {
            context.startActivity(Intent(context, CollectionActivity::class.java))
        }
    }

    private val adapter by lazy { CollectionAdapter() }

    /**
     * Inflated once on first use and reused by every path that shows an empty list.
     */
    private val emptyView by lazy {
        View.inflate(this, R.layout.loding_empty_view, null).apply {
            findViewById<TextView>(R.id.tv_message).text = "暂无收藏课程~"
        }
    }

    /**
     * Its refresh button reruns loadRefresh, so a network failure can be retried from the
     * placeholder.
     */
    private val errorView by lazy {
        View.inflate(this, R.layout.loding_error_view, null).apply {
            findViewById<WittyButton>(R.id.btn_refresh).setOnClickListener { loadRefresh() }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_collection)
        initView()
        initListener()
        loadRefresh()
    }

    private fun initView() {
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
    }

    private fun initListener() {
        title_bar.setLeftClickListener {
            finish()
        }
        refresh_layout.setOnRefreshListener {
            loadRefresh()
        }
        adapter.loadMoreModule.setOnLoadMoreListener {
            loadMore()
        }
        adapter.setOnItemClickListener { _, _, position ->
            val item = adapter.getItem(position)
            // Type 0 opens the container's group as a course; any other type opens its package,
            // and a null payload for that type makes the click do nothing.
            if (item.type == 0) {
                item.group?.let { CourseDetailActivity.launchForCourse(this, it) }
            } else {
                item.`package`?.let { CourseDetailActivity.launchForPackage(this, it) }
            }
        }
        // Child clicks reach the listener below only for view ids registered here.
        adapter.addChildClickViewIds(R.id.btnCollect, R.id.btn_detail)
        adapter.setOnItemChildClickListener { _, view, position ->
            val item = adapter.getItem(position)
            when (view.id) {
                R.id.btnCollect -> {
                    clickCollect(item)
                }
                R.id.btn_detail -> {
                    if (item.type == 0) {
                        item.group?.let { CourseDetailActivity.launchForCourse(this, it) }
                    } else {
                        item.`package`?.let { CourseDetailActivity.launchForPackage(this, it) }
                    }
                }
            }
        }
    }

    private fun loadRefresh() {
        refresh_layout.isRefreshing = true
        // The cursor is the last loaded item's createdTime, or 0L when the list is empty, as on
        // the first load; this call passes true and loadMore passes false.
        val time = adapter.data.lastOrNull()?.createdTime ?: 0L
        ApiHelper.INSTANCE.getCollectedCourses(lifecycleScope, time, true, PAGE_SIZE) {
            // The result block suspends, and views are only changed after switching to Main.
            withContext(Dispatchers.Main) {
                refresh_layout.isRefreshing = false
                if (it.isSuccess) {
                    val data = it.success

                    // A successful result replaces the whole list, and a null or empty result also
                    // shows the empty placeholder.
                    adapter.setList(data)
                    if (data.isNullOrEmpty()) {
                        adapter.setEmptyView(emptyView)
                    }
                    return@withContext
                }
                // Placeholders change only when nothing is shown, so a failed refresh keeps the
                // current rows; BAD_NETWORK shows the retry view and any other failure shows the
                // empty view.
                if (adapter.itemCount == 0) {
                    if (it.failure?.code == ApiError.BAD_NETWORK.code) {
                        adapter.setEmptyView(this@CollectionActivity.errorView)
                    } else {
                        adapter.setEmptyView(emptyView)
                    }
                }
            }
        }
    }

    private fun loadMore() {
        val time = adapter.data.lastOrNull()?.createdTime ?: 0L
        ApiHelper.INSTANCE.getCollectedCourses(lifecycleScope, time, false, PAGE_SIZE) {
            withContext(Dispatchers.Main) {
                if (it.isSuccess) {
                    val data = it.success
                    // An empty page ends paging, a short page is appended and ends it, and a full
                    // page is appended and leaves load-more open.
                    if (data.isNullOrEmpty()) {
                        adapter.loadMoreModule.loadMoreEnd()
                    } else {
                        adapter.addData(data)
                        if (data.size < PAGE_SIZE) {
                            adapter.loadMoreModule.loadMoreEnd()
                        } else {
                            adapter.loadMoreModule.loadMoreComplete()
                        }
                    }
                    return@withContext
                }
                // Marks the load as failed, so the load-more footer can retry it.
                adapter.loadMoreModule.loadMoreFail()
            }
        }
    }

    /**
     * Toggles collection of the group (type 0) or package, showing the loading dialog before the
     * call and dismissing it in the callback. A null payload does nothing and shows no dialog.
     */
    private fun clickCollect(courseContainer: CourseContainer) {
        if (courseContainer.type == 0) {
            courseContainer.group?.let {
                showLoading()
                if (it.isCollected()) {
                    // On success the row is removed, since this screen lists only collected items,
                    // and the empty view appears once the last row is gone.
                    courseManager.uncollectCourse(lifecycleScope, it) { success, msg ->
                        dismissLoading()
                        if (success) {
                            it.collectId = null
                            courseContainer.group = it
                            adapter.remove(courseContainer)
                            toast("取消收藏成功")
                            if (adapter.itemCount == 0) {
                                adapter.setEmptyView(emptyView)
                            }
                        } else {
                            toast(msg ?: "取消收藏失败，请重试")
                        }
                    }
                } else {
                    // On success the returned id is stored in collectId and only this row is
                    // redrawn; its position is looked up by the container object.
                    courseManager.collectCourse(lifecycleScope, it) { success, id, msg ->
                        dismissLoading()
                        if (success) {
                            it.collectId = id
                            courseContainer.group = it
                            adapter.notifyItemChanged(adapter.getItemPosition(courseContainer))
                        } else {
                            toast(msg ?: "收藏失败，请重试")
                        }
                    }
                }
            }
        } else {
            courseContainer.`package`?.let {
                showLoading()
                if (it.isCollected()) {
                    // Same uncollect flow as for a group, applied to the package.
                    courseManager.uncollectPackage(lifecycleScope, it) { success, msg ->
                        dismissLoading()
                        if (success) {
                            it.collectId = null
                            courseContainer.`package` = it
                            adapter.remove(courseContainer)
                            toast("取消收藏成功")
                            if (adapter.itemCount == 0) {
                                adapter.setEmptyView(emptyView)
                            }
                        } else {
                            toast(msg ?: "取消收藏失败，请重试")
                        }
                    }
                } else {
                    // Same collect flow as for a group: the returned id goes into the package's
                    // collectId and the row is redrawn.
                    courseManager.collectPackage(lifecycleScope, it) { success, id, msg ->
                        dismissLoading()
                        if (success) {
                            it.collectId = id
                            courseContainer.`package` = it
                            adapter.notifyItemChanged(adapter.getItemPosition(courseContainer))
                        } else {
                            toast(msg ?: "收藏失败，请重试")
                        }
                    }
                }
            }
        }
    }
}
