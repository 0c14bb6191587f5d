/*
 * Shows a popup with three WheelView columns for year, month and day. The latest date it offers is
 * maxYear/maxMonth/maxDay, and it starts at the def values. The constructor inflates the layout,
 * finds the wheels, fills them through initTime and then attaches listeners through initListener.
 * Each listener reads all three wheels' text, clamps month and day against the limit and the
 * month's length, refills the dependent wheels through setData, and passes the result with a
 * parsed Date to selectChangedListener. The companion getDay supplies month lengths for both the
 * first fill and every re-clamp.
 */
package com.velrito.witty.view.dialog

import android.content.Context
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.PopupWindow
import androidx.core.content.ContextCompat
import com.velrito.witty.R
import com.velrito.witty.widget.WheelView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class DateSelectPopupWindow(context: Context?, maxYear: Int, maxMonth: Int, maxDay: Int, defYear:Int,defMonth:Int, defDay:Int, private val selectChangedListener: ((year: Int, month: Int, day:Int, date: Date?)->Unit)? = null) : PopupWindow(context) {

    /**
     * The year range is fixed at 50 years before defYear up to maxYear, so defYear Y offers Y-50
     * through maxYear.
     */
    var minYear:Int = defYear - 50
    var maxYear:Int = maxYear

    var maxMonth = maxMonth
    var maxDay = maxDay
    var defYear = defYear
    var defMonth = defMonth
    var defDay = defDay

    var wheel_year: WheelView?= null
    var wheel_month: WheelView?= null
    var wheel_day: WheelView?= null

    init {
        contentView = LayoutInflater.from(context).inflate(R.layout.popup_date_select, null)
        // Measure specs of 0 are UNSPECIFIED, so the content takes its natural size before the
        // popup is shown.
        contentView.measure(0, 0)
        // The content view and the popup both take focus so the key listener below receives the
        // back key, and outside touches do not close the popup.
        this.contentView.isFocusable = true
        this.contentView.isFocusableInTouchMode = true
        this.isFocusable = true
        this.isOutsideTouchable = false
        this.contentView.setOnKeyListener(object :View.OnKeyListener{
            override fun onKey(view: View?, keyCode: Int, event: KeyEvent?): Boolean {
                // Back dismisses the popup and consumes the event. Every other key is passed on.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dismiss()
                    return true
                }
                return false
            }

        })

        // The context must be non-null here, or the !! throws.
        this.setBackgroundDrawable(ContextCompat.getDrawable(context!!, R.mipmap.ic_popup_bottom_bg))

        wheel_year = contentView.findViewById<WheelView>(R.id.wheel_year)
        wheel_month = contentView.findViewById<WheelView>(R.id.wheel_month)
        wheel_day = contentView.findViewById<WheelView>(R.id.wheel_day)
        initTime()
        initListener()
    }

    private fun initTime() {
        setData(wheel_year, minYear, maxYear, defYear, false)
        // The month wheel stops at maxMonth only when the default year is maxYear. Otherwise it
        // runs 1 to 12.
        setData(wheel_month, 1, if (defYear == maxYear) maxMonth else 12, defMonth, false)
        // In the limit year and month, the days stop at maxDay, so maxDay 15 gives days 1 to 15.
        // Otherwise they run to the month's real length from getDay.
        setData(wheel_day, 1, if (defYear == maxYear && defMonth == maxMonth) maxDay else getDay(defYear, defMonth), defDay, false)
    }

    /**
     * Builds the strings minValue..maxValue and selects the position of value, so min 1, max 12
     * and value 5 give index 4. A value outside the range leaves index 0, which selects the first
     * item. isRefresh only chooses refreshData or setData on the wheel, and setDefault follows in
     * both cases.
     */
    private fun setData(picker: WheelView?, minValue: Int, maxValue: Int, value: Int, isRefresh: Boolean) {
        var index = 0
        val list: MutableList<String> = ArrayList()
        for (i in minValue..maxValue) {
            if (i == value) {
                index = i - minValue
            }
            list.add(i.toString())
        }
        if (isRefresh) {
            picker?.refreshData(list)
            picker?.setDefault(index)
        } else {
            picker?.setData(list)
            picker?.setDefault(index)
        }
    }

    /**
     * Returns def for null or empty text, and also for text that fails toInt. In that case the
     * exception is printed and not rethrown.
     */
    private fun safeSelectedText(text:String?, def:Int):Int {
        var num = def
        if(!text.isNullOrEmpty()) {
            try {
                num = text.toInt()
            } catch (e:Exception) {
                e.printStackTrace()
            }
        }

        return num
    }

    private fun initListener() {
        wheel_year?.setOnSelectListener(object : WheelView.OnSelectListener {
            override fun endSelect(id: Int, text: String?) {
                // A new year can shrink both columns. In maxYear the month is cut to maxMonth. The
                // day is then cut to either maxDay or the month's length, so day 29 in month 2
                // becomes 28 when moving to a non-leap year.
                val year = safeSelectedText(wheel_year?.selectedText, defYear)
                var month = safeSelectedText(wheel_month?.selectedText, defMonth)
                if (year == maxYear) month = minOf(month, maxMonth)
                var day = safeSelectedText(wheel_day?.selectedText, defDay)
                val maxDay = getDay(year, month)

                if(year == maxYear && month == maxMonth) {
                    // The qualifier is needed because the local maxDay above shadows the property.
                    val finalMaxDay = this@DateSelectPopupWindow.maxDay
                    day = minOf(day, finalMaxDay)
                    setData(wheel_day, 1, finalMaxDay, day, true)
                } else {
                    day = minOf(day, maxDay)
                    setData(wheel_day, 1, maxDay, day, true)
                }

                // The month wheel is rebuilt and kept at the current selection. Only maxYear
                // limits it to maxMonth.
                if (year == maxYear) {
                    setData(wheel_month, 1, maxMonth, month, false)
                } else {
                    setData(wheel_month, 1, 12, month,false)
                }

                // The Date is built from the clamped values, not from the raw wheel text.
                val date = SimpleDateFormat("yyyy-MM-dd").parse("$year-$month-$day")
                selectChangedListener?.run {
                    this.invoke(year, month, day, date)
                }
            }

            override fun selecting(id: Int, text: String?) {}
        })

        wheel_month?.setOnSelectListener(object : WheelView.OnSelectListener {
            override fun endSelect(id: Int, text: String?) {
                // Only the day wheel is rebuilt here, since the month wheel already holds the new
                // choice. The day clamping matches the year listener.
                val year = safeSelectedText(wheel_year?.selectedText, defYear)
                val month = safeSelectedText(wheel_month?.selectedText, defMonth)
                var day = safeSelectedText(wheel_day?.selectedText, defDay)
                val maxDay = getDay(year, month)

                if(year == maxYear && month == maxMonth) {
                    val finalMaxDay = this@DateSelectPopupWindow.maxDay
                    day = minOf(day, finalMaxDay)
                    setData(wheel_day, 1, finalMaxDay, day, true)
                } else {
                    day = minOf(day, maxDay)
                    setData(wheel_day, 1, maxDay, day, true)
                }

                val date = SimpleDateFormat("yyyy-MM-dd").parse("$year-$month-$day")
                selectChangedListener?.run {
                    this.invoke(year, month, day, date)
                }
            }

            override fun selecting(id: Int, text: String?) {}
        })

        wheel_day?.setOnSelectListener(object : WheelView.OnSelectListener {
            override fun endSelect(id: Int, text: String?) {

                // No clamping is done here, because the year and month listeners already limit the
                // day wheel's range. The values are reported as read.
                val year = safeSelectedText(wheel_year?.selectedText, defYear)
                val month = safeSelectedText(wheel_month?.selectedText, defMonth)
                val day = safeSelectedText(wheel_day?.selectedText, defDay)

                val date = SimpleDateFormat("yyyy-MM-dd").parse("$year-$month-$day")
                selectChangedListener?.run {
                    this.invoke(year, month, day, date)
                }
            }

            override fun selecting(id: Int, text: String?) {}
        })
    }

    companion object {
        /**
         * Each helper reads a fresh Calendar in the default zone and time. Calendar.MONTH is
         * zero-based, so the +1 yields 1 to 12.
         */
        fun curYear():Int {
            val calendar: Calendar = Calendar.getInstance()
            val yearInt: Int = calendar.get(Calendar.YEAR)
            val monthInt: Int = calendar.get(Calendar.MONTH) + 1
            val dayInt: Int = calendar.get(Calendar.DAY_OF_MONTH)
            return yearInt
        }

        fun curMonth():Int {
            val calendar: Calendar = Calendar.getInstance()
            val yearInt: Int = calendar.get(Calendar.YEAR)
            val monthInt: Int = calendar.get(Calendar.MONTH) + 1
            val dayInt: Int = calendar.get(Calendar.DAY_OF_MONTH)
            return monthInt
        }

        fun curDay():Int {
            val calendar: Calendar = Calendar.getInstance()
            val yearInt: Int = calendar.get(Calendar.YEAR)
            val monthInt: Int = calendar.get(Calendar.MONTH) + 1
            val dayInt: Int = calendar.get(Calendar.DAY_OF_MONTH)
            return dayInt
        }



        /**
         * Takes a 1-based month and converts it to Calendar's zero-based month. It sets the day to
         * 1 so today's day cannot roll the calendar into the next month. It then returns the
         * largest valid day, for example 28 or 29 for month 2.
         */
        fun getDay(year: Int, month: Int): Int {
            val instance = Calendar.getInstance()
            instance[year, month - 1] = 1
            return instance.getActualMaximum(Calendar.DATE)  //获得最大的天数
        }
    }
}
