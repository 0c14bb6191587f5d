/*
 * Shows a pull-to-refresh list of lessons fetched for a uniqueId, where each row has a complaint
 * button that opens the complaint screen for that lesson's id. The three extras come from the
 * Intent built by launch, or from the saved Bundle after the activity is recreated. onCreate sets
 * up the list and listeners, then calls loadRefresh. Pull-to-refresh and the error view's retry
 * button also call loadRefresh. The result is applied on the main thread, and a failure only swaps
 * in an error or empty view when the list has no rows.
 */
package com.velrito.witty.view.me

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.android.material.imageview.ShapeableImageView
import com.velrito.witty.R
import com.velrito.witty.common.ext.loadImage
import com.velrito.witty.common.ext.toTime
import com.velrito.witty.model.course.LessonModel
import com.velrito.witty.net.http.ApiError
import com.velrito.witty.net.http.ApiHelper
import com.velrito.witty.net.http.getTeachLessons
import com.velrito.witty.view.base.BaseActivity
import com.velrito.witty.view.common.ComplaintActivity
import com.velrito.witty.widget.TitleBar
import com.velrito.witty.widget.WittyButton
import com.velrito.witty.widget.WittyTextView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ComplaintTeacherListActivity : BaseActivity() {
    private val adapter by lazy { MyDataAdapter() }

    private var uniqueId: String? = null
    private var courseName: String? = null
    private var courseIntro: String? = null

    /**
     * Inflated once on first use and reused for every empty result, whether from a success or a
     * failure.
     */
    private val emptyView by lazy {
        View.inflate(this, R.layout.loding_empty_view, null)
    }

    private val errorView by lazy {
        View.inflate(this, R.layout.loding_error_view, null).apply {
            // Retry goes through the same loadRefresh path as pull-to-refresh, so a network
            // failure on an empty list can be retried without a swipe.
            findViewById<WittyButton>(R.id.btn_refresh).setOnClickListener {
                loadRefresh()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_complaint_teacher_list)

        // A non-null Bundle means the activity is being recreated, so values come from
        // onSaveInstanceState rather than the launch Intent.
        if (savedInstanceState != null) {
            uniqueId = savedInstanceState.getString(EXTRA_UNIQUE_ID)
            courseName = savedInstanceState.getString(EXTRA_COURSE_NAME)
            courseIntro = savedInstanceState.getString(EXTRA_COURSE_INTRO)
        } else {
            uniqueId = intent.getStringExtra(EXTRA_UNIQUE_ID)
            courseName = intent.getStringExtra(EXTRA_COURSE_NAME)
            courseIntro = intent.getStringExtra(EXTRA_COURSE_INTRO)
        }

        initView()
        initListener()

        loadRefresh()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Uses the same keys that onCreate reads back, keeping uniqueId across recreation.
        outState.putString(EXTRA_UNIQUE_ID, uniqueId)
        outState.putString(EXTRA_COURSE_NAME, courseName)
        outState.putString(EXTRA_COURSE_INTRO, courseIntro)
    }

    private fun initView() {
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        // With no item animator, setList replacements appear without change animations.
        findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = null
    }

    private fun initListener() {
        // 左上角返回
        findViewById<TitleBar>(R.id.title_bar).setLeftClickListener { finish() }

        // 下拉刷新
        findViewById<SwipeRefreshLayout>(R.id.refresh_layout).setOnRefreshListener {
            loadRefresh()
        }

        // BaseQuickAdapter only dispatches child clicks for registered view ids, so this
        // registration must stay for the listener below to fire.
        adapter.addChildClickViewIds(R.id.btn_complaint)
        adapter.setOnItemChildClickListener { _, view, position ->
            val item = adapter.getItem(position)
            when (view.id) {
                R.id.btn_complaint -> {
                    ComplaintActivity.launchForTeacher(this, item.id)
                }
            }
        }
    }

    private fun loadRefresh() {
        // Without a uniqueId no request is made: the empty layout is shown and the spinner is
        // stopped.
        if (uniqueId == null) {
            adapter.setEmptyView(R.layout.loding_empty_view)
            findViewById<SwipeRefreshLayout>(R.id.refresh_layout).isRefreshing = false
        } else {
            findViewById<SwipeRefreshLayout>(R.id.refresh_layout).isRefreshing = true
            ApiHelper.INSTANCE.getTeachLessons(
                lifecycleScope,
                uniqueId!!
            ) {
                // The callback touches views, so it switches to the main dispatcher before any UI
                // work.
                withContext(Dispatchers.Main) {
                    findViewById<SwipeRefreshLayout>(R.id.refresh_layout).isRefreshing = false
                    if (it.isSuccess) {
                        val data = it.success
                        // setList runs even for a null or empty result, which clears old rows
                        // before the empty view is set.
                        adapter.setList(data)
                        if (data.isNullOrEmpty()) {
                            adapter.setEmptyView(emptyView)
                        }
                    } else if (adapter.itemCount == 0) {
                        val msg = it.failure
                        // Only the BAD_NETWORK code gets the retry view; any other failure, or a
                        // null failure, shows the plain empty view.
                        val view = if (msg?.code == ApiError.BAD_NETWORK.code) {
                            errorView
                        } else {
                            emptyView
                        }
                        adapter.setEmptyView(view)
                    }
                }
            }
        }
    }

    inner class MyDataAdapter :
        BaseQuickAdapter<LessonModel, BaseViewHolder>(R.layout.item_complaints_teacher_list) {
        override fun convert(holder: BaseViewHolder, item: LessonModel) {
            holder.getView<ShapeableImageView>(R.id.iv_head_portrait).loadImage(item.appointment?.teacher?.teacherInfo?.avatar)
            holder.getView<TextView>(R.id.tv_class_name).run {
                text = item.courseName
            }
            holder.getView<TextView>(R.id.tv_course_name).run {
                text = item.name
            }
            holder.getView<WittyTextView>(R.id.tv_tag_age).run {
                val str = item.category.age.name
                text = str
                // The age tag is hidden when its name is empty, so no blank tag is shown.
                visibility = if (str.isEmpty()) View.GONE else View.VISIBLE
            }
            holder.getView<TextView>(R.id.tv_time).run {
                // The difference is divided by 60000 to give whole minutes, and any remainder
                // under a minute is dropped: 5,400,000 gives 90 and 5,399,999 gives 89.
                text = "时长：${((item.finishedTime - item.runningTime) / 60000).toInt()}分钟"
            }
            holder.getView<TextView>(R.id.tv_date).run {
                text = item.finishedTime.toTime("yyyy.MM.dd HH:mm")
            }
            holder.getView<TextView>(R.id.tv_course_teacher_name).run {
                text = item.appointment?.teacher?.teacherInfo?.name
            }

            holder.getView<WittyButton>(R.id.btn_complaint).run {
                // The button is enabled only while reportId is null or empty, and it is disabled
                // once the lesson carries a report id.
                isEnabled = item.reportId.isNullOrEmpty()
            }
        }
    }

    companion object {
        private const val EXTRA_UNIQUE_ID = "extra_unique_id"
        private const val EXTRA_COURSE_NAME = "extra_course_name"
        private const val EXTRA_COURSE_INTRO = "extra_course_intro"

        /**
         * Stores the three values under the keys that onCreate reads when there is no saved state.
         */
        fun launch(
            context: Context,
            uniqueId: String,
            courseName: String,
            courseIntro: String
        ) {
            val intent = Intent(context, ComplaintTeacherListActivity::class.java).apply {
                putExtra(EXTRA_UNIQUE_ID, uniqueId)
                putExtra(EXTRA_COURSE_NAME, courseName)
                putExtra(EXTRA_COURSE_INTRO, courseIntro)
            }
            context.startActivity(intent)
        }
    }

}
