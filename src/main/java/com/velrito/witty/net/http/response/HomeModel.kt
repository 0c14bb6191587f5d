/*
 * Home screen payload: banners, course categories, discount and recommended course containers, a
 * teacher ranking, and one page each of child and teacher moments.
 */
package com.velrito.witty.net.http.response

import com.google.gson.annotations.SerializedName
import com.velrito.witty.model.course.CourseContainer
import com.velrito.witty.model.moment.MomentModel

/**
 * 首页数据
 */
class HomeModel {

    @SerializedName("banner")
    var banners: List<BannerModel> = emptyList()

    @SerializedName("category")
    var categories: List<CourseCategory> = emptyList()

    var discount: List<CourseContainer> = emptyList()

    var recommend: List<CourseContainer> = emptyList()

    @SerializedName("rankName")
    var teacherRank: List<TeacherRank> = emptyList()

    /**
     * The moment pages may be null, while the lists default to empty when their keys are absent.
     */
    @SerializedName("child")
    var childMomentPage: PageResult<MomentModel>? = null

    @SerializedName("teacher")
    var teacherMomentPage: PageResult<MomentModel>? = null
}
