package com.velrito.witty.net.http.response

import com.google.gson.annotations.SerializedName
import com.velrito.witty.model.course.CourseGroup

/**
 * 添加收藏课程时，返回的数据
 * @param collectId 收藏课程Id
 * @param course 课程详情信息
 */
data class CollectCourseResultModel(@SerializedName("_id") var collectId: String,
    @SerializedName("_courseraInfo") var course: CourseGroup?
)
