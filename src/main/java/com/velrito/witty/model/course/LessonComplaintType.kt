/*
 * Lists lesson complaint codes 0 to 5 with labels; desc falls back to a generic other label for
 * any unknown code.
 */
package com.velrito.witty.model.course

object LessonComplaintType {

    const val PROFESSION = 0

    const val EFFECT = 1

    const val EXTERIOR = 2

    const val ATTITUDE = 3

    const val ATTENDANCE = 4

    const val MOOD = 5

    fun enums(): List<Int> {
        // These literal values must stay in step with the constants above.
        return listOf(0, 1, 2, 3, 4, 5)
    }

    fun desc(type: Int): String {
        return when(type) {
            PROFESSION -> "老师专业不过关"
            EFFECT -> "教学效果差"
            EXTERIOR -> "教学仪态不佳"
            ATTITUDE -> "教学态度较差"
            ATTENDANCE -> "老师迟到早退"
            MOOD -> "课堂氛围差"
            else -> "其他"
        }
    }
}
