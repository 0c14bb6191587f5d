/*
 * Shows a month calendar with a list of course plans below it, plus title-bar and month navigation
 * controls. onCreate inflates the layout, then initView pads the title bar for the status bar,
 * sets the month title, attaches the list adapter with its empty view, and marks two past days on
 * the calendar. initListener then wires the back, today, previous and next controls and keeps the
 * month title in step with the calendar. The adapter is created with no items, so the empty view
 * shows until data is supplied.
 */
package com.velrito.witty.view.curriculum

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.haibin.calendarview.Calendar
import com.haibin.calendarview.CalendarView
import com.velrito.witty.R
import com.velrito.witty.common.ext.getStatusBarHeight
import com.velrito.witty.common.ext.padding
import com.velrito.witty.view.base.BaseActivity
import com.velrito.witty.widget.TitleBar

class CourseTableDetailActivity : BaseActivity() {

    /**
     * Inflated lazily on first access in initView, when it is handed to the adapter; the null
     * parent leaves it unattached until the adapter places it.
     */
    private val emptyView: View by lazy {
        View.inflate(this, R.layout.loding_empty_view, null).apply {
            findViewById<TextView>(R.id.tv_message).text = "没有课程安排哦~"
        }
    }

    val adapter: CourseTablePlanAdapter by lazy {
        CourseTablePlanAdapter()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_course_table_detail)
        initView()
        initListener()
    }

    private fun initView() {
        fullscreen(true)
        findViewById<TitleBar>(R.id.title_bar).apply {
            padding(top = getStatusBarHeight())
        }
        // Reads the year and month from the calendar's current date so the title is correct before
        // any month-change callback fires.
        findViewById<TextView>(R.id.tv_calendar_title).text =
            "${findViewById<CalendarView>(R.id.calendarView).curYear}年${findViewById<CalendarView>(R.id.calendarView).curMonth}月"
        findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager = LinearLayoutManager(this@CourseTableDetailActivity)
            adapter = this@CourseTableDetailActivity.adapter
        }
        adapter.setEmptyView(emptyView)
        findViewById<CalendarView>(R.id.calendarView).scrollToCurrent()



        // java.util.Calendar counts months from 0 for January, while the calendar library counts
        // from 1, hence the +1. Subtracting three days can land in the previous month or year,
        // which the fields read back correctly.
        val beforeDay = Calendar().apply {
            val calendar = java.util.Calendar.getInstance()
            calendar.add(java.util.Calendar.DAY_OF_MONTH, -3)
            year = calendar.get(java.util.Calendar.YEAR)
            month = calendar.get(java.util.Calendar.MONTH) + 1
            day = calendar.get(java.util.Calendar.DAY_OF_MONTH)
            scheme = "test"
            schemeColor = getColor(R.color.colorTertiary)
        }
        findViewById<CalendarView>(R.id.calendarView).addSchemeDate(beforeDay)

        // Marks yesterday in a different colour from the day three days back, so the two marks can
        // be told apart. Each day needs its own addSchemeDate call.
        val todayBefore = Calendar().apply {
            val calendar = java.util.Calendar.getInstance()
            calendar.add(java.util.Calendar.DAY_OF_MONTH, -1)
            year = calendar.get(java.util.Calendar.YEAR)
            month = calendar.get(java.util.Calendar.MONTH) + 1
            day = calendar.get(java.util.Calendar.DAY_OF_MONTH)
            scheme = "test"
            schemeColor = getColor(R.color.colorThemeA50)
        }
        findViewById<CalendarView>(R.id.calendarView).addSchemeDate(todayBefore)
    }

    private fun initListener() {
        findViewById<TitleBar>(R.id.title_bar).setLeftClickListener {
            finish()
        }
        findViewById<TextView>(R.id.tv_today).setOnClickListener {
            findViewById<CalendarView>(R.id.calendarView).scrollToCurrent()
        }
        // Fires when the calendar moves to another month, such as after the previous and next
        // buttons scroll it, so the title stays in sync.
        findViewById<CalendarView>(R.id.calendarView).setOnMonthChangeListener { year, month ->
            findViewById<TextView>(R.id.tv_calendar_title).text = "${year}年${month}月"
        }
        findViewById<ImageView>(R.id.iv_previous).setOnClickListener {
            // Passing true animates the scroll.
            findViewById<CalendarView>(R.id.calendarView).scrollToPre(true)

        }
        findViewById<ImageView>(R.id.iv_next).setOnClickListener {
            findViewById<CalendarView>(R.id.calendarView).scrollToNext(true)
        }
    }

    class CourseTablePlanAdapter : BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_course_table_plan) {
        /**
         * Binds nothing, so each row shows the item layout exactly as inflated.
         */
        override fun convert(holder: BaseViewHolder, item: String) {

        }
    }
}
