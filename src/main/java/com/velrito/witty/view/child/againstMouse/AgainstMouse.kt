/*
 * Loads a course directory, lets the user pick a chapter from a popup, and lays that chapter's
 * lessons along a curved path in a RecyclerView. Tapping a lesson starts a chain: runtime
 * permissions, a server load and join check, a device test activity, a courseware download, and
 * finally the classroom. Assigning `courses` feeds the popup and auto-selects a chapter, whose
 * callback fetches lessons; assigning `lessons` fills the adapter.
 * `RoomHelper.INSTANCE.classRoomVM` carries the loaded room state from `checkToJoin` to
 * `onActivityResult`. EventBus registration in `onActivityCreated` is paired with unregistration
 * in `onDestroyView`.
 */
package com.velrito.witty.view.child.againstMouse

import android.Manifest
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.graphics.Path
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.velrito.witty.R
import com.velrito.witty.common.Event
import com.velrito.witty.common.ext.dip
import com.velrito.witty.common.ext.getScreenWidth
import com.velrito.witty.common.ext.gone
import com.velrito.witty.common.ext.launchAppSettings
import com.velrito.witty.common.ext.toTime
import com.velrito.witty.common.ext.toast
import com.velrito.witty.common.ext.visible
import com.velrito.witty.common.util.L
import com.velrito.witty.model.course.LessonModel
import com.velrito.witty.model.course.joinCheck
import com.velrito.witty.net.http.ApiHelper
import com.velrito.witty.net.http.getNavCourses
import com.velrito.witty.net.http.getNavLessons
import com.velrito.witty.net.http.response.CourseDirModel
import com.velrito.witty.view.base.BaseActivity
import com.velrito.witty.view.base.BaseFragment
import com.velrito.witty.view.child.adapter.AgainstMouseAdapter
import com.velrito.witty.view.child.device_test.ChildDeviceTestActivity
import com.velrito.witty.view.dialog.ChildDialog
import com.velrito.witty.view.room.ClassRoomActivity
import com.velrito.witty.view.room.vm.ClassRoomVM
import com.velrito.witty.view.room.vm.RoomHelper
import com.velrito.witty.widget.pathlayoutmanager.PathLayoutManager
import kotlin.math.abs
import kotlin.properties.Delegates
import kotlinx.android.synthetic.main.fragment_against_mouse.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class AgainstMouse :
    BaseFragment(R.layout.fragment_against_mouse) {

    companion object {
        private val TAG: String = AgainstMouse::class.java.simpleName
        fun newInstance(): AgainstMouse {
            return AgainstMouse()
        }

        const val EVENT_ACTION_SHOW_CLOSEST_LESSON = "event_action_show_closest_lesson"

        private const val REQUEST_CODE_DEVICE_TEST = 1002
    }

    /**
     * Each assignment posts its work to the indicator's message queue, so views are touched on the
     * main thread. For a non-empty list it auto-selects the first course with a non-empty
     * `uniqueId` through the popup callback. If no course has one, `find` returns null and the
     * callback clears `lessons`. The callback also dismisses the loading dialog that
     * `loadCourseDic` leaves open for non-empty results.
     */
    private var courses: List<CourseDirModel>? by Delegates.observable<List<CourseDirModel>?>(null) { _, _, newValue ->
        indicator.post {
            popupWindow.lessons = newValue
            if (newValue.isNullOrEmpty()) {
                adapter.setList(null, false)
                empty_layout.visible()
            } else {
                empty_layout.gone()
                popupWindow.onItemSelected?.invoke(newValue.find { !it.uniqueId.isNullOrEmpty() })
            }
        }
    }

    /**
     * The adapter's second argument is whether the popup's current lesson is marked as a recent
     * course; the list is refreshed on every assignment, including null.
     */
    private var lessons: List<LessonModel>? by Delegates.observable<List<LessonModel>?>(null) { _, _, newValue ->
        adapter.setList(newValue, popupWindow.currentLesson?.isRecentCourse == true)
        smoothScroll()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initView()
        initListener()
        loadCourseDic()
        EventBus.getDefault().register(this)
    }

    /**
     * Runs only for four or fewer items and only while the list is idle (0 is
     * `SCROLL_STATE_IDLE`). After 200 ms it scrolls the list by two pixels upward. The coroutine
     * runs on `lifecycleScope`, so it is cancelled if the lifecycle ends first.
     */
    private fun smoothScroll() {
        if (adapter.data.size <= 4) {
            if (recyclerView.scrollState == 0) {
                lifecycleScope.launch(Dispatchers.Main) {
                    delay(200)
                    recyclerView.smoothScrollBy(0, -2)
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Either of the two actions reloads the whole course directory, which in turn re-selects a
     * chapter and reloads its lessons; all other events are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(e: Event) {
        if (e.action == "event_room_sync_finish"
            || e.action == EVENT_ACTION_SHOW_CLOSEST_LESSON
        ) {
            loadCourseDic()
        }
    }

    private fun initView() {
        adapter.setOnItemClickListener { _, _, position ->
            val lesson = adapter.getItem(position)
            L.d(TAG, "lesson.time=${lesson.appointment?.startTime?.toTime("yyyy-MM-dd HH:mm:ss") ?: "未预约课程"}")
            checkPermissions(lesson.id)
        }
        // The layout manager is built inside `post` because `generatePath` needs the measured
        // width and height. Items are spaced 90 dp apart along the path, falling back to 1 px when
        // the context is gone.
        recyclerView.post {
            recyclerView.apply {
                layoutManager = PathLayoutManager(generatePath(), this@AgainstMouse.context?.dip(90) ?: 1)
                    .apply {
                        setAutoSelect(true)
                        setItemDirectionFixed(true)
                        setOrientation(1)
                        setScrollMode(1)
                        setItemScaleRatio(0.2f, 0.0f, 0.8f, 0.75f, 0.6f, 1.0f)
                        setAutoSelectFraction(0.75f)
                        setOnItemSelectedListener(object :
                            PathLayoutManager.OnItemSelectedListener {
                            override fun onSelected(position: Int) {
                            }
                        })
                    }
                adapter = this@AgainstMouse.adapter
                addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    // With a threshold of 0, any non-zero `dy` updates the direction.
                    // `lastScrollIsUp` records whether the last movement had positive `dy`.
                    var mScrollThreshold: Int = 0
                    var lastScrollIsUp: Boolean = false
                    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                        super.onScrolled(recyclerView, dx, dy)
                        val isSignificantDelta: Boolean = abs(dy) > mScrollThreshold

                        if (isSignificantDelta) {
                            lastScrollIsUp = dy > 0


                        }
                    }

                    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                        super.onScrollStateChanged(recyclerView, newState)
                        // A child count of 0 at idle means every item has scrolled off the path.
                        // The list then glides back to the last item after a positive-`dy` scroll,
                        // or to the first otherwise; with 10 items the target is position 9 or 0.
                        if (newState == RecyclerView.SCROLL_STATE_IDLE && recyclerView.layoutManager?.childCount == 0) {
                            //向上滑到底停下，需要回滚到最后
                            if (lastScrollIsUp) {
                                val count = recyclerView.layoutManager?.itemCount ?: 0
                                recyclerView.smoothScrollToPosition(count - 1)
                            } else {
                                recyclerView.smoothScrollToPosition(0)
                            }
                        }
                    }
                })
            }
        }

        // Tapping the indicator retries the directory load when it is null or empty, then still
        // opens the popup. The negative y offset (popup height plus indicator height plus 10 px)
        // places the popup above the indicator instead of below it.
        indicator.setOnClickListener {
            if (courses == null || courses?.isEmpty() == true) {
                loadCourseDic()
            }
            popupWindow.showAsDropDown(indicator, indicator.width / 2, -popupWindow.height - indicator.height - 10)
        }
    }

    private fun initListener() {
    }

    /**
     * The loading dialog is dismissed here only for an empty or null result; for a non-empty list,
     * the chapter-selection path triggered by the `courses` setter dismisses it. The result
     * callback switches to Main before assigning `courses`.
     */
    private fun loadCourseDic() {
        (activity as? BaseActivity)?.showLoading("正在加载课程")
        ApiHelper.INSTANCE.getNavCourses(lifecycleScope) { result ->
            withContext(Dispatchers.Main) {
                val courseList = result.success
                if (courseList.isNullOrEmpty()) {
                    (activity as? BaseActivity)?.dismissLoading()
                }
                courses = courseList
            }
        }
    }

    /**
     * Camera, microphone and storage are all required. On refusal a dialog explains why, and
     * confirming either opens the app's system settings (when the user chose never to be asked
     * again) or re-requests by calling this method recursively.
     */
    private fun checkPermissions(lessonId: String) {
        requestPermissions(
            arrayOf(
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        ) { isGranted: Boolean, neverAskAgain: Boolean ->
            if (isGranted) {
                checkToJoin(lessonId)
            } else {
                val dialog = ChildDialog()
                dialog.titleStr = "提示"
                dialog.contentStr = "进入教室需要拍照、录音和存储权限"
                dialog.confirmStr = "确定"
                dialog.onConfirm = {
                    //可能由于被拒绝次数过多而被系统拒绝弹出权限申请窗口。只能从手机设置中打开。
                    if (neverAskAgain) {
                        dialog.requireContext().launchAppSettings()
                    } else {
                        checkPermissions(lessonId)
                    }
                }
                dialog.show(childFragmentManager, "no_book")
            }
        }
    }

    /**
     * `joinCheck` returns null when the lesson may be entered, otherwise a message shown in a
     * dialog. On success the device test is started and the room view model is stored in the
     * `RoomHelper` singleton. Both steps run synchronously in the same callback, so the model is
     * set before the test result can arrive. Both outcomes dismiss the loading dialog.
     */
    private fun checkToJoin(lessonId: String) {
        activity?.run {
            (this as? BaseActivity)?.showLoading()
            ClassRoomVM.load(
                this@AgainstMouse.lifecycleScope,
                lessonId,
                { lesson ->
                    (this as? BaseActivity)?.dismissLoading()
                    lesson.joinCheck().let { message ->
                        if (message == null) {
                            this@AgainstMouse.startActivityForResult(
                                Intent(
                                    this@AgainstMouse.activity,
                                    ChildDeviceTestActivity::class.java
                                ), REQUEST_CODE_DEVICE_TEST
                            )
                            RoomHelper.INSTANCE.classRoomVM = ClassRoomVM(lesson)
                        } else {
                            val dialog = ChildDialog()
                            dialog.titleStr = "提示"
                            dialog.contentStr = message
                            dialog.confirmStr = "我知道啦"
                            dialog.show(childFragmentManager, "no_book")
                        }
                    }
                },
                {
                    (this as? BaseActivity)?.dismissLoading()
                    toast(it)
                }
            )
        }
    }

    /**
     * 当布局完成后才能拿到RecyclerView中的一些属性，根据这些属性来创建出轨迹
     */
    private fun generatePath(): Path {
        // Despite their names, `centerX` and `centerY` hold the full width and height. For a
        // 1000×2000 view the path starts at (600, 740), curves through controls (950, 780) and
        // (-170, 840) to (500, 1400), then bends via (500, 1600) to (400, 2000) on the bottom
        // edge.
        val centerX: Int = recyclerView.width
        val centerY: Int = recyclerView.height
        return Path().apply {
            moveTo((centerX * 0.5).toFloat() + 100, (centerY * 0.27).toFloat() + 200)
            cubicTo(
                (centerX * 0.95).toFloat(),
                (centerY * 0.39).toFloat(),
                (-centerX * 0.17).toFloat(),
                (centerY * 0.42).toFloat(),
                (centerX * 0.5).toFloat(),
                (centerY * 0.7).toFloat()
            )
            quadTo((centerX * 0.5).toFloat(), (centerY * 0.8).toFloat(), (centerX * 0.4).toFloat(), (centerY * 1).toFloat())
        }
    }

    /**
     * Only the device-test request is handled. On OK, it returns early if the stored view model or
     * the activity is gone, downloads the courseware and launches the classroom, or toasts the
     * message or a default text. Any other result code clears the stored view model, so a
     * cancelled test leaves no room state behind.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            REQUEST_CODE_DEVICE_TEST -> {
                if (resultCode == RESULT_OK) {
                    val roomVM = RoomHelper.INSTANCE.classRoomVM ?: return
                    (activity ?: return).run {
                        (this as? BaseActivity)?.showLoading("加载课件中...")
                        roomVM.downloadWare { success, msg ->
                            (this as? BaseActivity)?.dismissLoading()
                            if (success) {
                                ClassRoomActivity.launch(requireContext())
                            } else {
                                toast(msg ?: "进入教室失败")
                            }
                        }
                    }
                } else {
                    RoomHelper.INSTANCE.classRoomVM = null
                }
            }
        }

    }

    /**
     * A single adapter instance is shared by the click handler, the layout setup and both
     * observable properties.
     */
    private val adapter by lazy { AgainstMouseAdapter() }

    /**
     * The popup is created lazily on first access, from the `courses` setter or an indicator tap,
     * so the indicator is laid out when its window position is read. Its width is 75% of the
     * distance from the indicator's centre to the screen's right edge: a 1080 px screen with the
     * indicator at x=100 and 200 wide gives 660. Its height is 80% of the indicator's y position.
     * Picking a chapter with a `uniqueId` fetches its lessons; any other choice clears them.
     */
    private val popupWindow by lazy {
        val location = IntArray(2)
        indicator.getLocationInWindow(location)
        LessonPopupWindow(
            requireContext(),
            ((getScreenWidth() - location[0] - indicator.width / 2) * 0.75).toInt(),
            (location[1] * 0.8).toInt()
        ) { courseChapter ->
            if (!courseChapter?.uniqueId.isNullOrEmpty()) {
                (activity as? BaseActivity)?.showLoading()
                ApiHelper.INSTANCE.getNavLessons(lifecycleScope, courseChapter!!.uniqueId!!) { result ->
                    withContext(Dispatchers.Main) {
                        (activity as? BaseActivity)?.dismissLoading()
                        lessons = result.success
                    }
                }
            } else {
                (activity as? BaseActivity)?.dismissLoading()
                lessons = null
            }
        }
    }

}
