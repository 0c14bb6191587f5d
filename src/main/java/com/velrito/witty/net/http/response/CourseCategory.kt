/*
 * Course category with its age stages; fitAgeStages keeps the value of each stage whose isFitAge
 * accepts the child's birthday, in the order of ages.
 */
package com.velrito.witty.net.http.response

import com.google.gson.annotations.SerializedName
import com.velrito.witty.common.ext.getTrueTime
import java.util.Date

/**
 * 课程类型数据
 */
class CourseCategory {

    var rank = 0
    var name = ""
    var value = ""
    var icon = ""
    var background = ""

    @SerializedName("child")
    var ages: List<Age> = emptyList()

    /**
     * 适合的年龄区间
     * @param birthday 孩子生日 ms时间毫秒
     * @return 孩子适合的[value]
     */
    fun fitAgeStages(birthday: Long): List<String> {
        // The result is empty when ages is empty or no stage fits.
        return ages.filter {
            it.isFitAge(birthday)
        }.map {
            it.value
        }
    }

    inner class Age {
        var rank = ""        // 等级
        var name = ""        // 名
        var value = ""         // 值
        var ageStart = 0L    // 适合年龄开始
        var ageEnd = 0L      // 适合年龄结束

        /**
         * 是否适合孩子年龄
         */
        fun isFitAge(birthday: Long): Boolean {
            // 年龄（秒），区间前后各放宽一年
            val ageTime = (Date().getTrueTime() - birthday) / 1000
            // The age is in seconds, so ageStart and ageEnd are also in seconds, and 31536000 s is
            // 365 days. For example, a stage from 94608000 to 157680000 accepts ages from 63072000
            // to 189216000.
            return (ageStart - 31536000) <= ageTime && (ageEnd + 31536000) >= ageTime
        }
    }
}
