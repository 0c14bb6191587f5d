/*
 * Describes a course group parsed from JSON, holding its stage list of light course entries plus
 * level constants. After field mapping, the deserializer calls didFinishMapping, which overwrites
 * the mapped price with the lowest real price among the stages, so any price sent for the group
 * itself is discarded.
 */
package com.velrito.witty.model.course

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName
import com.velrito.witty.common.ext.fromJson
import java.lang.reflect.Type

class CourseGroup {

    object Level {

        const val STANDARD = 0

        const val THEME = 1

        const val FOUNDATION = 2

        const val MASTER = 3

        const val EXPERIMENT = 4
    }

    /**
     * Derived, not mapped: the id of the first stage, or an empty string when the stage list is
     * empty.
     */
    val id: String
        get() = courses.firstOrNull()?.id ?: ""

    @SerializedName("categoryInfo")
    var category: CourseModel.Category = CourseModel.Category()

    @SerializedName("stageList")
    var courses: List<SampleCourseModel> = listOf()

    @SerializedName("level")
    var level: Int = 0

    @SerializedName("type")
    var type: Int = 0

    @SerializedName("createdTime")
    var createdTime: Long = 0

    @SerializedName("name")
    var name: String = ""

    @SerializedName("cover")
    var cover: String = ""

    @SerializedName("intro")
    var intro: String = ""

    @SerializedName("price")
    var price: Price = Price()

    @SerializedName("remark")
    var remark: String = ""

    @SerializedName("status")
    var status: Int = 0

    @SerializedName("desc")
    var html: String? = null

    @SerializedName("classtime")
    var classTime: Long = 0

    @SerializedName("_favoriteId")
    var collectId: String? = null

    var comingSoon: Boolean = false

    class CourseGroupDeserializer : JsonDeserializer<CourseGroup> {
        override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): CourseGroup? {
            return fromJson<CourseGroup>(json)?.also { it.didFinishMapping() }
        }
    }

    /**
     * Per-stage entry; its price feeds the group's lowest price and its category age feeds
     * displayStage.
     */
    class SampleCourseModel {

        @SerializedName("_id")
        var id: String = ""

        @SerializedName("createdTime")
        var createdTime: Long = 0

        @SerializedName("categoryInfo")
        var category: CourseModel.Category = CourseModel.Category()

        @SerializedName("lessonCnt")
        var lessonCount: Int = 0

        @SerializedName("price")
        var price: Price = Price()
    }

    // 取各课程中最低的价格作为课程组价格
    fun didFinishMapping() {
        var topPrice: Price? = null
        courses.firstOrNull()?.let { first ->
            topPrice = first.price
            courses.forEach { course ->
                val groupPrice = topPrice ?: return@forEach
                // Strict less-than keeps the earliest stage on ties; e.g. stage prices 300, 200,
                // 200 pick the first 200 entry.
                if (course.price.real < groupPrice.real) {
                    topPrice = course.price
                }
            }
        }
        // With no stages the price resets to a default Price(), not the mapped one.
        price = topPrice ?: Price()
    }
}
