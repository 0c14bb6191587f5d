/*
 * Searches moments either for children or for teachers and shows them in a two-column paged grid.
 * The search bar callback calls loadRefresh, which clears the list, stores the keywords and
 * fetches a first page. Load-more then reuses those keywords and pages by the last item's
 * createdTime cursor, or by pageIndex when the keyword is the fixed teacher literal. Results reach
 * the adapter on the main thread, and a network failure shows a retryable error view. Item clicks
 * open details or toggle likes through MomentVM, and EventBus events keep loaded items in step
 * with changes made elsewhere.
 */
package com.velrito.witty.view.moment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView

import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.velrito.witty.R
import com.velrito.witty.common.Event
import com.velrito.witty.common.ext.repeatClickLock
import com.velrito.witty.common.ext.showKeyboard
import com.velrito.witty.model.moment.MomentModel
import com.velrito.witty.model.moment.liked
import com.velrito.witty.net.http.ApiError
import com.velrito.witty.net.http.ApiHelper
import com.velrito.witty.net.http.ApiResult
import com.velrito.witty.net.http.getTeacherMoments
import com.velrito.witty.net.http.searchStudentMoments
import com.velrito.witty.net.http.searchTeacherMoments
import com.velrito.witty.view.base.BaseActivity
import com.velrito.witty.view.moment.adapter.SquareMomentAdapter
import com.velrito.witty.view.moment.adapter.TeacherMomentAdapter
import com.velrito.witty.widget.WittyButton
import com.velrito.witty.widget.WittySearchBar

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 搜学生
 * 搜老师
 */
class MomentSearchActivity : BaseActivity() {

    /**
     * Chosen once in onCreate and kept across recreation; it picks the adapter, the search hint
     * and which API each load calls.
     */
    private var type = SearchType.SEARCH_CHILD

    /**
     * Assigned in initView, so initView must run before initListener and before any load touches
     * it.
     */
    private lateinit var adapter: BaseQuickAdapter<MomentModel, BaseViewHolder>

    /**
     * Used only by the fixed-keyword teacher path: reset to 1 on refresh and raised only after a
     * load-more page succeeds.
     */
    private var pageIndex = 1
    /**
     * Holds the last submitted search, so load-more and the error view's retry button query the
     * same text the list was built from.
     */
    private var keywords: String = ""

    /**
     * Inflated once on first use and then reused; it is set when a page is empty or a request
     * fails without a network error.
     */
    private val emptyView: View by lazy {
        View.inflate(this, R.layout.loding_empty_view, null).apply {
            this.findViewById<TextView>(R.id.tv_message).text = "暂无该搜索内容哦~"
        }
    }

    /**
     * The retry button reruns the whole refresh with the stored keywords rather than repeating
     * only the failed page.
     */
    private val errorView: View by lazy {
        View.inflate(this, R.layout.loding_error_view, null).apply {
            this.findViewById<WittyButton>(R.id.btn_refresh).setOnClickListener {
                loadRefresh(keywords)
            }
        }
    }

    private val momentVM: MomentVM by lazy {
        MomentVM(this, lifecycleScope)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_moment_search)
        // Saved state wins over the intent; a missing or wrongly typed extra falls back to
        // SEARCH_CHILD.
        type = if (savedInstanceState != null) {
            savedInstanceState.getSerializable(EXTRA_TYPE) as? SearchType ?: SearchType.SEARCH_CHILD
        } else {
            intent?.getSerializableExtra(EXTRA_TYPE) as? SearchType ?: SearchType.SEARCH_CHILD
        }
        initView()
        initListener()
        // Registered here and unregistered in onDestroy, so onEventBus receives events only while
        // the activity exists.
        EventBus.getDefault().register(this)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable(EXTRA_TYPE, type)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    private fun initView() {
        adapter = if (type == SearchType.SEARCH_CHILD) {
            findViewById<WittySearchBar>(R.id.searchBar).setHintText("宝贝昵称/课程名称")
            SquareMomentAdapter()
        } else {
            findViewById<WittySearchBar>(R.id.searchBar).setHintText("搜老师花名")
            TeacherMomentAdapter()
        }
        // Two columns, vertical, not reversed.
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
            GridLayoutManager(this, 2, LinearLayoutManager.VERTICAL, false)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        // Having no animator means items replaced by setData after a like or an event redraw in
        // place without a change animation.
        findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = null
        findViewById<SwipeRefreshLayout>(R.id.refresh_layout).apply {
            // Pull-to-refresh gestures are off; isRefreshing is still toggled from code and acts
            // only as a loading spinner.
            isEnabled = false
        }
        // Posted so the keyboard is requested after the field has been laid out.
        findViewById<EditText>(R.id.edit).post {
            findViewById<EditText>(R.id.edit).showKeyboard()
        }
    }

