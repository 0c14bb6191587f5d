// Stand-in for com.haibin.calendarview.MonthView (haibin CalendarView, not served): draws one month as
// 6 rows of 7 days (Sunday first); subclasses draw the selected day, scheme marks and day texts.
package com.haibin.calendarview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.MotionEvent
import android.view.View

abstract class MonthView(context: Context) : View(context) {

    protected var mItemWidth = 0
    /**
     * Cell height, text size and all paint colours are fixed here, whereas the library takes them
     * from CalendarView attributes.
     */
    protected var mItemHeight = (48 * resources.displayMetrics.density).toInt()
    /** Text baseline relative to the top of a cell. */
    protected var mTextBaseLine = 0f
    protected val mCurMonthTextPaint = textPaint(0xFF333333.toInt())
    protected val mOtherMonthTextPaint = textPaint(0xFFCCCCCC.toInt())
    protected val mSelectTextPaint = textPaint(Color.WHITE)
    protected val mSelectedPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFF8A00.toInt() }
    protected val mSchemePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFD8A8.toInt() }

    internal var days: List<Calendar> = emptyList()
    internal var schemes: List<Calendar> = emptyList()
    internal var selected: Calendar? = null

    private fun textPaint(c: Int) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = c
        textAlign = Paint.Align.CENTER
        textSize = 14 * resources.displayMetrics.scaledDensity
    }

    abstract fun onDrawSelected(canvas: Canvas?, calendar: Calendar?, x: Int, y: Int, hasScheme: Boolean): Boolean

    abstract fun onDrawScheme(canvas: Canvas?, calendar: Calendar?, x: Int, y: Int)

    abstract fun onDrawText(canvas: Canvas?, calendar: Calendar?, x: Int, y: Int, hasScheme: Boolean, isSelected: Boolean)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), mItemHeight * 6)
    }

    override fun onDraw(canvas: Canvas) {
        mItemWidth = width / 7
        val fm = mCurMonthTextPaint.fontMetrics
        mTextBaseLine = mItemHeight / 2f - (fm.ascent + fm.descent) / 2
        days.forEachIndexed { i, day ->
            val x = i % 7 * mItemWidth
            val y = i / 7 * mItemHeight
            val scheme = schemes.lastOrNull { it.isSameDay(day) }
            day.scheme = scheme?.scheme
            day.schemeColor = scheme?.schemeColor ?: 0
            val isSelected = selected?.isSameDay(day) == true
            if (isSelected) {
                if (onDrawSelected(canvas, day, x, y, scheme != null) && scheme != null) onDrawScheme(canvas, day, x, y)
            } else if (scheme != null) {
                onDrawScheme(canvas, day, x, y)
            }
            onDrawText(canvas, day, x, y, scheme != null, isSelected)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP && mItemWidth > 0) {
            // A tap only records and repaints the selected day, whereas the library also reports
            // the selection to its OnCalendarSelectListener, which this stub lacks.
            val index = (event.y / mItemHeight).toInt() * 7 + (event.x / mItemWidth).toInt().coerceAtMost(6)
            days.getOrNull(index)?.let {
                selected = it
                invalidate()
            }
        }
        return true
    }
}
