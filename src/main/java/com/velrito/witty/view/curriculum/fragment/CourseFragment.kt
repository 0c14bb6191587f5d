/*
 * Shows the signed-in family's booked lessons in a paged, pull-to-refresh list, and appends course
 * recommendations once the lesson pages run out. One DelegateAdapter stacks four adapters in a
 * fixed order: an empty or error placeholder, the lessons, a divider title and the
 * recommendations. loadRefresh reloads page 1 and bumps a generation counter, and loadMore drops
 * any page whose generation is stale. Lesson row callbacks lead to teacher selection, or to a
 * chain that fetches a teacher's timetable, picks a date, runs checkTime and then books the
 * appointment. EventBus events, subscribed between onCreate or onViewCreated and onDestroyView,
 * trigger reloads or in-place updates.
 */
package com.velrito.witty.view.curriculum.fragment

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.VirtualLayoutManager
import com.alibaba.android.vlayout.layout.LinearLayoutHelper
import com.alibaba.android.vlayout.layout.SingleLayoutHelper
import com.velrito.witty.R
import com.velrito.witty.common.Event
import com.velrito.witty.common.ext.gone
import com.velrito.witty.common.ext.toast
import com.velrito.witty.common.ext.visible
import com.velrito.witty.manager.account.accountManager
import com.velrito.witty.manager.account.courseManager
import com.velrito.witty.manager.account.familyManager
import com.velrito.witty.model.account.AccountModel
import com.velrito.witty.model.course.CourseGroup
import com.velrito.witty.model.course.LessonModel
import com.velrito.witty.model.family.isManager
import com.velrito.witty.net.http.ApiError
import com.velrito.witty.net.http.ApiHelper
import com.velrito.witty.net.http.getAccount
import com.velrito.witty.net.http.getMyLessons
import com.velrito.witty.net.http.getRecommendCourses
import com.velrito.witty.view.base.BaseActivity
import com.velrito.witty.view.base.BaseFragment
import com.velrito.witty.view.common.DividerTitleAdapter
import com.velrito.witty.view.common.EmptyAdapter
import com.velrito.witty.view.curriculum.CourseDetailActivity
import com.velrito.witty.view.curriculum.SelectTeacherActivity
import com.velrito.witty.view.curriculum.adapter.CourseAdapter
import com.velrito.witty.view.curriculum.adapter.RecommendCourseAdapter
import com.velrito.witty.view.dialog.CustomDialog
import com.velrito.witty.view.dialog.DateSelectDialog
import com.velrito.witty.view.me.CommentTeacherActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class CourseFragment : BaseFragment(R.layout.fragment_course) {
    lateinit var delegateAdapter: DelegateAdapter
    /**
     * The placeholder's click handler clears the placeholder and recommendation sections, then
     * reloads from page 1.
     */
    private val emptyAdapter by lazy { EmptyAdapter(SingleLayoutHelper()) { clickEmptyRefresh() } }
    /**
     * This lazy adapter reads delegateAdapter when first built, so it must not be touched before
     * initView assigns that lateinit field.
     */
    val courseAdapter by lazy { CourseAdapter(delegateAdapter, LinearLayoutHelper(), ::changeTeacher, ::changeDate, ::commentTeacher) }
    private val dividerTitleAdapter by lazy { DividerTitleAdapter(SingleLayoutHelper()) }
    private val recommendCourseAdapter by lazy { RecommendCourseAdapter(delegateAdapter, LinearLayoutHelper(), ::clickRecommendCourse) }
    /**
     * Acts as an in-flight lock for both refresh and paging, so loadMore never starts while any
     * page request is pending.
     */
    private var loadingMore = false
    /**
     * The last page merged into the list; loadMore requests pageIndex + 1 and only advances it on
     * success, so a failed page is requested again.
     */
    private var pageIndex = 1
    /**
     * False once a page returns fewer than PAGE_SIZE lessons; this stops paging and triggers
     * loading the recommendations.
     */
    private var hasMore = true
    /**
     * Incremented by every refresh; loadMore captures it so that results from a page requested
     * before a refresh are discarded.
     */
    private var refreshGeneration = 0

    companion object {

        private const val TAG = "CourseFragment"

        private const val PAGE_SIZE = 10

        @JvmStatic
        fun newInstance(): CourseFragment {
            return CourseFragment()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered in onCreate and again in onViewCreated after the view is recreated;
        // unregistered in onDestroyView.
        EventBus.getDefault().register(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        initView(view)
        initListener()
        loadRefresh()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)

    }

    private fun initView(view: View) {
        // Every section is laid out by one VirtualLayoutManager, and each adapter supplies its own
        // layout helper.
        val layoutManager = VirtualLayoutManager(view.context)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).run {
            this.layoutManager = layoutManager
            delegateAdapter = DelegateAdapter(layoutManager, false)
            adapter = delegateAdapter
            // Disabling the item animator makes resets and single-item set calls redraw in place
            // without animation.
            itemAnimator = null
            delegateAdapter.run {
                // The order added here is the on-screen order: placeholder, lessons, divider
                // title, then recommendations.
                addAdapter(emptyAdapter)
                addAdapter(courseAdapter)
                addAdapter(dividerTitleAdapter)
                addAdapter(recommendCourseAdapter)
            }
        }
    }

    private fun initListener() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh_layout).setOnRefreshListener { loadRefresh() }
        requireView().findViewById<RecyclerView>(R.id.recyclerView).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                when (newState) {
                    RecyclerView.SCROLL_STATE_IDLE -> {
                        // If the layout manager is not a LinearLayoutManager, the end-of-list
                        // check is skipped and no further page is loaded.
                        val lastVisiblePosition = (recyclerView.layoutManager as? LinearLayoutManager)?.findLastVisibleItemPosition() ?: return
                        // The position counts rows from all four adapters, so reaching the final
                        // recommendation row also calls loadMore, where hasMore stops it.
                        if (lastVisiblePosition == delegateAdapter.itemCount - 1) {
                            loadMore()
                        }
                    }
                }
            }
        })
    }

    /**
     * Public entry point that scrolls to the top and then reloads page 1.
     */
    fun refreshFromNavBar() {
        requireView().findViewById<RecyclerView>(R.id.recyclerView).scrollToPosition(0)
        loadRefresh()
    }

    private fun loadRefresh() {
        if (isAdded.not()) {
            return
        }
        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh_layout).isRefreshing = true
        val currentFamily = familyManager.currentFamily
        // Rows are told whether the current account manages the current family; with no current
        // family the flag is false.
        courseAdapter.manager = currentFamily?.isManager(accountManager.currentAccount?.id ?: "") ?: false

        // This blocks loadMore for the duration of the refresh, and the callback releases it.
        loadingMore = true
        pageIndex = 1
        refreshGeneration++
        ApiHelper.INSTANCE.getMyLessons(viewLifecycleOwner.lifecycleScope, pageIndex, PAGE_SIZE) { result ->
            withContext(Dispatchers.Main) {
                // The rest of this block runs on the main thread because it touches views and
                // adapters.
                requireView().findViewById<SwipeRefreshLayout>(R.id.refresh_layout).isRefreshing = false
                val lessons = result.success?.data
                if (result.isSuccess) {
                    // A non-empty page clears the placeholder and recommendations and shows the
                    // tips bar; an empty page hides the bar and shows the empty-data placeholder
                    // instead.
                    if (lessons.isNullOrEmpty().not()) {
                        dividerTitleAdapter.clear()
                        recommendCourseAdapter.clear()
                        emptyAdapter.clear()
                        requireView().findViewById<TextView>(R.id.tv_tips).visible()
                        requireView().findViewById<View>(R.id.shadow_view).visible()
                        courseAdapter.reset(lessons!!)
                    } else {
                        requireView().findViewById<TextView>(R.id.tv_tips).gone()
                        requireView().findViewById<View>(R.id.shadow_view).gone()
                        courseAdapter.clear()
                        emptyAdapter.reset(arrayListOf(EmptyAdapter.Type.EMPTY_DATA))
                    }
                } else {
                    // On failure, lessons already on screen stay; the error placeholder appears
                    // only when the list has no lessons.
                    if (courseAdapter.itemCount == 0) {
                        emptyAdapter.reset(arrayListOf(EmptyAdapter.Type.ERROR_DATA))
                    }
                }
                // A failed request yields a size of 0, so hasMore becomes false and
                // recommendations still load. Example: 10 lessons gives 10 >= 10, so paging
                // continues; 7 lessons ends paging.
                hasMore = (lessons?.size ?: 0) >= PAGE_SIZE
                if (hasMore.not()) {
                    loadRecommendCourse()
                }
                loadingMore = false
            }
        }
    }

    private fun loadMore() {
        if (loadingMore || hasMore.not()) {
            return
        }
        loadingMore = true
        val generation = refreshGeneration
        ApiHelper.INSTANCE.getMyLessons(lifecycleScope, pageIndex + 1, PAGE_SIZE) { result ->
            withContext(Dispatchers.Main) {
                // A refresh has started since this page was requested, so this page is dropped;
                // loadingMore is left for that refresh to reset.
                if (generation != refreshGeneration) {
                    return@withContext
                }
                val lessons = result.success?.data
                if (result.isSuccess) {
                    // pageIndex advances even when the page is empty; an empty or short page also
                    // sets hasMore to false.
                    pageIndex++
                    if (lessons.isNullOrEmpty().not()) {
                        courseAdapter.addAll(lessons!!)
                    }
                    hasMore = (lessons?.size ?: 0) >= PAGE_SIZE
                    if (hasMore.not()) {
                        loadRecommendCourse()
                    }
                }
                loadingMore = false
            }
        }
    }

    private fun loadRecommendCourse() {
        ApiHelper.INSTANCE.getRecommendCourses(lifecycleScope) { result ->
            withContext(Dispatchers.Main) {
                // Recommendations and their divider title are shown only for a successful,
                // non-empty result; otherwise both sections keep their current contents.
                val recommendCourse = result.success
                if (result.isSuccess) {
                    if (recommendCourse.isNullOrEmpty().not()) {
                        dividerTitleAdapter.reset(arrayListOf("课程推荐"))
                        recommendCourseAdapter.reset(recommendCourse!!)
                    }
                }
            }
        }
    }

    private fun clickEmptyRefresh() {
        emptyAdapter.clear()
        dividerTitleAdapter.clear()
        recommendCourseAdapter.clear()
        loadRefresh()
    }

    private fun changeTeacher(lessonModel: LessonModel) {
        // Guards run in order: lessons being refunded are rejected first, then lessons whose
        // teacher-choice count has reached 2 (2 or more blocks the change).
        if (lessonModel.isRefunding == true) {
            context?.toast("当前课程正在退款中，不能进行选择或更换！")
            return
        }
        if ((lessonModel.appointment?.chooseTeacherCnt ?: 0) >= 2) {
            context?.toast("你已经使用过更换资格，无法再次更换")
            return
        }

        //同一课程中存在更早且未预约的课时，则提示按顺序学习
        val needAlert = courseAdapter.items.any {
            // Example: lesson index 3 with an unbooked lesson index 1 in the same course raises
            // the order warning, and confirming still opens teacher selection.
            it.courseId == lessonModel.courseId && it.appointment == null && it.index < lessonModel.index
        }
        if (needAlert) {
            CustomDialog(requireContext())
                    .setMessage("请按照课程顺序进行学习，跳过可能会影响孩子学习效果哟")
                    .setCancelListener("取消")
                    .setConfirmListener("确定") {
                        SelectTeacherActivity.launch(requireContext(), lessonModel)
                    }
                    .show()
        } else {
            SelectTeacherActivity.launch(requireContext(), lessonModel)
        }
    }

    private fun changeDate(lessonModel: LessonModel) {
        // Changing the date needs an existing appointment, because the teacher id used for the
        // timetable request comes from it.
        if (lessonModel.appointment == null) {
            context?.toast("请先选择老师")
            return
        }
        if (lessonModel.isRefunding == true) {
            context?.toast("当前课程正在退款中，不能进行选择或更换！")
            return
        }
        if ((lessonModel.appointment?.chooseTeacherCnt ?: 0) >= 2) {
            context?.toast("你已经使用过更换资格，无法再次更换")
            return
        }
        // With no teacher id on the appointment, nothing happens and no loading indicator is
        // shown.
        lessonModel.appointment?.teacher?.id?.let { teacherId ->
            (activity as? BaseActivity)?.showLoading()
            ApiHelper.INSTANCE.getAccount(lifecycleScope, teacherId) { apiResult ->
                withContext(Dispatchers.Main) {
                    (activity as? BaseActivity)?.dismissLoading()
                    // A successful result without an account model only dismisses the loading
                    // indicator.
                    if (apiResult.isSuccess) {
                        val accountModel = apiResult.success
                        if (accountModel != null) {
                            accountModel.teacherInfo?.let {
                                // The date picker opens only if the teacher has timetable info and
                                // has not excluded this course; both other cases show the same
                                // closed-course toast.
                                if (!it.unteaching.contains(lessonModel.courseId)) {
                                    DateSelectDialog(teacherId, it.timetable, DateSelectDialog.SelectType.ALL, callback = { startTime ->
                                        checkTime(lessonModel, accountModel, startTime)
                                    }).show(childFragmentManager, "dialog_fragment")
                                } else {
                                    context?.toast("该老师已关闭此课程教学")
                                }
                            } ?: context?.toast("该老师已关闭此课程教学")
                        }
                    } else {
                        context?.toast("获取该老师排班时间失败，请重试")
                    }
                }
            }
        }
    }

    /**
     * The loading indicator shown here stays up through a valid check into appointment, and
     * appointment's callback dismisses it.
     */
    private fun checkTime(lesson: LessonModel, teacher: AccountModel, startTime: Long) {
        (activity as? BaseActivity)?.showLoading()
        courseManager.checkTime(lifecycleScope, startTime, lesson.duration) { isTimeValid, error ->
            if (isTimeValid) {
                appointment(lesson, teacher, startTime)
            } else {
                (activity as? BaseActivity)?.dismissLoading()
                // An APPOINTMENT-coded error can be overridden: confirming the dialog shows
                // loading again and books the same slot anyway. Any other failure just shows a
                // toast.
                if (error != null && error.code == ApiError.APPOINTMENT.code) {
                    CustomDialog(requireContext())
                            .setTitle("提示")
                            .setMessage(error.localizedDescription)
                            .setConfirmListener("确定") {
                                (activity as? BaseActivity)?.showLoading()
                                appointment(lesson, teacher, startTime)
                            }
                            .setCancelListener("取消")
                            .show()
                } else {
                    context?.toast(error?.localizedDescription ?: "更换时间失败")
                }
            }
        }
    }

    private fun appointment(lesson: LessonModel, teacher: AccountModel, startTime: Long) {
        // Reports the outcome by toast only; the list itself is not reloaded here.
        courseManager.appointment(lifecycleScope, lesson, teacher, startTime) { completed, message ->
            (activity as? BaseActivity)?.dismissLoading()
            if (completed) {
                context?.toast("更换时间成功")
            } else {
                context?.toast(message ?: "更换时间失败")
            }
        }
    }

    private fun commentTeacher(lessonModel: LessonModel) {
        // The third argument tells the comment screen whether this lesson already has an
        // evaluation.
        CommentTeacherActivity.launch(requireContext(), lessonModel, lessonModel.evaluation != null)
    }

    private fun clickRecommendCourse(courseGroup: CourseGroup) {
        CourseDetailActivity.launchForCourse(requireContext(), courseGroup)
    }

    /**
     * Clears the shown lessons and placeholder and recomputes the manager flag before reloading,
     * so the previous user's lessons are not kept on screen.
     */
    private fun onUserInfoChanger() {
        requireView().findViewById<TextView>(R.id.tv_tips).gone()
        requireView().findViewById<View>(R.id.shadow_view).gone()
        courseAdapter.clear()
        val currentFamily = familyManager.currentFamily
        courseAdapter.manager = currentFamily?.isManager(accountManager.currentAccount?.id ?: "") ?: false
        emptyAdapter.clear()
        loadRefresh()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(event: Event) {
        // Account or child switches reset and reload the list; an account info change only
        // recomputes the manager flag and redraws rows; a lesson change reloads from page 1.
        when (event.action) {
            "event_current_child_changed",
            "event_current_account_did_changed" -> onUserInfoChanger()
            "event_current_account_info_changed" -> {
                val currentFamily = familyManager.currentFamily
                val manager = currentFamily?.isManager(accountManager.currentAccount?.id ?: "") ?: false
                courseAdapter.manager = manager
                courseAdapter.notifyDataSetChanged()
            }
            "event_lesson_info_changed" -> {
                // 课程刷新
                loadRefresh()
            }
            "event_course_collect_changed" -> {
                // 课程收藏状态改变
                val courseGroup = event.obj1 as? CourseGroup
                if (courseGroup != null) {
                    //收藏状态改变,这里需要同步改变列表的收藏状态
                    recommendCourseAdapter.items.find {
                        // Matches by name and remark rather than by reference, and swaps in the
                        // event's CourseGroup so the row shows the new collect state.
                        it.name == courseGroup.name && it.remark == courseGroup.remark
                    }?.let {
                        val index = recommendCourseAdapter.indexOf(it)
                        if (index >= 0 && index < recommendCourseAdapter.itemCount) {
                            recommendCourseAdapter.set(index, courseGroup)
                        }
                    }
                }
            }
        }
    }

}
