/*
 * Shows a paged list of course groups for one course type, optionally filtered by a stage list,
 * with pull-to-refresh and load-more. Both are built and passed in through newInstance and read
 * back in onCreate. onViewCreated wires the list and listeners, then triggers the first refresh.
 * Refresh asks for the first page with a cursor of 0, and load-more passes the last shown item's
 * createdTime as the cursor. Results are applied on the main thread, and the adapter's empty,
 * error and load-more states follow from each result.
 */
package com.velrito.witty.view.home

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.velrito.witty.R
import com.velrito.witty.net.http.ApiError
import com.velrito.witty.net.http.ApiHelper
import com.velrito.witty.net.http.getCourses
import com.velrito.witty.view.base.BaseFragment
import com.velrito.witty.view.curriculum.CourseDetailActivity
import com.velrito.witty.view.home.adapter.HomeCategoryAdapter
import com.velrito.witty.widget.WittyButton
import kotlinx.android.synthetic.main.fragment_category_list.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 首页 - 课程类型 列表
 */
class CategoryListFragment : BaseFragment(R.layout.fragment_category_list) {

  companion object {
    const val TAG = "CategoryListFragment"
    private const val PAGE_SIZE = 10

    private const val EXTRA_COURSE_TYPE = "extra_course_type"
    private const val EXTRA_STAGE_LIST = "extra_stage_list"

    @JvmStatic
    fun newInstance(
      courseType: String,
      stageList: ArrayList<String>? = null
    ): CategoryListFragment {
      val fragment = CategoryListFragment()
      val bundle = Bundle()
      bundle.putString(EXTRA_COURSE_TYPE, courseType)
      // A null stage list and an empty one are kept distinct; loadRefresh treats an empty list as
      // having no matching courses.
      bundle.putStringArrayList(EXTRA_STAGE_LIST, stageList)
      fragment.arguments = bundle
      return fragment
    }
  }

  private var courseType: String = ""
  private var stageList: ArrayList<String>? = null
  private val adapter by lazy { HomeCategoryAdapter() }
  /**
   * Inflated once on first use, so it needs the fragment to be attached to a context.
   */
  private val emptyView by lazy {
    val view = View.inflate(requireContext(), R.layout.loding_empty_view, null)
    view.findViewById<TextView>(R.id.tv_message).text = "暂无适合孩子的课程"
    return@lazy view
  }
  /**
   * Its refresh button clears the error view and runs a full refresh.
   */
  private val errorView by lazy {
    val view = View.inflate(requireContext(), R.layout.loding_error_view, null)
    view.findViewById<WittyButton>(R.id.btn_refresh).setOnClickListener {
      clickEmptyRefresh()
    }
    return@lazy view
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // A missing argument falls back to an empty course type rather than null.
    courseType = arguments?.getString(EXTRA_COURSE_TYPE) ?: ""
    stageList = arguments?.getStringArrayList(EXTRA_STAGE_LIST)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    initView(view)
    initListener()
    loadRefresh()
  }

  private fun initView(view: View) {
    recyclerView.layoutManager = LinearLayoutManager(view.context)
    recyclerView.adapter = adapter
    recyclerView.itemAnimator = null
  }

  private fun initListener() {
    refresh_layout.setOnRefreshListener {
      loadRefresh()
    }
    adapter.loadMoreModule.setOnLoadMoreListener {
      loadMore()
    }
    // The info button and a tap on the whole row both open the detail screen for the same item.
    adapter.addChildClickViewIds(R.id.btn_info)
    adapter.setOnItemChildClickListener { _, view, position ->
      if (view.id == R.id.btn_info) {
        CourseDetailActivity.launchForCourse(requireContext(), adapter.getItem(position))
      }
    }
    adapter.setOnItemClickListener { _, _, position ->
      CourseDetailActivity.launchForCourse(requireContext(), adapter.getItem(position))
    }
  }

  /**
   * 下拉刷新
   */
  private fun loadRefresh() {
    refresh_layout.isRefreshing = true
    // A non-null but empty stage list shows the empty view and stops the spinner at once; the
    // request below is still made.
    if (stageList != null && stageList!!.size == 0) {
      refresh_layout.isRefreshing = false
      adapter.setEmptyView(emptyView)
    }
    // Runs in the view lifecycle scope, so it is cancelled when the view is destroyed.
    ApiHelper.INSTANCE.getCourses(
      viewLifecycleOwner.lifecycleScope,
      null,
      listOf(courseType),
      stageList,
      0L,
      false,
      PAGE_SIZE
    ) { result ->
      withContext(Dispatchers.Main) {
        refresh_layout.isRefreshing = false
        if (result.isSuccess) {
          val courseGroups = result.success
          adapter.setList(courseGroups)
          if (courseGroups.isNullOrEmpty()) {
            adapter.setEmptyView(emptyView)
          }
        } else if (adapter.itemCount == 0) {
          // Only a bad-network failure gets the view with a refresh button; any other failure
          // shows the plain empty view.
          val view = if (result.failure?.code == ApiError.BAD_NETWORK.code) errorView else emptyView
          adapter.setEmptyView(view)
        }
      }
    }
  }

  /**
   * 上滑加载
   */
  private fun loadMore() {
    // The last item's createdTime is the cursor for the next page; with no items it falls back to
    // 0, the same as a first-page refresh.
    val createdTime = adapter.data.lastOrNull()?.createdTime ?: 0L
    ApiHelper.INSTANCE.getCourses(
      lifecycleScope,
      null,
      listOf(courseType),
      stageList,
      createdTime,
      false,
      PAGE_SIZE
    ) { result ->
      withContext(Dispatchers.Main) {
        if (result.isSuccess) {
          val courseGroups = result.success
          if (courseGroups.isNullOrEmpty()) {
            adapter.loadMoreModule.loadMoreEnd()
          } else {
            adapter.addData(courseGroups)
            // For example, 7 items against a page size of 10 means no further page. Exactly 10
            // keeps load-more enabled, so one more request may return nothing.
            if (courseGroups.size < PAGE_SIZE) {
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

  private fun clickEmptyRefresh() {
    // The empty view is removed first so the refresh spinner is not hidden behind a stale
    // placeholder.
    adapter.removeEmptyView()
    loadRefresh()
  }

}
