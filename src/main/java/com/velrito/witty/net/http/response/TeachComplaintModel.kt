/*
 * Complaint about a lesson that holds the lesson id, an optional embedded lesson, the content, a
 * status code and a list of type codes.
 */
package com.velrito.witty.net.http.response

import com.google.gson.annotations.SerializedName
import com.velrito.witty.model.course.LessonModel

class TeachComplaintModel {
    @SerializedName("_id")
    var id: String = ""
    var lessonId: String = ""
    var lesson: LessonModel? = null
    var createdTime: Long = 0
    var content: String = ""
    var status: Int = 0
    var typeList: List<Int> = emptyList()
}
