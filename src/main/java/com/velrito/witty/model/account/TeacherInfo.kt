/*
 * Teacher data for an account: verification, scores, timetable and a list of courses not taught,
 * each under its own JSON key. The read-only name, avatar, science and introduce values pass
 * through to the verification record, and labels builds display tags from it.
 */
package com.velrito.witty.model.account

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

class TeacherInfo() {
    @SerializedName("verifyInfo")
    var verify: VerifyInfo = VerifyInfo()                                 //老师信息
    @SerializedName("scoreInfo")
    var score: ScoreInfo = ScoreInfo()                                    //老师评分
    var timetable: Timetable = Timetable()                                //老师课表
    @SerializedName("blockList")
    var unteaching: ArrayList<String> = arrayListOf()                     //老师未授课的课程
    /**
     * Rebuilt on each read in a fixed order, and mandarinlevel values other than 1 to 3 add
     * nothing. For example, broadcast "x", mandarinlevel 2 and broadcastlevel 0 give [主持证, 一乙].
     */
    val labels: List<String>
        get() {
            val labels = ArrayList<String>()
            if (!verify.broadcast.isNullOrEmpty()) {
                labels.add("主持证")
            }
            when (verify.mandarinlevel) {
                1 -> labels.add("一甲")
                2 -> labels.add("一乙")
                3 -> labels.add("二甲")
            }
            if (verify.broadcastlevel > 0) {
                labels.add("教师证")
            }
            return labels
        }

    val name: String
        get() = "${verify.nickname}老师"
    val avatar: String
        get() = verify.avatar
    val science: String
        get() = verify.major
    val introduce: String
        get() = verify.onewords
    @SerializedName("isMaster")
    var master: Boolean = false                                           //是否师傅[false:不是，true:是]
}
