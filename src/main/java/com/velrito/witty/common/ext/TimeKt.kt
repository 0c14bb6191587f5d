/*
 * Turns epoch-millisecond Longs and Dates into display strings: patterned times, relative labels
 * such as 昨天 and 刚刚, durations, ages and parts of the day. getTrueTime, isToday and isYesterday
 * take "now" from TrueTime and fall back to the device clock when TrueTime.now() throws, while
 * toSimpleTime, toAge and toAgeStr read the device clock directly. All calendar fields are read in
 * the default time zone.
 */
package com.velrito.witty.common.ext

import com.instacart.library.truetime.TrueTime
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * A new SimpleDateFormat is built per call, so no formatter is shared between threads; the
 * receiver is formatted as epoch milliseconds.
 */
fun Long.toTime(pattern: String): String {
    return SimpleDateFormat(pattern, Locale.getDefault()).format(this)
}

/**
 * Returns at the first field that differs from now, coarsest first: another year gives "2023年",
 * another month "3月5日", a day exactly one day-of-month earlier 昨天. Because the month test runs
 * first, the last day of the previous month still gets the month-day form.
 */
fun Long.toSimpleTime(): String {
    val cNow = Calendar.getInstance()
    val cDate = Calendar.getInstance()
    cDate.timeInMillis=this

    val nDateYear = cDate.get(Calendar.YEAR)
    val nDateMonth = cDate.get(Calendar.MONTH) + 1
    val nDateDay = cDate.get(Calendar.DAY_OF_MONTH)

    if (nDateYear != cNow.get(Calendar.YEAR)) {
        return nDateYear.toString() + "年"
    }
    if (nDateMonth != cNow.get(Calendar.MONTH) + 1) {
        return nDateMonth.toString() + "月" + nDateDay.toString() + "日"
    }
    if (nDateDay != cNow.get(Calendar.DAY_OF_MONTH)) {
        return if (nDateDay - cNow.get(Calendar.DAY_OF_MONTH) == -1) "昨天" else nDateMonth.toString() + "月" + nDateDay.toString() + "日"
    }
    val nHours = cDate.get(Calendar.HOUR_OF_DAY)
    val nMinute = cDate.get(Calendar.MINUTE)

    if (nHours != cNow.get(Calendar.HOUR_OF_DAY)) {
        return toTime("HH:mm")
    }
    // If it is now 14:20 and the stamp is 14:17, the difference is 3, giving 刚刚; a stamp at 14:10
    // gives 10, which falls back to HH:mm. A later minute in the same hour makes the difference
    // negative, which also gives 刚刚.
    val ncurminute = cNow.get(Calendar.MINUTE)
    if (ncurminute - nMinute > 5) {
        return toTime("HH:mm")
    }
    return "刚刚"
}

/**
 * 3725000 ms gives t 3725, h 1, remain 125, m 2, s 5, so "1:02:05". Hours are taken only when t is
 * strictly above 3600, so exactly 3600 s gives h 0, m 60 and "60:00".
 */
fun Long.toDuration(): String {
    val t = (this / 1000).toInt()
    var h = 0
    var m = 0

    if (t > 60 * 60) {
        h = t / 3600
    }

    val remain = t - h * 3600
    if (remain >= 60) {
        m = remain / 60
    }

    val s = t - h * 3600 - m * 60

    val hour = if (h > 0) h.toString() else ""
    val minute = if (m > 0) {
        if (m < 10) {
            "0$m"
        } else {
            m.toString()
        }
    } else {
        "00"
    }
    val seconds = if (s < 10) {
        "0$s"
    } else {
        "$s"
    }
    return (if (h > 0) "$hour:" else "") + minute + ':' + seconds
}

/**
 * Same split as toDuration, with Chinese units: 3725000 ms gives "1小时02分05秒".
 */
fun Long.toDuration2(): String {
    val t = (this / 1000).toInt()
    var h = 0
    var m = 0

    if (t > 60 * 60) {
        h = t / 3600
    }

    val remain = t - h * 3600
    if (remain >= 60) {
        m = remain / 60
    }

    val s = t - h * 3600 - m * 60

    val hour = if (h > 0) h.toString() else ""
    val minute = if (m > 0) {
        if (m < 10) {
            "0$m"
        } else {
            m.toString()
        }
    } else {
        "00"
    }
    val seconds = if (s < 10) {
        "0$s"
    } else {
        "$s"
    }
    return (if (h > 0) "${hour}小时" else "") + minute + '分' + seconds + '秒'
}

/**
 * Same split, but the result stops at minutes: 3725000 ms gives "1小时02分".
 */
fun Long.toDuration3(): String {
    val t = (this / 1000).toInt()
    var h = 0
    var m = 0

    if (t > 60 * 60) {
        h = t / 3600
    }

    val remain = t - h * 3600
    if (remain >= 60) {
        m = remain / 60
    }

    val s = t - h * 3600 - m * 60

    val hour = if (h > 0) h.toString() else ""
    val minute = if (m > 0) {
        if (m < 10) {
            "0$m"
        } else {
            m.toString()
        }
    } else {
        "00"
    }
    val seconds = if (s < 10) {
        "0$s"
    } else {
        "$s"
    }
    return (if (h > 0) "${hour}小时" else "") + minute + '分' + ""
}

/**
 * The receiver's own time is used only as the fallback when TrueTime.now() throws; isYesterday
 * passes Date(), so its fallback is the device clock.
 */
fun Date.getTrueTime(): Long {
    return try {
        TrueTime.now().time
    } catch (e: Exception) {
        this.time
    }
}

