/*
 * Teaching schedule held in TeacherInfo: repeat and holiday flags, a reminder lead time, and the
 * entries listed under the JSON key table.
 */
package com.velrito.witty.model.account

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

class Timetable {
    var autoRepeat: Boolean = false                              //是否周期性重复
    var skipHoliday: Boolean = false                             //是否跳过节假日
    var clock: Int = -1                                          //提前n分钟提醒[-1:不提醒]
    @SerializedName("table")
    var element: ArrayList<Element> = ArrayList()                //课表列表

    /**
     * One schedule entry: a timestamp, a weekday number and a list of integer slots.
     */
    class Element() {
        var date: Long = 0L                                          //时间戳
        var day: Int = 0                                             //星期
        var piece: ArrayList<Int> = ArrayList()                      //档次
    }
}
