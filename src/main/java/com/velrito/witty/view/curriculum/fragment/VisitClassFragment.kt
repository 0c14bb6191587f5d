/*
 * Shows recommended courses under a title row in a vlayout list, and a preview of the current
 * child's running lesson above it. The course list loads when the view is created, on
 * pull-to-refresh, on a nav-bar refresh and after account or child change events. The running
 * lesson loads on the first resume, on those refreshes and after those events, and is cached in
 * lesson. The fVisible observer uses that cache to set the preview up again or stop it. EventBus
 * registration lasts from onViewCreated to onDestroyView.
 */
package com.velrito.witty.view.curriculum.fragment

import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.VirtualLayoutManager
import com.alibaba.android.vlayout.layout.LinearLayoutHelper
import com.alibaba.android.vlayout.layout.SingleLayoutHelper
import com.google.android.material.appbar.AppBarLayout
import com.velrito.witty.R
import com.velrito.witty.common.Event
import com.velrito.witty.common.util.L
import com.velrito.witty.manager.account.accountManager
import com.velrito.witty.manager.account.familyManager
import com.velrito.witty.model.course.CourseGroup
import com.velrito.witty.model.course.LessonModel
import com.velrito.witty.net.http.ApiHelper
import com.velrito.witty.net.http.getRecommendCourses
import com.velrito.witty.net.http.getRunningLesson
import com.velrito.witty.view.base.BaseFragment
import com.velrito.witty.view.common.DividerTitleAdapter
import com.velrito.witty.view.curriculum.CourseDetailActivity
import com.velrito.witty.view.curriculum.adapter.RecommendCourseAdapter
import kotlinx.android.synthetic.main.fragment_visit_class.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import kotlin.properties.Delegates

/**
 * 逛课页面
 *
 */
class VisitClassFragment : BaseFragment(R.layout.fragment_visit_class) {
    private val dividerTitleAdapter: DividerTitleAdapter by lazy {
        DividerTitleAdapter(SingleLayoutHelper())
    }
    //推荐课程
    private val recommendCourseAdapter: RecommendCourseAdapter by lazy {
        // Built lazily with delegateAdapter, so it must not be touched before initView assigns
        // that lateinit field, or access throws.
        RecommendCourseAdapter(delegateAdapter, LinearLayoutHelper(), this::clickRecommendCourse)
    }


    private lateinit var delegateAdapter: DelegateAdapter
    private var lesson: LessonModel? = null
    /**
     * Acts only on a real change. Showing cancels a pending stop and replays the cached lesson, or
     * stops the preview when there is none. Hiding while previewing stops the preview 3000 ms
     * later, so a quick return keeps it playing.
     */
    var fVisible: Boolean by Delegates.observable(false) { _, oldV, newV ->
        if (newV != oldV) {
            L.d(TAG, "fVisible $newV")
            if (newV) {
                preview.removeCallbacks(runnable)
                val lesson = lesson
                if (lesson != null) {
                    preview.setupLesson(lesson)
                } else {
                    preview.stopPreview()
                }
            } else {
                if (preview.previewing) {
                    preview.postDelayed(runnable, 3000)
                }
            }
        }
    }

    /**
     * The JVM name keeps this function's signature from clashing with the setter generated for the
     * fVisible property.
     */
    @JvmName("changeFVisible")
    fun setFVisible(visible: Boolean) {
        fVisible = visible
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initView(view)
        initListener()
        loadRefresh()
        // Unregistered in onDestroyView, so event handlers only run while the view and its
        // synthetic widgets exist.
        EventBus.getDefault().register(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops any delayed stop so it cannot run against the preview after its view is destroyed.
        preview.removeCallbacks(runnable)
        EventBus.getDefault().unregister(this)
    }


    private var hadOnResume = false
    override fun onResume() {
        super.onResume()
        fVisible = true
        // Only the first resume fetches the running lesson. Later resumes rely on the fVisible
        // observer replaying the cached lesson.
        if (!hadOnResume) {
            loadBystander()
            hadOnResume = true
        }
    }

    override fun onPause() {
        super.onPause()
        fVisible = false
    }


    private fun initView(view: View) {
        val layoutManager = VirtualLayoutManager(view.context)
        recyclerView.layoutManager = layoutManager
        delegateAdapter = DelegateAdapter(layoutManager, false)
        recyclerView.adapter = delegateAdapter
        recyclerView.itemAnimator = null

        // Adapter order fixes the list order: the title row first, then the course rows.
        delegateAdapter.addAdapter(dividerTitleAdapter)
        delegateAdapter.addAdapter(recommendCourseAdapter)
    }

    private var appBarOffset = 0
    private fun initListener() {
        refresh_layout.setOnRefreshListener {
            loadRefresh()
            loadBystander()
        }
        appbar_layout.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { _, verticalOffset ->
            appBarOffset = verticalOffset
            // The verticalOffset is 0 only when the app bar is fully expanded. Any collapse gives
            // a negative value and disables pull-to-refresh.
            refresh_layout.isEnabled = (verticalOffset >= 0)
        })
    }