fun Date.isToday(): Boolean {
    val today = try {
        TrueTime.now()
    } catch (e: Exception) {
        Date()
    }
    return this.isSameDay(today)
}

fun Date.isYesterday(): Boolean {
    val today = Date().getTrueTime() - 24 * 60 * 60 * 1000
    return this.isSameDay(Date(today))
}

/**
 * Compares year, month and day of month in the default time zone, ignoring the time of day.
 */
fun Date.isSameDay(other: Date): Boolean {
    val calThis = Calendar.getInstance(Locale.getDefault())
    calThis.time = this
    val calOther = Calendar.getInstance(Locale.getDefault())
    calOther.time = other

    return calThis.get(Calendar.YEAR) == calOther.get(Calendar.YEAR)
            && calThis.get(Calendar.MONTH) == calOther.get(Calendar.MONTH)
            && calThis.get(Calendar.DAY_OF_MONTH) == calOther.get(Calendar.DAY_OF_MONTH)
}

/**
 * Born 2000-06-15 and checked on 2024-06-10, the year difference of 24 drops to 23 because the
 * months match and day 10 is before day 15; a future date gives "0".
 */
fun Date.toAge(): String {
    val cal = Calendar.getInstance()
    cal.time = Date()
    if (cal.time.before(this)) {
        return "0"
    }
    val yearNow = cal[Calendar.YEAR]
    val monthNow = cal[Calendar.MONTH]
    val dayNow = cal[Calendar.DAY_OF_MONTH]
    cal.time = this
    val year = cal[Calendar.YEAR]
    val month = cal[Calendar.MONTH]
    val day = cal[Calendar.DAY_OF_MONTH]
    var age = yearNow - year

    if (monthNow <= month) {
        if (monthNow == month) {
            if (dayNow < day) { //当前日期在生日之前，年龄减一
                age--
            }
        } else { //当前月份在生日之前，年龄减一
            age--
        }
    }
    return age.toString()
}

/**
 * Gives "N岁零D天", just "D天" under one year, or "" for a future date. Day counts are milliseconds
 * since the last birthday divided by one day and truncated, so the birth's time of day can shift
 * them by one.
 */
fun Date.toAgeStr(): String {
    if (this.time > System.currentTimeMillis()) {
        return ""
    }
    val calNow = Calendar.getInstance()
    calNow.time = Date()
    val calBirth = Calendar.getInstance()
    calBirth.time = this
    val age = calNow[Calendar.YEAR] - calBirth[Calendar.YEAR]
    val month = calNow[Calendar.MONTH] - calBirth[Calendar.MONTH]
    val day = calNow[Calendar.DAY_OF_MONTH] - calBirth[Calendar.DAY_OF_MONTH]
    if (age != 0) { //年不相等的话，相差年份必然直接大于0  直接返回
        if (month == 0) { //月相等
            if (day > 0) { //日大于0 意味着生日已经过了

                calBirth[Calendar.YEAR] = calNow[Calendar.YEAR]
                return "${age}岁零${(calNow.timeInMillis - calBirth.timeInMillis) / (1000 * 60 * 60 * 24)}天"
            } else { //日小于等于0 显示年份
                // A birthday falling on today (day 0) lands in this branch, giving age - 1 plus
                // about a year of days.
                if (age > 1) {
                    calBirth[Calendar.YEAR] = calNow[Calendar.YEAR] - 1
                }
                val a = (calNow.timeInMillis - calBirth.timeInMillis) / (1000 * 60 * 60 * 24)
                return if (age - 1 > 0) {
                    "${age - 1}岁零${a}天"
                } else {
                    "${a}天"
                }
            }
        } else if (month > 0) { //月大于0 意味着生日已经过了
            calBirth[Calendar.YEAR] = calNow[Calendar.YEAR]
            return "${age}岁零${(calNow.timeInMillis - calBirth.timeInMillis) / (1000 * 60 * 60 * 24)}天"
        } else { // 月偏移
            // Born 2023-03-10 and checked on 2024-01-05, age is 1, so the birth year stays
            // unchanged and roughly "301天" is returned.
            if (age > 1) {
                calBirth[Calendar.YEAR] = calNow[Calendar.YEAR] - 1
            }
            val a = (calNow.timeInMillis - calBirth.timeInMillis) / (1000 * 60 * 60 * 24)
            return if (age - 1 > 0) {
                "${age - 1}岁零${a}天"
            } else {
                "${a}天"
            }
        }
    } else {
        return "${(calNow.timeInMillis - calBirth.timeInMillis) / (1000 * 60 * 60 * 24)}天"
    }
}

/**
 * toTime("HH") yields 0 to 23, so a stamp at 13:40 gives 中午.
 */
fun Long.toTimePeriod(): String {
    val hour = toTime("HH").toInt()
    return when (hour) {
        in 0..5 -> {
            "凌晨"
        }
        in 6..11 -> {
            "上午"
        }
        in 12..13 -> {
            "中午"
        }
        in 14..18 -> {
            "下午"
        }
        in 19..24 -> {
            "晚上"
        }
        else -> {
            "上午"
        }


    }
}

/**
 * Without these JVM names, this function and the Date.getTrueTime extension would both compile to
 * a static getTrueTime(Date); Java code calls getTrueTimeOf and toSimpleTimeOf instead.
 */
@JvmName("getTrueTimeOf")
fun getTrueTime(date: Date): Long = date.getTrueTime()

@JvmName("toSimpleTimeOf")
fun toSimpleTime(time: Long): String = time.toSimpleTime()
