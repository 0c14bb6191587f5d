/*
 * Shows a paged list of courses that one coupon can be used for, fetched by the coupon's scope.
 * The coupon travels as JSON, either in the launch intent or in saved state, and it is written
 * back on save so it survives recreation. loadRefresh replaces the whole list and chooses an empty
 * or error placeholder. loadMore appends pages and stops paging once a page comes back shorter
 * than PAGE_SIZE. Both use the last loaded item's createdTime as a cursor. Tapping a row or its
 * course icon opens the course detail screen.
 */
package com.velrito.witty.view.me.coupon

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.velrito.witty.R
import com.velrito.witty.common.ext.fromJson
import com.velrito.witty.common.ext.gone
import com.velrito.witty.common.ext.toJson
import com.velrito.witty.common.ext.visible
import com.velrito.witty.model.wallet.CouponModel
import com.velrito.witty.net.http.ApiError
import com.velrito.witty.net.http.ApiHelper
import com.velrito.witty.net.http.getScopeCourses
import com.velrito.witty.view.base.BaseActivity
import com.velrito.witty.view.curriculum.CourseDetailActivity
import com.velrito.witty.view.me.coupon.adapter.CouponCourseAdapter
import com.velrito.witty.widget.WittyButton
import kotlinx.android.synthetic.main.activity_coupon_course.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CouponCourseActivity : BaseActivity() {

    /**
     * Stays null when neither the intent nor the saved state carries a coupon, and the request
     * then receives a null scope.
     */
    private var couponModel: CouponModel? = null
    private val adapter by lazy { CouponCourseAdapter() }
    /**
     * Inflated once on first use and reused for every later empty result; the message text is set
     * only at inflation.
     */
    private val emptyView by lazy {
        View.inflate(this, R.layout.loding_empty_view, null).also {
            it.findViewById<TextView>(R.id.tv_message).text = "当前优惠券暂无可购买课程~"
        }
    }
    /**
     * Its refresh button reruns loadRefresh, so a network failure on an empty list can be retried
     * in place.
     */
    private val errorView by lazy {
        View.inflate(this, R.layout.loding_error_view, null).also {
            it.findViewById<WittyButton>(R.id.btn_refresh).setOnClickListener { loadRefresh() }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_coupon_course)
        // This must run before loadRefresh, because the request reads couponModel's scope.
        initParams(savedInstanceState)
        initView()
        initListener()
        loadRefresh()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saved under the same key and format as the launch extra, so initParams can parse either
        // source the same way.
        outState.putString(EXTRA_COUPON_MODEL, couponModel?.toJson())
    }

    private fun initParams(savedInstanceState: Bundle?) {
        // Saved state wins over the intent when the activity is recreated.
        couponModel =
            if (savedInstanceState != null) {
                savedInstanceState.getString(EXTRA_COUPON_MODEL)?.fromJson(CouponModel::class.java)
            } else {
                intent?.getStringExtra(EXTRA_COUPON_MODEL)?.fromJson(CouponModel::class.java)
            }
    }

    private fun initView() {
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
    }

    private fun initListener() {
        title_bar.setLeftClickListener { finish() }
        refresh_layout.setOnRefreshListener { loadRefresh() }
        adapter.loadMoreModule.setOnLoadMoreListener { loadMore() }
        adapter.setOnItemClickListener { _, _, position ->
            val item = adapter.getItem(position)
            CourseDetailActivity.launchForCourse(this, item)
        }
        // The child click listener below only fires for view ids registered here.
        adapter.addChildClickViewIds(R.id.iv_course_icon)
        adapter.setOnItemChildClickListener { _, view, position ->
            val item = adapter.getItem(position)
            when (view.id) {
                R.id.iv_course_icon -> {// 课程图片
                    CourseDetailActivity.launchForCourse(this, item)
                }
            }
        }
    }

    private fun loadRefresh() {
        refresh_layout.isRefreshing = true
        // The cursor is the createdTime of the last row already shown, or 0 when the adapter holds
        // nothing, as on the first load.
        val createdTime = adapter.data.lastOrNull()?.createdTime ?: 0
        val scope = couponModel?.scope
        ApiHelper.INSTANCE.getScopeCourses(
            lifecycleScope,
            scope,
            createdTime,
            desc = true,
            size = PAGE_SIZE
        ) { apiResult ->
            withContext(Dispatchers.Main) {
                refresh_layout.isRefreshing = false
                if (apiResult.isSuccess) {
                    val list = apiResult.success
                    // This replaces every row, so a null or empty result clears what was shown
                    // before.
                    adapter.setList(list)
                    if (list.isNullOrEmpty()) {
                        adapter.setEmptyView(emptyView)
                        wittyDividerTitle.gone()
                    } else {
                        wittyDividerTitle.visible()
                    }
                } else if (adapter.itemCount == 0) {
                    adapter.setEmptyView(
                        if (apiResult.failure?.code == ApiError.BAD_NETWORK.code) errorView else emptyView
                    )
                }
            }
        }
    }

    private fun loadMore() {
        // Same cursor rule as loadRefresh, but this request asks for ascending order.
        val createdTime = adapter.data.lastOrNull()?.createdTime ?: 0
        val scope = couponModel?.scope
        ApiHelper.INSTANCE.getScopeCourses(
            lifecycleScope,
            scope,
            createdTime,
            desc = false,
            size = PAGE_SIZE
        ) { apiResult ->
            withContext(Dispatchers.Main) {
                if (apiResult.isSuccess) {
                    val list = apiResult.success
                    if (list.isNullOrEmpty()) {
                        adapter.loadMoreModule.loadMoreEnd()
                    } else {
                        adapter.addData(list)
                        // With PAGE_SIZE 10, a page of 7 rows is appended and paging ends. A full
                        // page of 10 calls loadMoreComplete, so scrolling can request the next
                        // page.
                        if (list.size < PAGE_SIZE) {
                            adapter.loadMoreModule.loadMoreEnd()
                        } else {
                            adapter.loadMoreModule.loadMoreComplete()
                        }
                    }
                } else {
                    // Rows already added stay in place, and only the load-more footer is marked as
                    // failed.
                    adapter.loadMoreModule.loadMoreFail()
                }
            }
        }
    }

    companion object {
        private const val PAGE_SIZE = 10
        private const val EXTRA_COUPON_MODEL = "extra_coupon_model"

        /**
         * Serializes the coupon to JSON under EXTRA_COUPON_MODEL, which is the form initParams
         * reads back.
         */
        fun launch(context: Context, couponModel: CouponModel) {
            val intent = Intent(context, CouponCourseActivity::class.java)
            intent.putExtra(EXTRA_COUPON_MODEL, couponModel.toJson())
            context.startActivity(intent)
        }
    }
}