    fun refreshFromNavBar() {
        recyclerView.scrollToPosition(0)
        loadRefresh()
        loadBystander()
    }

    private fun loadRefresh() {
        refresh_layout.isRefreshing = true

        ApiHelper.INSTANCE.getRecommendCourses(lifecycleScope) {
            withContext(Dispatchers.Main) {
                refresh_layout.isRefreshing = false
                // Reapplies the app-bar rule, using the offset stored by the listener.
                refresh_layout.isEnabled = (appBarOffset >= 0)
                if (it.isSuccess) {
                    val courseList = it.success
                    // A failed or empty result keeps the previous title and course rows on screen.
                    if (!courseList.isNullOrEmpty()) {
                        dividerTitleAdapter.reset(arrayListOf("课程推荐"))
                        recommendCourseAdapter.reset(courseList)
                    }
                }
            }
        }
    }

    private var loadingBystander = false
    private fun loadBystander() {
        if (!accountManager.hasAccount) {
            return
        }
        // Blocks a second request while one is running. The flag is cleared in the Main-thread
        // callback.
        if (loadingBystander) {
            return
        }
        // With no current child, no request is made and the preview keeps its state.
        val child = familyManager.currentChild
        if (child != null) {
            loadingBystander = true
            ApiHelper.INSTANCE.getRunningLesson(
                lifecycleScope,
                child.id
            ) {
                withContext(Dispatchers.Main) {
                    loadingBystander = false
                    lesson = it.success
                    val tmp = lesson
                    if (tmp != null) {
                        preview.setupLesson(tmp)
                    } else {
                        preview.stopPreview()
                    }
                }
            }
        }
    }

    private fun onUserInfoChanger() {
        // Clears the cached lesson and the first-resume flag. If visible, the lesson reloads now
        // and the flag is set. Otherwise the next onResume reloads it.
        hadOnResume = false
        lesson = null
        if (fVisible) {
            loadBystander()
            hadOnResume = true
        }

        loadRefresh()
    }

    private fun clickRecommendCourse(courseGroup: CourseGroup) {
        CourseDetailActivity.launchForCourse(requireContext(), courseGroup)
    }

    /**
     * One shared instance, so removeCallbacks can cancel the stop that postDelayed scheduled.
     */
    private var runnable = Runnable { preview.stopPreview() }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(event: Event) {
        when (event.action) {
            "event_current_child_changed",
            "event_current_account_did_changed",
            -> {
                onUserInfoChanger()
            }
            "event_course_collect_changed" -> {
                // Events whose payload is not a CourseGroup are ignored.
                val course = event.obj1 as? CourseGroup ?: return
                // Matches by name and remark rather than identity, so the event's copy replaces
                // the first list entry with the same pair.
                recommendCourseAdapter.items.find {
                    return@find (it.name == course.name && it.remark == course.remark)
                }?.let { element ->
                    val position = recommendCourseAdapter.indexOf(element)
                    // Writes only when the index falls inside the adapter's current range.
                    if (position in 0 until recommendCourseAdapter.itemCount) {
                        recommendCourseAdapter[position] = course
                    }
                }

            }
        }
    }



    companion object {
        const val TAG = "VisitClassFragment"

        @JvmStatic
        fun newInstance(): VisitClassFragment {
            return VisitClassFragment()
        }
    }
}
