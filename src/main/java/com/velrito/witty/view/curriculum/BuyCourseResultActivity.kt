/*
 * Shows the outcome of a course purchase in one list built from three stacked adapters: a result
 * card, a section title and recommended courses. The success flag and description arrive as
 * launch's intent extras, or from the saved bundle after recreation, and feed the result card.
 * onCreate must read parameters before initView, which builds the card from them. initView must
 * run before loadRefresh, because the lazy recommendation adapter needs delegateAdapter assigned.
 * The buttons and back navigation all go through MainActivity, and some then open the order list.
 */
package com.velrito.witty.view.curriculum

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.lifecycle.lifecycleScope

import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.VirtualLayoutManager
import com.alibaba.android.vlayout.layout.LinearLayoutHelper
import com.alibaba.android.vlayout.layout.SingleLayoutHelper
import com.velrito.witty.R
import com.velrito.witty.common.Event
import com.velrito.witty.model.course.CourseGroup
import com.velrito.witty.net.http.ApiHelper
import com.velrito.witty.net.http.getRecommendCourses
import com.velrito.witty.view.MainActivity
import com.velrito.witty.view.base.BaseActivity
import com.velrito.witty.view.common.DividerTitleAdapter
import com.velrito.witty.view.curriculum.adapter.PayResult
import com.velrito.witty.view.curriculum.adapter.PayResultAdapter
import com.velrito.witty.view.curriculum.adapter.RecommendCourseAdapter
import com.velrito.witty.view.me.order.MyOrderActivity

import kotlinx.android.synthetic.main.activity_buy_course_result.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.greenrobot.eventbus.EventBus

class BuyCourseResultActivity : BaseActivity() {

    companion object {
        private const val EXTRA_BUY_SUCCESS = "extra_buy_success"
        private const val EXTRA_DESCRIPTION = "extra_description"

        /**
         * description defaults to null, and initParams turns a missing or null extra into an empty
         * string.
         */
        fun launch(activity: Context, result: Boolean, description: String? = null) {
            val intent = Intent(activity, BuyCourseResultActivity::class.java)
            intent.putExtra(EXTRA_BUY_SUCCESS, result)
            intent.putExtra(EXTRA_DESCRIPTION, description)
            activity.startActivity(intent)
        }
    }

    /**
     * Set only in initParams; it decides where the right button navigates.
     */
    private var buySuccess = false
    private lateinit var delegateAdapter: DelegateAdapter

    private val payResultAdapter by lazy {
        PayResultAdapter(SingleLayoutHelper(), { clickLeftBtn() }, { clickRightBtn() })
    }
    val dividerTitleAdapter by lazy {
        DividerTitleAdapter(SingleLayoutHelper())
    }
    /**
     * Captures delegateAdapter on first access, so it must not be read before initView assigns it,
     * or the lateinit access throws.
     */
    val recommendCourseAdapter by lazy {
        RecommendCourseAdapter(delegateAdapter, LinearLayoutHelper()) { clickRecommendCourse(it) }
    }
    private var description = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_buy_course_result)
        initParams(savedInstanceState)
        initView()
        loadRefresh()
    }

    /**
     * Uses the same keys as the launch extras so that initParams can read either source the same
     * way.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(EXTRA_BUY_SUCCESS, buySuccess)
        outState.putString(EXTRA_DESCRIPTION, description)
    }

    private fun initParams(savedInstanceState: Bundle?) {
        // A saved bundle takes priority over the intent, so restored state wins after recreation.
        if (savedInstanceState != null) {
            buySuccess = savedInstanceState.getBoolean(EXTRA_BUY_SUCCESS, false)
            description = savedInstanceState.getString(EXTRA_DESCRIPTION) ?: ""
        } else {
            buySuccess = intent?.getBooleanExtra(EXTRA_BUY_SUCCESS, false) ?: false
            description = intent?.getStringExtra(EXTRA_DESCRIPTION) ?: ""
        }
    }

    private fun initView() {
        val layoutManager = VirtualLayoutManager(this)
        recyclerView.layoutManager = layoutManager
        delegateAdapter = DelegateAdapter(layoutManager, false)
        recyclerView.adapter = delegateAdapter
        recyclerView.itemAnimator = null
        // The order of the addAdapter calls sets the display order: result card, then title, then
        // recommendations.
        delegateAdapter.addAdapter(payResultAdapter)
        delegateAdapter.addAdapter(dividerTitleAdapter)
        delegateAdapter.addAdapter(recommendCourseAdapter)
        // The card holds a single item built from the parsed parameters.
        payResultAdapter.add(PayResult(buySuccess, description))
    }

    /**
     * Starts the main screen, then the order list, so the order list is launched last.
     */
    fun clickLeftBtn() {
        MainActivity.launchUnLogin(this)
        MyOrderActivity.launch(this)
    }

    /**
     * On success it posts a sticky event, which stays available to subscribers that register
     * later, before opening the main screen. On failure it opens the main screen and then the
     * order list with argument 1.
     */
    fun clickRightBtn() {
        if (buySuccess) {
            EventBus.getDefault().postSticky(Event("event_go_to_curriculum", 0)) //添加跳转至课程
            MainActivity.launchUnLogin(this)
        } else {
            MainActivity.launchUnLogin(this)
            MyOrderActivity.launch(this, 1)
        }
    }

    private fun loadRefresh() {
        //获取推荐课程
        ApiHelper.INSTANCE.getRecommendCourses(lifecycleScope) { apiResult ->
            withContext(Dispatchers.Main) {
                // A failed call, null data or an empty list leaves the title and recommendation
                // sections empty, so only the result card shows.
                if (apiResult.isSuccess) {
                    apiResult.success?.let {
                        if (it.isNotEmpty()) {
                            dividerTitleAdapter.reset(arrayListOf("课程推荐"))
                            recommendCourseAdapter.reset(it)
                        }
                    }
                }
            }
        }
    }

    fun clickRecommendCourse(courseGroup: CourseGroup) {
        CourseDetailActivity.launchForCourse(this, courseGroup)
    }

    /**
     * super is not called, so back does not just close this screen; it repeats the left button's
     * navigation.
     */
    override fun onBackPressed() {
        MainActivity.launchUnLogin(this)
        MyOrderActivity.launch(this)
    }
}
