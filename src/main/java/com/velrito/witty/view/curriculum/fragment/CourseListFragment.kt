/*
 * Shows a paged list of courses for one level, read from the fragment arguments, with
 * pull-to-refresh, load-more and a collect toggle on each course. Levels 2 and 3 never hit the
 * network and only show the empty view. Level 0 also fetches course packages alongside the first
 * course page and puts them in one row at the top. loadRefresh clears the list and requests the
 * first page, and loadMore asks for the next page using the last course's createdTime as a cursor.
 * EventBus is registered while the view exists, so collect changes made on other screens update
 * the matching rows here.
 */
package com.velrito.witty.view.curriculum.fragment

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.velrito.witty.R
import com.velrito.witty.common.Event
import com.velrito.witty.common.ext.toast
import com.velrito.witty.manager.account.courseManager
import com.velrito.witty.model.course.CourseGroup
import com.velrito.witty.model.course.CoursePackage
import com.velrito.witty.model.course.isCollected
import com.velrito.witty.net.http.ApiError
import com.velrito.witty.net.http.ApiHelper
import com.velrito.witty.net.http.getCourses
import com.velrito.witty.net.http.getCoursePackages
import com.velrito.witty.view.base.BaseActivity
import com.velrito.witty.view.base.BaseFragment
import com.velrito.witty.view.curriculum.CourseDetailActivity
import com.velrito.witty.view.curriculum.adapter.CourseListAdapter
import com.velrito.witty.widget.WittyButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class CourseListFragment : BaseFragment(R.layout.fragment_course_list) {

    /**
     * Built the first time initView reads it. Package clicks and course-pack clicks both open
     * CourseDetailActivity.launchForCourse, and collect taps go to clickCollect.
     */
    internal val adapter by lazy {
        CourseListAdapter(lifecycleScope, onClickPackage = {
            CourseDetailActivity.launchForCourse(requireContext(), it)
        }, onClickCollectCourse = {
            clickCollect(it)
        }, onCoursePack = {
            CourseDetailActivity.launchForCourse(requireContext(), it)
        })
    }

    /**
     * 0 also loads packages, 2 and 3 load nothing, and any other value loads courses only.
     */
    private var level = 0

    /**
     * Inflated once and reused. It is shown for levels 2 and 3, for a successful but empty result,
     * and for failures other than a bad network.
     */
    private val emptyView by lazy {
        val emptyView = View.inflate(requireContext(), R.layout.loding_empty_view, null)
        emptyView.findViewById<TextView>(R.id.tv_message).text = "课程研发中，敬请期待~"
        emptyView
    }

    /**
     * 创建错误显示布局
     */
    private val errorView: View by lazy {
        // Used only when the list is empty and the failure code is BAD_NETWORK. Its button reruns
        // loadRefresh.
        val view = View.inflate(requireContext(), R.layout.loding_error_view, null)
        val notDetailRefreshView = view.findViewById<WittyButton>(R.id.btn_refresh)
        notDetailRefreshView.setOnClickListener { loadRefresh() }
        view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // With no arguments the level falls back to 0, which also loads packages.
        level = arguments?.getInt(EXTRA_COURSE_LEVEL) ?: 0

        initView()
        initListener()
        loadRefresh()
        // Registered after the first load starts. onDestroyView unregisters it, so each recreated
        // view registers exactly once.
        EventBus.getDefault().register(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
    }

    private fun initView() {
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        recyclerView.adapter = adapter
        // 解决调用 notifyItemChanged 闪烁问题
        recyclerView.itemAnimator = null
        // 级别 2、3 不请求数据，直接显示空布局
        if (level == 2 || level == 3)
            adapter.setEmptyView(emptyView)
    }

    private fun initListener() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh_layout)
            .setOnRefreshListener { loadRefresh() }
        // Each load-more event fetches the next page after the last course row.
        adapter.loadMoreModule.setOnLoadMoreListener { loadMore() }
    }

    /**
     * Scrolls to the top first, so the cleared and reloaded list starts from row 0.
     */
    fun refreshFromNavBar() {
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.scrollToPosition(0)
        loadRefresh()
    }

    internal fun loadRefresh() {
        // 级别 2、3 不请求数据，取消加载
        if (level == 2 || level == 3) {
            // Stops any spinner started by a pull gesture, since no request will finish to stop
            // it.
            requireView().findViewById<SwipeRefreshLayout>(R.id.refresh_layout).isRefreshing =
                false
            return
        }

        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh_layout).isRefreshing =
            true
        /* clear data and get new data from server */
        adapter.setList(null)

        if (level == 0) {
            // 先请求课包
            ApiHelper.INSTANCE.getCoursePackages(
                lifecycleScope,
                0L,
                true,
                10
            ) { apiResult ->
                withContext(Dispatchers.Main) {
                    // Packages are inserted at the front when the list is still empty or the
                    // first row is already a course.
                    if (apiResult.isSuccess) {
                        apiResult.success?.let {
                            // 首项为课程时，把课包插到列表最前面
                            val dataListFirst = adapter.data.firstOrNull()
                            // The callbacks may arrive in either order. If courses arrived first,
                            // the first row is a CourseGroup and the packages are still inserted.
                            // If a package row is already first, nothing is added, so packages are
                            // never doubled.
                            if (it.isNotEmpty() && (dataListFirst == null || dataListFirst is CourseGroup)) {
                                // The whole package list becomes one row at index 0, not one row
                                // per package.
                                adapter.addData(0, arrayListOf(it))
                                adapter.recyclerView.scrollToPosition(0)
                            }
                        }
                    }
                }
            }
        }

        // The cursor is taken only when the last row is a CourseGroup; otherwise 0 is sent as
        // createdTime.
        val lastPosData = adapter.data.lastOrNull()
        // 最后一项可能是课包，只有课程才取创建时间
        val createTime = if (lastPosData is CourseGroup) {
            lastPosData.createdTime
        } else
            null

        ApiHelper.INSTANCE.getCourses(
            lifecycleScope,
            level,
            null,
            null,
            createTime ?: 0,
            true,
            10
        ) { apiResult ->
            withContext(Dispatchers.Main) {
                // Uses view?. because the callback can run after the view is gone. The spinner is
                // stopped only here, not in the package callback.
                view?.findViewById<SwipeRefreshLayout>(R.id.refresh_layout)?.isRefreshing =
                    false
                if (apiResult.isSuccess) {
                    apiResult.success?.let { adapter.addData(it) }
                    // The empty view is set only when neither packages nor courses produced a row.
                    if (adapter.itemCount == 0) {
                        adapter.setEmptyView(emptyView)
                    }
                } else {
                    if (adapter.itemCount == 0) {
                        // A BAD_NETWORK failure shows errorView with a retry button. Any other
                        // failure code, or a null failure, shows emptyView.
                        val emptyOrErrorView = if (apiResult.failure?.code == ApiError.BAD_NETWORK.code) {
                            errorView
                        } else {
                            emptyView
                        }
                        adapter.setEmptyView(emptyOrErrorView)
                    }
                }
            }
        }
    }

    private fun loadMore() {
        // Pages are keyed by the createdTime of the last course row, not by an offset. A trailing
        // package row gives 0 instead.
        val lastPosData = adapter.data.lastOrNull()
        // 最后一项可能是课包，只有课程才取创建时间
        val createTime = if (lastPosData is CourseGroup)
            lastPosData.createdTime
        else
            null

        ApiHelper.INSTANCE.getCourses(
            lifecycleScope,
            level,
            null,
            null,
            createTime ?: 0,
            false,
            10
        ) { apiResult ->
            withContext(Dispatchers.Main) {
                if (apiResult.isSuccess) {
                    val data = apiResult.success
                    // A null or empty page ends paging.
                    if (data.isNullOrEmpty())
                        adapter.loadMoreModule.loadMoreEnd()
                    else {
                        adapter.addData(data)
                        // A short page means no more data. For example, 7 rows end paging, while
                        // 10 rows allow another load.
                        if (data.size < 10) adapter.loadMoreModule.loadMoreEnd()
                        else adapter.loadMoreModule.loadMoreComplete()
                    }
                } else {
                    // Marks the load as failed so paging can be retried.
                    adapter.loadMoreModule.loadMoreFail()
                }
            }
        }
    }

    internal fun clickCollect(course: CourseGroup) {
        (activity as? BaseActivity)?.showLoading()
        // The course's current collect state picks uncollect or collect.
        if (course.isCollected()) {
            courseManager.uncollectCourse(lifecycleScope, course) { success, error ->
                (activity as? BaseActivity)?.dismissLoading()
                if (success) {
                    // 立即更新列表中的收藏状态
                    course.collectId = null
                    adapter.notifyItemChanged(adapter.getItemPosition(course))
                    context?.let {
                        it.toast("取消收藏成功")
                    }
                } else {
                    context?.let { it.toast(error ?: "取消收藏失败，请重试") }
                }
            }
        } else {
            courseManager.collectCourse(lifecycleScope, course) { success, _, error ->
                (activity as? BaseActivity)?.dismissLoading()
                if (success) {
                    // Only the row is redrawn here. No field of course is changed in this
                    // fragment.
                    adapter.notifyItemChanged(adapter.getItemPosition(course))
                } else {
                    context?.let {
                        it.toast(error ?: "收藏失败，请重试")
                    }
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(event: Event) {
        when (event.action) {
            "event_course_collect_changed" -> {
                // Events whose obj1 is not a CourseGroup are ignored.
                val courseGroup = event.obj1 as? CourseGroup ?: return
                // Rows are matched by name and remark, not by identity, because the event carries
                // a different object than the one in the list.
                val data = adapter.data.firstOrNull { data ->
                    data is CourseGroup
                            && data.name == courseGroup.name
                            && data.remark == courseGroup.remark
                } ?: return

                val position = adapter.getItemPosition(data)
                // Guards against getItemPosition returning a position outside the list, such as
                // -1.
                if (position >= 0 && position < adapter.itemCount) {
                    // Replaces the row with the event's object, so the row takes its collect
                    // state.
                    adapter.setData(position, courseGroup)
                }
            }
            "event_package_collect_changed" -> {
                val coursePack = event.obj1 as? CoursePackage
                    ?: return

                // Package updates are handed to the adapter, which owns the package row.
                adapter.onPackageChange(coursePack)
            }
        }
    }

    companion object {
        const val TAG = "CourseListFragment"
        private const val EXTRA_COURSE_LEVEL = "extra_course_level"
        private const val PAGE_SIZE = 10

        @JvmStatic
        fun newInstance(courseType: Int): CourseListFragment {
            val fragment = CourseListFragment()
            val args = Bundle()
            args.putInt(EXTRA_COURSE_LEVEL, courseType)
            fragment.arguments = args
            return fragment
        }
    }
}
