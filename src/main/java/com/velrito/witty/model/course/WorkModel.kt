/*
 * Gson model of a submitted work for a lesson, with its media contents and a nested summary of the
 * lesson and course.
 */
package com.velrito.witty.model.course

import com.google.gson.annotations.SerializedName
import com.velrito.witty.manager.media.NetMediaModel
import com.velrito.witty.net.http.response.BehaviorReward

class WorkModel {

    var createdTime: Long = 0

    /**
     * Mapped from the JSON key "acquire" and null when the payload has none.
     */
    @SerializedName("acquire")
    var reward: BehaviorReward? = null

    /**
     * Filled from the JSON "_id" key.
     */
    @SerializedName("_id")
    var id: String = ""

    var lessonId: String = ""

    var teacher: String = ""

    var teacherName: String = ""

    var child: String = ""

    var contents: ArrayList<NetMediaModel> = ArrayList()

    var lesson: Lesson = Lesson()


    /**
     * Course and lesson names carried inside the work, not looked up separately.
     */
    class Lesson {
        var courseId: String = ""

        var courseName: String = ""

        var lessonName: String = ""

        var stage: String = ""
    }
}