    private fun initListener() {
        findViewById<TextView>(R.id.tv_cancel).setOnClickListener {
            finish()
        }
        adapter.loadMoreModule.setOnLoadMoreListener {
            loadMore()
        }
        adapter.addChildClickViewIds(R.id.image, R.id.containerLike, R.id.cl_like)
        adapter.setOnItemChildClickListener { _, view, position ->
            view.repeatClickLock()
            when (view.id) {
                R.id.image -> {
                    MomentDetailsActivity.launch(
                        this,
                        adapter.getItem(position)
                    )
                }
                R.id.containerLike, R.id.cl_like -> {
                    clickLike(position)
                }
            }
        }
        // Each submitted search goes through loadRefresh.
        findViewById<WittySearchBar>(R.id.searchBar).onClickSearchCallback = { text ->
            loadRefresh(text)
        }
    }

    /**
     * Clears the current results and loads the first page for the given keywords.
     */
    private fun loadRefresh(keywords: String) {
        findViewById<SwipeRefreshLayout>(R.id.refresh_layout).apply {
            isRefreshing = true
        }
        this@MomentSearchActivity.keywords = keywords
        // Clearing first means the cursor below always comes out as 0L, so a refresh starts from
        // the beginning.
        adapter.setList(null)
        adapter.removeEmptyView()
        val cursor = adapter.data.lastOrNull()?.createdTime ?: 0L
        if (type == SearchType.SEARCH_CHILD) {
            ApiHelper.INSTANCE.searchStudentMoments(
                lifecycleScope,
                keywords,
                cursor,
                true,
                10
            ) { apiResult ->
                withContext(Dispatchers.Main) {
                    findViewById<SwipeRefreshLayout>(R.id.refresh_layout).apply {
                        isRefreshing = false
                    }
                    onRefresh(apiResult)
                }
            }
        } else {
            // The exact literal keyword swaps search for the plain paged teacher list, which
            // starts at page 1 and returns its items under success.data.
            if (keywords == "老师") {
                pageIndex = 1
                ApiHelper.INSTANCE.getTeacherMoments(
                    lifecycleScope,
                    pageIndex,
                    10
                ) { apiResult ->
                    withContext(Dispatchers.Main) {
                        findViewById<SwipeRefreshLayout>(R.id.refresh_layout).apply {
                            isRefreshing = false
                        }
                        if (apiResult.isSuccess) {
                            val list = apiResult.success?.data
                            adapter.setList(list)
                            if (list == null || list.isEmpty()) {
                                adapter.setEmptyView(emptyView)
                            }
                        } else {
                            adapter.setEmptyView(
                                if (apiResult.failure?.code == ApiError.BAD_NETWORK.code) {
                                    errorView
                                } else {
                                    emptyView
                                }
                            )
                        }
                    }
                }
            } else {
                ApiHelper.INSTANCE.searchTeacherMoments(
                    lifecycleScope,
                    keywords,
                    cursor,
                    true,
                    10
                ) { apiResult ->
                    withContext(Dispatchers.Main) {
                        findViewById<SwipeRefreshLayout>(R.id.refresh_layout).apply {
                            isRefreshing = false
                        }
                        onRefresh(apiResult)
                    }
                }
            }
        }
    }

    /**
     * Applies a first page from either search API, whose success is the list itself; an empty or
     * null list shows the empty view.
     */
    private fun onRefresh(apiResult: ApiResult<List<MomentModel>>) {
        if (apiResult.isSuccess) {
            val list = apiResult.success
            adapter.setList(list)
            if (list == null || list.isEmpty()) {
                adapter.setEmptyView(emptyView)
            }
        } else {
            adapter.setEmptyView(
                if (apiResult.failure?.code == ApiError.BAD_NETWORK.code) {
                    errorView
                } else {
                    emptyView
                }
            )
        }
    }

