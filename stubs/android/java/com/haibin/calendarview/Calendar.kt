// Stand-in for com.haibin.calendarview.Calendar (haibin CalendarView, not served): one day of a month view.
package com.haibin.calendarview

class Calendar {
    var year = 0
    /** 1 to 12 */
    var month = 0
    var day = 0
    var scheme: String? = null
    var schemeColor = 0
    var isCurrentDay = false
    var isCurrentMonth = false

    fun isSameDay(other: Calendar) = year == other.year && month == other.month && day == other.day
}
