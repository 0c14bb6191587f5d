// Stand-in for com.haibin.calendarview.CalendarView (haibin CalendarView, not served): shows one month at a
// time in the MonthView subclass named by app:month_view, moves between months and marks scheme days.
package com.haibin.calendarview

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.velrito.witty.R

class CalendarView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    fun interface OnMonthChangeListener {
        fun onMonthChange(year: Int, month: Int)
    }

    private val today = java.util.Calendar.getInstance()
    /** Today's year and month (1 to 12). */
    val curYear = today.get(java.util.Calendar.YEAR)
    val curMonth = today.get(java.util.Calendar.MONTH) + 1
    private var year = curYear
    private var month = curMonth
    private val schemes = mutableListOf<Calendar>()
    private var listener: OnMonthChangeListener? = null
    private val monthView: MonthView

    init {
        val a = context.obtainStyledAttributes(attrs, R.styleable.CalendarView)
        val name = a.getString(R.styleable.CalendarView_month_view)
        a.recycle()
        // A missing app:month_view throws here, whereas the library falls back to its own default
        // month view.
        monthView = Class.forName(name!!).getConstructor(Context::class.java).newInstance(context) as MonthView
        monthView.schemes = schemes
        addView(monthView)
        show(year, month)
    }

    fun setOnMonthChangeListener(listener: OnMonthChangeListener) {
        this.listener = listener
    }

    fun addSchemeDate(calendar: Calendar) {
        schemes.add(calendar)
        monthView.invalidate()
    }

    fun scrollToCurrent() {
        show(curYear, curMonth)
        monthView.selected = monthView.days.first { it.isCurrentDay }
    }

    /**
     * smoothScroll is ignored, so the month swaps at once, whereas the library pages its ViewPager
     * with an animation.
     */
    fun scrollToPre(smoothScroll: Boolean) = show(if (month == 1) year - 1 else year, if (month == 1) 12 else month - 1)

    fun scrollToNext(smoothScroll: Boolean) = show(if (month == 12) year + 1 else year, if (month == 12) 1 else month + 1)

    private fun show(year: Int, month: Int) {
        val changed = year != this.year || month != this.month
        this.year = year
        this.month = month
        val c = java.util.Calendar.getInstance()
        c.clear()
        c.set(year, month - 1, 1)
        // Weeks always start on Sunday here, whereas the library lets an attribute set the first
        // day of the week.
        c.add(java.util.Calendar.DAY_OF_MONTH, 1 - c.get(java.util.Calendar.DAY_OF_WEEK))
        monthView.days = List(42) {
            Calendar().apply {
                this.year = c.get(java.util.Calendar.YEAR)
                this.month = c.get(java.util.Calendar.MONTH) + 1
                day = c.get(java.util.Calendar.DAY_OF_MONTH)
                isCurrentMonth = this.month == month
                isCurrentDay = this.year == curYear && this.month == curMonth &&
                        day == today.get(java.util.Calendar.DAY_OF_MONTH)
                c.add(java.util.Calendar.DAY_OF_MONTH, 1)
            }
        }
        monthView.invalidate()
        if (changed) listener?.onMonthChange(year, month)
    }
}
