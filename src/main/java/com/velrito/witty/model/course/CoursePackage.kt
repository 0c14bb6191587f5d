/*
 * Models a package of course groups from the JSON key pack. The deserializer maps fields, then
 * didFinishMapping flattens the stages of all groups into courses in group order; courses is set
 * only there, so a package built any other way keeps an empty list until that step runs.
 */
package com.velrito.witty.model.course

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName
import com.velrito.witty.common.ext.fromJson
import java.lang.reflect.Type

class CoursePackage {

    @SerializedName("_id")
    var id: String = ""

    @SerializedName("createdTime")
    var createdTime: Long = 0

    @SerializedName("categoryInfo")
    var category: CourseModel.Category = CourseModel.Category()

    @SerializedName("name")
    var name: String = ""

    @SerializedName("cover")
    var cover: String = ""

    @SerializedName("intro")
    var intro: String? = null

    @SerializedName("desc")
    var html: String? = null

    @SerializedName("price")
    var price: Price = Price()

    @SerializedName("pack")
    var groups: List<CourseGroup> = listOf()

    var courses: List<CourseGroup.SampleCourseModel> = listOf()

    @SerializedName("_favoriteId")
    var collectId: String? = null

    class CoursePackageDeserializer : JsonDeserializer<CoursePackage> {
        override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): CoursePackage? {
            return fromJson<CoursePackage>(json)?.also { it.didFinishMapping() }
        }
    }

    // 汇总各课程组下的全部课程
    fun didFinishMapping() {
        val list = arrayListOf<CourseGroup.SampleCourseModel>()
        // Duplicates are kept, so a stage listed in two groups appears twice; e.g. groups of 2 and
        // 3 stages give 5 entries.
        groups.forEach { list.addAll(it.courses) }
        courses = list
    }
}
