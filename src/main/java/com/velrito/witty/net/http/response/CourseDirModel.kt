package com.velrito.witty.net.http.response

import com.google.gson.annotations.SerializedName
import com.velrito.witty.model.course.CourseModel

/**
 * @param isRecentCourse 是否是最近课程
 */
data class CourseDirModel(
    var uniqueId: String?,
    @SerializedName("courseraInfo") var course: CourseModel?,
    @SerializedName("isLast") var isRecentCourse: Boolean? = null
)
