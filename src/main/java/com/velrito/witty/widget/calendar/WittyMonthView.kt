/*
 * Draws each day cell of the library's month grid: a filled circle behind selected days and days
 * with a scheme, then centred text. Both circles use the same centre and radius, so they cover the
 * same area. The text paint is picked by selection first, then by whether the day is in the
 * current month.
 */
package com.velrito.witty.widget.calendar

import android.content.Context
import android.graphics.Canvas
import com.haibin.calendarview.Calendar
import com.haibin.calendarview.MonthView
import kotlin.math.min

class WittyMonthView(context: Context) : MonthView(context) {

    override fun onDrawSelected(
        canvas: Canvas?,
        calendar: Calendar?,
        x: Int,
        y: Int,
        hasScheme: Boolean
    ): Boolean {
        val cx: Int = x + mItemWidth / 2
        val cy: Int = y + mItemHeight / 2
        // The radius is the shorter cell side minus its integer half, minus 10 pixels. A 100x80
        // cell gives 80 - 40 - 10 = 30; an odd side of 81 gives 81 - 40 - 10 = 31.
        val radius: Int = min(mItemWidth, mItemHeight) - min(mItemWidth, mItemHeight) / 2 - 10
        canvas?.drawCircle(cx.toFloat(), cy.toFloat(), radius.toFloat(), mSelectedPaint)
        return false
    }

    override fun onDrawScheme(canvas: Canvas?, calendar: Calendar?, x: Int, y: Int) {
        // Only non-zero colour values replace the paint colour. Otherwise the paint keeps whatever
        // colour it already had.
        if (calendar != null && calendar.schemeColor != 0) {
            mSchemePaint.color = calendar.schemeColor
        }
        val cx: Int = x + mItemWidth / 2
        val cy: Int = y + mItemHeight / 2
        val radius: Int = min(mItemWidth, mItemHeight) - min(mItemWidth, mItemHeight) / 2 - 10
        canvas?.drawCircle(cx.toFloat(), cy.toFloat(), radius.toFloat(), mSchemePaint)
    }

    override fun onDrawText(
        canvas: Canvas?,
        calendar: Calendar?,
        x: Int,
        y: Int,
        hasScheme: Boolean,
        isSelected: Boolean
    ) {
        // Adding the cell's top y places the library's baseline offset in this row.
        val baseLine: Float = mTextBaseLine + y
        val cx: Int = x + mItemWidth / 2

        // 今天显示为“今”，其余显示日期数字
        val text = if (calendar?.isCurrentDay == true) {
            "今"
        } else {
            // For a null calendar the safe call yields null, and toString() turns it into the text
            // "null".
            calendar?.day.toString()
        }

        // Selection wins over month membership, so a selected day from an adjacent month still
        // uses mSelectTextPaint.
        if (isSelected) {
            canvas?.drawText(
                text, cx.toFloat(), baseLine, mSelectTextPaint
            )
        } else {
            if (calendar?.isCurrentMonth == true) {
                canvas?.drawText(
                    text, cx.toFloat(), baseLine, mCurMonthTextPaint
                )
            } else {
                canvas?.drawText(
                    text, cx.toFloat(), baseLine, mOtherMonthTextPaint
                )
            }
        }
    }
}
