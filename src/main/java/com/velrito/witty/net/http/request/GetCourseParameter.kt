package com.velrito.witty.net.http.request

/**
 * 课程列表的参数
 */
data class GetCourseParameter(
    var level: Int?,
    var typeList: List<String>?,
    var childValue: List<String>?,
    var limit: Int,
    var mode: Int,
    var timestamp: Long
)
