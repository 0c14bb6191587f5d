/*
 * Teacher evaluation with four integer scores, lesson and text; Gson writes courseId and
 * courseName under the JSON keys courseraId and courseraName.
 */
package com.velrito.witty.net.http.request

import com.google.gson.annotations.SerializedName

data class EvaluateParameter(
    var teacher: String,
    var score1: Int,
    var score2: Int,
    var score3: Int,
    var score4: Int,
    @SerializedName("courseraId") var courseId: String,
    @SerializedName("courseraName") var courseName: String,
    var lessonId: String,
    var lessonName: String,
    var content: String
)