    /**
     * Requests the page after the last loaded item, using its createdTime as the cursor, or 0L
     * when the list is empty.
     */
    private fun loadMore() {
        val cursor = adapter.data.lastOrNull()?.createdTime ?: 0L
        if (type == SearchType.SEARCH_CHILD) {
            ApiHelper.INSTANCE.searchStudentMoments(
                lifecycleScope,
                keywords,
                cursor,
                false,
                10
            ) { apiResult ->
                withContext(Dispatchers.Main) {
                    onLoadMore(apiResult)
                }
            }
        } else {
            if (keywords == "老师") {
                ApiHelper.INSTANCE.getTeacherMoments(
                    lifecycleScope,
                    pageIndex + 1,
                    10
                ) { apiResult ->
                    withContext(Dispatchers.Main) {
                        if (apiResult.isSuccess) {
                            // Raised only on success, so a failed page is asked for again with the
                            // same number on the next load-more.
                            pageIndex++
                            val list = apiResult.success?.data
                            if (list == null || list.isEmpty()) {
                                adapter.loadMoreModule.loadMoreEnd()
                            } else {
                                adapter.addData(list)
                                // Ten is the requested page size, so a short page ends paging: for
                                // example, 7 items gives loadMoreEnd while 10 gives
                                // loadMoreComplete and allows another request.
                                if (list.size < 10) {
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
            } else {
                ApiHelper.INSTANCE.searchTeacherMoments(
                    lifecycleScope,
                    keywords,
                    cursor,
                    false,
                    10
                ) { apiResult ->
                    withContext(Dispatchers.Main) {
                        onLoadMore(apiResult)
                    }
                }
            }
        }
    }

    /**
     * Appends a search page and sets the load-more state with the same size-10 rule; a failure
     * marks the load as failed so the adapter can offer a retry.
     */
    private fun onLoadMore(apiResult: ApiResult<List<MomentModel>>) {
        if (apiResult.isSuccess) {
            val list = apiResult.success
            if (list == null || list.isEmpty()) {
                adapter.loadMoreModule.loadMoreEnd()
            } else {
                adapter.addData(list)
                if (list.size < 10) {
                    adapter.loadMoreModule.loadMoreEnd()
                } else {
                    adapter.loadMoreModule.loadMoreComplete()
                }
            }
        } else {
            adapter.loadMoreModule.loadMoreFail()
        }
    }

    /**
     * Sends unlike if the item is already liked and like if it is not, keeping the loading dialog
     * up until the callback runs.
     */
    private fun clickLike(position: Int) {
        val item = adapter.getItem(position)
        val operation = if (item.liked) {
            momentVM::unlikeMoment
        } else {
            momentVM::likeMoment
        }
        showLoading()
        operation.invoke(item) { resultItem ->
            dismissLoading()
            if (resultItem != null) {
                // Writes the result back at the position captured at tap time; a null result
                // leaves the row unchanged.
                adapter.setData(position, resultItem)
            }
        }
    }

    /**
     * Runs on the main thread so it can change the adapter directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(event: Event) {
        when (event.action) {
            "event_moment_info_changed" -> {
                val item = event.obj1 as? MomentModel ?: return
                // Matches by id, so edits to moments that are not in the current results are
                // ignored.
                val oldItem = adapter.data.firstOrNull { it.id == item.id } ?: return
                val oldItemPos = adapter.getItemPosition(oldItem)
                if (oldItemPos < 0) return
                adapter.setData(oldItemPos, item)
            }
            "event_moment_added" -> {
                val item = event.obj1 as? MomentModel ?: return
                // A newly added moment is placed at the top of the results whatever the search is,
                // and the grid scrolls there to show it.
                adapter.addData(0, item)
                findViewById<RecyclerView>(R.id.recyclerView).scrollToPosition(0)
            }
        }
    }

    companion object {
        private const val EXTRA_TYPE = "extra_type"
        /**
         * Passes the search type as a serializable extra, which onCreate reads back.
         */
        fun launch(context: Context, searchType: SearchType) {
            val starter = Intent(context, MomentSearchActivity::class.java)
            starter.putExtra(EXTRA_TYPE, searchType)
            context.startActivity(starter)
        }
    }

    enum class SearchType {
        SEARCH_TEACHER,
        SEARCH_CHILD
    }
}
